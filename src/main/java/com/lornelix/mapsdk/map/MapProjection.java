package com.lornelix.mapsdk.map;

import android.graphics.Matrix;
import android.graphics.Point;

/**
 * Converts between geographic points and pixels through a matrix that GestureHandler also uses to
 * map touches.
 */
interface MapProjection {

    public Matrix getMatrix();

    public void setMatrix(Matrix matrix);

    public Point geoToPoint(GeoPoint geoPoint, Point result);

    public GeoPoint pointToGeo(int x, int y);
}
