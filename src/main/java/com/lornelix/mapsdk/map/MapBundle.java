/*
 * Holds the floors of one map in insertion order and searches across them for points by id,
 * sublocation or location. It also gathers points, entrances and exits from every floor. Searches
 * scan the floors in order and return the first match, or null.
 */
package com.lornelix.mapsdk.map;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class MapBundle {


	private int id;
	/**
	 * Kept in insertion order: getLevel indexes by position, while findLevelById matches each
	 * floor's own level number.
	 */
	private List<MapFloor> levels;
	private float version;
	private boolean routable;
	
	MapBundle() {
		levels = new LinkedList<MapFloor>();
	}

	public int getId() {
		return id;
	}

	void setId(int id) {
		this.id = id;
	}

	MapFloor getLevel(int i) {
		return levels.get(i);
	}
	
	MapFloor findLevelById(int id) {
		for(MapFloor l : levels) {
			if(l.getLevel() == id) {
				return l;
			}
			
		}
		return null;
	}

	/**
	 * Only points already on the floor are linked back to this bundle before the floor is added.
	 */
	void addLevel(MapFloor l) {
		for(MapPoint p : l.getPoints()) {
			p.setMapBundle(this); 
		}
		levels.add(l);
	}

	public int getLevelCount() {
		return levels.size();
	}

	public void recycle() {
	}

	public MapPoint findById(int pointId) {
		for (MapFloor floor : levels) {
			// Iterates the floor itself, which yields its points.
			for (MapPoint point : floor) {
				if (point.getId() == pointId) {
					return point;
				}
			}
		}
		return null;
	}
	
	public MapPoint findBySublocationId(int sublocationId) {
		for (MapFloor floor : levels) {
			for (MapPoint point : floor) {
				if (point.getSublocations().contains(sublocationId)) {
					return point;
				}
			}
		}
		return null;
	}
	
	public MapPoint findByLocationId(int locationId) {
		for (MapFloor floor : levels) {
			for (MapPoint point : floor) {
				if (point.getLocations().contains(locationId)) {
					return point;
				}
			}
		}
		return null;
	}
	
	public List<MapPoint> getControlPoints(int level) {
		MapFloor mapLevel = findLevelById(level);
		// Returns a new list, so callers can change it without touching the floor.
		return new ArrayList<MapPoint>(mapLevel.getPoints());
	}
	
	/**
	 * A set, so a point listed on several floors appears once, in no fixed order.
	 */
	public Set<MapPoint> getAllPoints() {
		Set<MapPoint> points = new HashSet<MapPoint>();
		for (int i = 0; i < getLevelCount(); i++) {
			points.addAll(getLevel(i).getPoints());
		}
		
		return points;
	}
	
	public List<MapPoint> getAllEntrances() {
		List<MapPoint> entrances = new LinkedList<MapPoint>();
		for (MapFloor level : levels) {
			entrances.addAll(level.getEntrances());
		}
		return entrances;
	}
	
	public List<MapPoint> getAllExits() {
		List<MapPoint> exits = new LinkedList<MapPoint>();
		for (MapFloor level : levels) {
			exits.addAll(level.getExits());
		}
		
		return exits;
	}

	public float getVersion() {
		return version;
	}

	void setVersion(float version) {
		this.version = version;
	}

	void setRoutable(boolean routable) {
		this.routable = routable;
	}

	public boolean isRoutable() {
		return routable;
	}
}
