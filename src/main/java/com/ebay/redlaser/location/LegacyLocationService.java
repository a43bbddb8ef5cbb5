/*
 * Keeps location updates running from every provider while a client is bound, all delivered to one
 * shared listener that only logs them. It also holds a platform-specific last-location finder
 * wired to that same listener. onCreate obtains the manager and the finder. onBind starts updates
 * and rebuilds the finder if an unbind discarded it. onUnbind stops updates, then cancels and
 * discards the finder. Both fields are static, so they outlive any one service instance.
 */
package com.ebay.redlaser.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.ebay.redlaser.location.base.ILastLocationFinder;

import java.util.Iterator;

/**
 * A bound location service that requests location updates from all
 * providers while it is bound.
 */
public class LegacyLocationService extends Service {
    private final static String TAG = "LegacyLocationService";
    /**
     * Assigned only while still null, so the first service instance's manager is kept for the life
     * of the process.
     */
    private static LocationManager mLocMgr;
    private static ILastLocationFinder mLastLocationFinder;

    @Override
    public IBinder onBind(Intent ii) {
        Log.d(TAG, "onBind");

        Iterator<String> providersItr = mLocMgr.getAllProviders().iterator();
        while (providersItr.hasNext()) {
            String provider = providersItr.next();
            // No looper is passed, so callbacks run on the calling thread's looper, here the main
            // thread that calls onBind.
            mLocMgr.requestLocationUpdates(provider,
                    60000L, // 1 minute
                    500.0F, // 500 meters
                    onLocationChange);
        }

        // also setup for last known location to see if it's changed in the background
        if(mLastLocationFinder == null){
        	// create the platform specific last location finder
            mLastLocationFinder = PlatformSpecificImplementationFactory.getLastLocationFinder(this);
            mLastLocationFinder.setChangedLocationListener(onLocationChange);
        }

        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        if (mLocMgr != null) {
            mLocMgr.removeUpdates(onLocationChange);
        }
        if (mLastLocationFinder != null) {
            mLastLocationFinder.cancel();
            // Cleared so that the next onBind builds a new finder and sets its listener again.
            mLastLocationFinder = null;
        }
        return true;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "location service created");
        super.onCreate();
        if (mLocMgr == null) {
            Log.d(TAG,"setting location manager");
            mLocMgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        }
        if(mLastLocationFinder == null){
        	// create the platform specific last location finder
            mLastLocationFinder = PlatformSpecificImplementationFactory.getLastLocationFinder(this);
            mLastLocationFinder.setChangedLocationListener(onLocationChange);
        }
    }

    /**
     * A plain Binder with no methods of its own; binding is what starts the updates, not anything
     * a client calls on it.
     */
    private final IBinder mBinder = new Binder();

    /**
     * Public and static so LegacyLastLocationFinder can forward its single-update fixes here.
     */
    public static LocationListener onLocationChange = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "Location updated: lat=" + location.getLatitude() + ", long=" +
                    location.getLongitude() + ", accuracy=" + location.getAccuracy());
            // location.toString() is super long...
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d(TAG, "provider disabled - " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d(TAG, "provider enabled - " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d(TAG, "status changed - " + provider + ", status=" + status);
        }
    };

}
