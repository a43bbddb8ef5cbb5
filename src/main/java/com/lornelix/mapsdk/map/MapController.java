/*
 * Connects a MapBundle, a MapView and a DynamicZoomControl, and turns level, centering and compass
 * requests into calls on the view and the scroller. The package-private setters must run before
 * the public methods. setBundle calls setCurrentLevel, which uses the view, so setMapView has to
 * come first.
 */
package com.lornelix.mapsdk.map;

import android.graphics.Matrix;
import android.graphics.Point;

/**
 * MapController is a tool for managing map behavior.
 */
public class MapController {

    private MapBundle bundle;
    private DynamicZoomControl scroller;
    private MapView mapView;
    private int currentLevel;

    /**
     * Selects level 1 whenever the bundle has at least one level.
     */
    void setBundle(MapBundle bundle) {
        this.bundle = bundle;
        if (bundle.getLevelCount() > 0) {
            setCurrentLevel(1);
        }
    }

    void setScroller(DynamicZoomControl scroller) {
        this.scroller = scroller;
    }

    void setMapView(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Centers the map view on the given geo point without changing the map
     * zoom.
     *
     * @param point
     *            the geo point.
     */
    public void setCenter(MapPoint point) {
        MapProjection projection = mapView.getProjection();
        Point pt = projection.geoToPoint(point, null);
        float viewWidth = mapView.getWidth();
        float viewHeight = mapView.getHeight();
        // The offset from the view's center is passed as a fraction of the view size. Example: an
        // 800-wide view with the point at x=600 gives (600-400)/800 = 0.25.
        float normX = (pt.x - (viewWidth / 2.0f)) / viewWidth;
        float normY = (pt.y - (viewHeight / 2.0f)) / viewHeight;
        scroller.panBy(normX, normY);
    }

    /**
     * Currently has no effect.
     *
     * @param zoomLevel
     *            the desired zoom level
     */
    public void setZoom(float zoomLevel) {

    }

    /**
     * Enables or disables the compass control.
     *
     * @param enabled
     *            whether the control should be enabled.
     */
    public void setCompassEnabled(boolean enabled) {
        mapView.setOrientationTracking(enabled);
    }

    public boolean isCompassEnabled() {
        return mapView.isRotationEnabled();
    }

    /**
     * Moves the point toward a spot at half the width and 70% of the height. The point and that
     * spot are passed through the projection matrix with y negated, and y is flipped back
     * afterwards. With an identity matrix, an 800 by 1000 view and the point (600, 900), this
     * scrolls to (200/800, 200/1000) = (0.25, 0.2).
     */
    public void animateTo(MapPoint point) {
        MapProjection projection = mapView.getProjection();
        Point p = projection.geoToPoint(point, null);
        float width = mapView.getWidth();
        float height = mapView.getHeight();
        Matrix m = projection.getMatrix();

        float[] v = new float[2];
        v[0] = p.x;
        v[1] = -p.y;
        m.mapPoints(v);

        float[] cv = new float[2];
        cv[0] = width * 0.5f;
        cv[1] = -height * 0.70f;
        m.mapPoints(cv);

        float x = v[0] - cv[0];
        v[1] = -v[1];
        float y = v[1] + cv[1];

        scroller.scrollTo(x / width, y / height);
    }

    public int getCurrentLevel() {
        return currentLevel;
    }

    /**
     * The view is always switched and redrawn, but the zoom is reset only when the level really
     * changes. currentLevel starts at 0, so the first switch to level 1 resets the zoom.
     */
    public void setCurrentLevel(int currentLevel) {
        mapView.switchLevel(currentLevel);
        int prevLevel = this.currentLevel;
        this.currentLevel = currentLevel;
        if(currentLevel != prevLevel){
            mapView.resetZoomState();
        }
        mapView.invalidate();
    }

    public int getLevelCount() {
        return bundle.getLevelCount();
    }

    public boolean hasCompass() {
        return mapView.isOrientationActive();
    }
}
