package com.ebay.redlaser.location.geofence;

import com.google.android.gms.location.Geofence;

/**
 * A circular geofence as the app stores it, turned into a Play services Geofence with toGeofence.
 */
public class GeofenceObject {
	private final String mRequestId;
	private final double mLatitude;
	private final double mLongitude;
	private final float mRadius;
	private final long mExpirationDuration;
	private final int mTransitionTypes;

	/**
	 * @param requestId	id of the fence, e.g. "12_7" for merchant 12, location 7
	 * @param latitude	centre latitude
	 * @param longitude	centre longitude
	 * @param radius	radius in meters
	 * @param expiration	time in milliseconds until the fence expires, -1 for never
	 * @param transitionTypes	Geofence.GEOFENCE_TRANSITION_ENTER and/or GEOFENCE_TRANSITION_EXIT
	 */
	public GeofenceObject(String requestId, double latitude, double longitude, float radius,
			long expiration, int transitionTypes) {
		mRequestId = requestId;
		mLatitude = latitude;
		mLongitude = longitude;
		mRadius = radius;
		mExpirationDuration = expiration;
		mTransitionTypes = transitionTypes;
	}

	/**
	 * @return a Geofence with the same request id, circle, expiration and transition types
	 */
	public Geofence toGeofence() {
		return new Geofence.Builder()
				.setRequestId(mRequestId)
				.setCircularRegion(mLatitude, mLongitude, mRadius)
				.setExpirationDuration(mExpirationDuration)
				.setTransitionTypes(mTransitionTypes)
				.build();
	}
}
