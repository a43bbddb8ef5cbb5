/*
 * Stand-in for the Google Maps API's CameraPosition (Play services cannot be had): where the map
 * looks.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

	/** The point in the middle of the map. */
	public final LatLng target;

	/** The zoom level: 0 shows the whole world 256 dp wide, each level doubles that. */
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
