/*
 * A control point on one level of a map bundle, holding its coordinates, type, related location
 * ids, sibling and counterpart ids, and entrance/exit flags. Equality and hashing use only the id.
 * Sibling ids stay raw until linkSiblings turns them into points by looking them up in the bundle
 * after parsing.
 */
package com.lornelix.mapsdk.map;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A control point on a level of a map bundle.
 */
public final class MapPoint extends GeoPoint {

    /**
     * Map point types
     */
    public static enum PointType {
        /**
         * UNKNOWN stands for any unrecognized type text.
         */
        SUBLOC_ENTRANCE, MID_POINT, MALL_ENTRANCE, STAIR, ONE_WAY, UNKNOWN
    }

    private int id;
    private List<Integer> sublocations;
    private List<Integer> locations;
    private Integer mapId;
    private PointType pointType;
    private List<Integer> siblingIds;
    private List<Integer> counterpartIds;
    /**
     * Remains null until linkSiblings runs.
     */
    private Set<MapPoint> siblings;
    private boolean entrance;
    private boolean exit;
    private int level;
    private MapBundle mapBundle;

    /**
     * Leaves every list null, so the list-based methods need a point made by the full constructor.
     */
    MapPoint() {
        super(0.0f, 0.0f);
    }

    /**
     * The lists are stored as given, so later changes to them are seen through the getters.
     */
    MapPoint(float x, float y, int id, PointType pointType, List<Integer> sublocations, List<Integer> locations, Integer mapId, List<Integer> siblingIds, List<Integer> counterpartIds, boolean entrance, boolean exit, int level) {
        super(x, y);
        this.id = id;
        this.pointType = pointType;
        this.sublocations = sublocations;
        this.locations = locations;
        this.mapId = mapId;
        this.siblingIds = siblingIds;
        this.counterpartIds = counterpartIds;
        this.entrance = entrance;
        this.exit = exit;
        this.level = level;
    }

    public int getId() {
        return this.id;
    }

    /**
     * The int argument is boxed, and the list matches it by value.
     */
    public boolean hasSublocation(int id) {
        return sublocations.contains(id);
    }

    public boolean hasLocation(int id) {
        return locations.contains(id);
    }

    public PointType getPointType() {
        return pointType;
    }

    public boolean isEntrance() {
        return entrance;
    }

    public boolean isExit() {
        return exit;
    }

    public int getLevel() {
        return level;
    }

    public List<Integer> getCounterparts() {
        return counterpartIds;
    }

    public List<Integer> getSublocations(){
        return sublocations;
    }

    public List<Integer> getLocations(){
        return locations;
    }

    public Integer getMapId() {
        return mapId;
    }

    /**
     * Rebuilds the set on every call. Duplicate ids collapse into one entry, because set
     * membership compares ids.
     */
    void linkSiblings(MapBundle bundle) {
        siblings = new HashSet<MapPoint>(siblingIds.size());
        for (int id : siblingIds) {
            siblings.add(bundle.findById(id));
        }
    }

    public Set<MapPoint> getSiblings() {
        return siblings;
    }

    @Override
    public String toString() {
        return id + " " + super.toString();
    }

    @Override
    public int hashCode() {
        // Hashing and equality use only the id, so two points with the same id on different levels
        // are equal.
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MapPoint ? ((MapPoint) o).id == id : false;
    }

    public MapBundle getMapBundle() {
        return mapBundle;
    }

    /**
     * checkPointLocation reads this bundle's version, so it must be set before points are
     * searched.
     */
    void setMapBundle(MapBundle mapBundle) {
        this.mapBundle = mapBundle;
    }

}
