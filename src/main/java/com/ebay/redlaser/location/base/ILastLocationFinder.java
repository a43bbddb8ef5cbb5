package com.ebay.redlaser.location.base;

import android.location.Location;
import android.location.LocationListener;

/**
 * Contract for a finder that returns a cached fix, then reports newer fixes to the set listener
 * until cancel is called.
 */
public interface ILastLocationFinder {

	/**
	 * This method returns the last known location according to the
	 * minimum accuracy and the max time elapsed.
	 * @param minAccuracy	minimum accuracy
	 * @param minTime	time in milliseconds
	 */
	public Location getLastBestLocation(int minAccuracy, long minTime);
	
	/**
	 * Set a LocationListener implementation which would be informed
	 * through onLocationChanged method when new location is available
	 * @param locationListener LocationListener's implementation
	 */
	public void setChangedLocationListener(LocationListener locationListener);

	/**
	 * This method cancels any new location listener
	 * and stops collecting the location updates
	 */
	public void cancel();
}
