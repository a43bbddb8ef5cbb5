/*
 * Holds one floor's points in insertion order, plus indexes of its stairs, entrances and exits
 * that addPoint fills as points arrive. It also carries the floor's size, level, name, scale and
 * drawable container. Iterating a floor walks all of its points.
 */
package com.lornelix.mapsdk.map;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class MapFloor implements Iterable<MapPoint> {

    private List<MapPoint> points = new LinkedList<MapPoint>();
    private MapContainer container;
    private float width;
    private float height;
    /**
     * -1 until setLevel is called.
     */
    private int level = -1;
    private String name;
    private List<MapPoint> stairs = new LinkedList<MapPoint>();
    private List<MapPoint> entrances = new LinkedList<MapPoint>();
    private List<MapPoint> exits = new LinkedList<MapPoint>();

    /**
     * Only stored and returned here. It is 0 until setScale is called.
     */
    private float scale;

    public MapFloor() {

    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public MapContainer getContainer() {
        return container;
    }

    public void setContainer(MapContainer container) {
        this.container = container;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Every point goes into points. STAIR points also go into stairs, and MALL_ENTRANCE points go
     * into entrances, exits, both or neither according to their flags. Adding the same point twice
     * lists it twice.
     */
    public void addPoint(MapPoint point) {
        points.add(point);

        if (point.getPointType() == MapPoint.PointType.STAIR) {
            stairs.add(point);
        }

        if (point.getPointType() == MapPoint.PointType.MALL_ENTRANCE) {
            if (point.isEntrance()) {
                entrances.add(point);
            }

            if (point.isExit()) {
                exits.add(point);
            }
        }
    }

    @Override
    public Iterator<MapPoint> iterator() {
        return points.iterator();
    }

    /**
     * Returns the internal list itself, so adding to it bypasses the stair, entrance and exit
     * indexes.
     */
    public List<MapPoint> getPoints() {
        return points;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public List<MapPoint> getStairs() {
        return stairs;
    }

    public List<MapPoint> getEntrances() {
        return entrances;
    }

    public List<MapPoint> getExits() {
        return exits;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }
}
