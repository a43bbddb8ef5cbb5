/*
 * Stand-in for the Google Maps API's BitmapDescriptor (Play services cannot be had): the image of
 * a marker, here a drawable resource.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	private final int mResourceId;

	BitmapDescriptor(int resourceId) {
		mResourceId = resourceId;
	}

	/**
	 * @return the drawable resource (stand-in plumbing, read by the map to draw the marker)
	 */
	public int getResourceId() {
		return mResourceId;
	}
}
