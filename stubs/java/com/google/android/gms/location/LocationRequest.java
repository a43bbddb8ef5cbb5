/*
 * Stand-in for Google Play services' LocationRequest (Play services cannot be had): how often
 * LocationClient.requestLocationUpdates delivers fixes.
 */
package com.google.android.gms.location;

public class LocationRequest {

	/** Fixes good to about a city block, e.g. from the network. */
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	/** Kept only: the stand-in asks every location provider alike. */
	private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
	private long mInterval = 60 * 60 * 1000L;
	/** -1 while not set: the fastest interval then follows the interval. */
	private long mFastestInterval = -1;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		mPriority = priority;
		return this;
	}

	/**
	 * @param millis the wished time between fixes
	 */
	public LocationRequest setInterval(long millis) {
		mInterval = millis;
		return this;
	}

	/**
	 * @param millis the shortest time between fixes
	 */
	public LocationRequest setFastestInterval(long millis) {
		mFastestInterval = millis;
		return this;
	}

	/**
	 * @return the shortest time between fixes: the interval unless set otherwise
	 */
	public long getFastestInterval() {
		return mFastestInterval < 0 ? mInterval : mFastestInterval;
	}
}
