/*
 * Describes a shopping section: a map id, a location, a sublocation, a title and a set of map
 * points. equals and hashCode cover all five fields. Two separately built sections with equal
 * values therefore count as one in the Product and PointGroup section sets and in ShoppingList
 * lookups.
 */
package com.lornelix.mapsdk.shopping;

import com.lornelix.mapsdk.map.MapPoint;

import java.util.Set;

/**
 * Class contains information about shopping section.
 */
public class Section {
	private int sublocation;
	private int location;
	private int mapId;
	private String title;
	/**
	 * Null until setPoints is called; hashCode and equals treat null as a valid value.
	 */
	private Set<MapPoint> points;
	
	public void setSublocation(int sublocation) {
		this.sublocation = sublocation;
	}
	
	public int getSublocation() {
		return sublocation;
	}
	
	public void setLocation(int location) {
		this.location = location;
	}
	
	public int getLocation() {
		return location;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setPoints(Set<MapPoint> points) {
		this.points = points;
	}

	public Set<MapPoint> getPoints() {
		return points;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + location;
		result = prime * result + mapId;
		result = prime * result + ((points == null) ? 0 : points.hashCode());
		result = prime * result + sublocation;
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object o) {
		// Two sections are equal when all the fields used by hashCode match.
		if (!(o instanceof Section)) return false;
		Section s = (Section) o;
		return location == s.location && mapId == s.mapId && sublocation == s.sublocation
				&& (points == null ? s.points == null : points.equals(s.points))
				&& (title == null ? s.title == null : title.equals(s.title));
	}
	
	@Override
	public String toString() {
		// For example, title "Dairy" with sublocation 3 gives "Dairy (subloc=3)".
		return String.format("%s (subloc=%s)", title, sublocation);
	}

	public int getMapId() {
		return mapId;
	}

	public void setMapId(int mapId) {
		this.mapId = mapId;		
	}
}
