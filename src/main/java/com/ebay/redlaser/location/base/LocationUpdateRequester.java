package com.ebay.redlaser.location.base;

import android.app.PendingIntent;
import android.location.LocationManager;

/**
 * Requests location updates in the way the platform supports.
 */
public abstract class LocationUpdateRequester {

	protected LocationManager locationManager;

	protected LocationUpdateRequester(LocationManager locationManager) {
		this.locationManager = locationManager;
	}

	/**
	 * Requests passive location updates, delivered to the given PendingIntent.
	 * @param minTime	minimum time between updates in milliseconds
	 * @param minDistance	minimum distance between updates in meters
	 * @param pendingIntent	receives the updates
	 */
	public abstract void requestPassiveLocationUpdates(long minTime, long minDistance, PendingIntent pendingIntent);
}
