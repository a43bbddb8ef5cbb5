/*
 * Source of a drawable map image: draws a region at a zoom onto a canvas, reports its grid and
 * maximum zoom, and frees its bitmaps.
 */
package com.lornelix.mapsdk.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

interface MapContainer {

    public void draw(Canvas canvas, RectF m, RectF n, float zoom, Paint paint);

    public float getMaxZoom();

    public int getColumns();

    public int getRows();

    public void recycle();
}
