/*
 * Stand-in for the Google Maps API's BitmapDescriptorFactory (Play services cannot be had).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	/**
	 * @param resourceId a drawable resource
	 */
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
