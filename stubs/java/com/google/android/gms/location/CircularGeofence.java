/*
 * Part of the stand-in for Google Play services' location API (Play services cannot be had): the
 * geofence that Geofence.Builder makes.
 */
package com.google.android.gms.location;

import android.location.Location;

final class CircularGeofence implements Geofence {

	final String requestId;
	final double latitude;
	final double longitude;
	final float radius;
	final long expirationDuration;
	final int transitionTypes;

	CircularGeofence(String requestId, double latitude, double longitude, float radius, long expirationDuration,
			int transitionTypes) {
		this.requestId = requestId;
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.expirationDuration = expirationDuration;
		this.transitionTypes = transitionTypes;
	}

	@Override
	public String getRequestId() {
		return requestId;
	}

	/**
	 * @return whether the location lies in the circle
	 */
	boolean contains(Location location) {
		float[] distance = new float[1];
		Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), distance);
		return distance[0] <= radius;
	}
}
