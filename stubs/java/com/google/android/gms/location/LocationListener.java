/*
 * Stand-in for Google Play services' location LocationListener (Play services cannot be had):
 * receives the fixes asked for with LocationClient.requestLocationUpdates.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
