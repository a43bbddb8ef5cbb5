package com.lornelix.mapsdk.map;

import android.graphics.Canvas;

/**
 * Something drawn over the map and told about taps on it. MapView calls draw on every frame and
 * onGeoTap on a single tap; by default these pass on to drawLevel and onTapGeoPoint.
 */
public abstract class Overlay {

    /**
     * Draws the overlay for the given level.
     */
    void draw(Canvas canvas, int level, MapView mapView) {
        drawLevel(canvas, level, mapView);
    }

    /**
     * Draws what the overlay shows on the given level; nothing by default.
     */
    void drawLevel(Canvas canvas, int level, MapView mapView) {
    }

    /**
     * A tap at the given map point; returns true when the overlay takes it.
     */
    boolean onGeoTap(GeoPoint point, int level, MapView mapView) {
        return onTapGeoPoint(point, level, mapView);
    }

    /**
     * Takes no tap by default.
     */
    boolean onTapGeoPoint(GeoPoint point, int level, MapView mapView) {
        return false;
    }
}
