/*
 * Asks the inherited location manager for fixes from the passive provider, which only reports
 * locations that other requests cause the platform to compute, and delivers them to the given
 * PendingIntent.
 */
package com.ebay.redlaser.location;

import android.app.PendingIntent;
import android.location.LocationManager;

import com.ebay.redlaser.location.base.LocationUpdateRequester;

public class FroyoLocationUpdateRequester extends LocationUpdateRequester {

    public FroyoLocationUpdateRequester(LocationManager locMgr) {
        super(locMgr);
    }

    @Override
    public void requestPassiveLocationUpdates(long minTime, long minDistance, PendingIntent pendingIntent) {
        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                minTime,
                minDistance,
                pendingIntent);
    }
}
