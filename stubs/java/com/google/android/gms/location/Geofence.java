/*
 * Stand-in for Google Play services' Geofence (Play services cannot be had): a circle whose
 * entry and exit LocationClient reports.
 */
package com.google.android.gms.location;

public interface Geofence {

	/** Transition of moving into the circle. */
	public static final int GEOFENCE_TRANSITION_ENTER = 1;

	/** Transition of moving out of the circle. */
	public static final int GEOFENCE_TRANSITION_EXIT = 2;

	/** Expiration duration of a fence that never expires. */
	public static final long NEVER_EXPIRE = -1;

	String getRequestId();

	/**
	 * Makes a circular geofence.
	 */
	public static final class Builder {

		private String mRequestId;
		private double mLatitude;
		private double mLongitude;
		private float mRadius;
		private long mExpirationDuration = NEVER_EXPIRE;
		private int mTransitionTypes;

		public Builder setRequestId(String requestId) {
			mRequestId = requestId;
			return this;
		}

		/**
		 * @param radius in metres
		 */
		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			mLatitude = latitude;
			mLongitude = longitude;
			mRadius = radius;
			return this;
		}

		/**
		 * @param durationMillis time after adding when the fence is dropped, or NEVER_EXPIRE
		 */
		public Builder setExpirationDuration(long durationMillis) {
			mExpirationDuration = durationMillis;
			return this;
		}

		/**
		 * @param transitionTypes GEOFENCE_TRANSITION_ENTER and/or GEOFENCE_TRANSITION_EXIT
		 */
		public Builder setTransitionTypes(int transitionTypes) {
			mTransitionTypes = transitionTypes;
			return this;
		}

		public Geofence build() {
			return new CircularGeofence(mRequestId, mLatitude, mLongitude, mRadius, mExpirationDuration, mTransitionTypes);
		}
	}
}
