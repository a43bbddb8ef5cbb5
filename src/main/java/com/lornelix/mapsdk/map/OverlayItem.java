/*
 * Supplies the drawable, title and map position for one overlay entry.
 */
package com.lornelix.mapsdk.map;

import android.graphics.drawable.Drawable;

public interface OverlayItem {
    Drawable getDrawable();

    CharSequence getTitle();

    MapPoint getPoint();
}
