package com.ebay.redlaser.uicomponents;

/**
 * A listener for when the zoom of a map changes
 */
public interface ZoomChangeListener {
	/**
	 * Called when the map zooms
	 * @param oldZoomLevel The old zoom level
	 * @param newZoomLevel The new zoom level
	 */
	public void onZoom(int oldZoomLevel, int newZoomLevel);
}
