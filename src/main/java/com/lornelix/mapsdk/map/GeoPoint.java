package com.lornelix.mapsdk.map;

/**
 * A position on a floor, with x and y as fractions (0..1) of the floor image's width and height.
 */
public class GeoPoint {

    private final float x;
    private final float y;

    public GeoPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
