package com.ebay.redlaser.uicomponents;

import com.google.android.maps.GeoPoint;

/**
 * Listener for map pans, given both the old and new center points.
 */
public interface PanChangeListener {
	/**
	 * Called when the center of the map changes
	 * @param oldCenterPoint
	 * 			The old center point before the change
	 * @param newCenterPoint
	 * 			The new center point after the change
	 */
	public void onPan(GeoPoint oldCenterPoint, GeoPoint newCenterPoint);
}
