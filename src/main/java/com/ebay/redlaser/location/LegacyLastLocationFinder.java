/*
 * Finds the newest cached fix across every provider. When that fix is too old or too coarse and a
 * listener has been set, it starts updates from the best enabled coarse, low-power provider on the
 * main thread. The update listener removes itself after its first fix, so the request acts as a
 * single update. That fix goes to LegacyLocationService's shared listener, not to the listener set
 * here, and is rebroadcast in-process with the "intent_location_update" action.
 */
package com.ebay.redlaser.location;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ebay.redlaser.location.base.ILastLocationFinder;

import java.util.List;

/** finds the last known location without using single update pending intents
 * @see GingerbreadLastLocationFinder
 */
public class LegacyLastLocationFinder implements ILastLocationFinder {

	protected static String TAG="PreGingerbreadLastLocationFinder";
	/**
	 * Only checked for null to decide whether a fresh fix is requested; no fix is ever passed to
	 * it.
	 */
	protected LocationListener locationListener ;
	protected Criteria criteria;
	/**
	 * Static and reassigned by each constructor, so the update listener, which reaches it through
	 * the class, uses the manager of the latest instance.
	 */
	protected static LocationManager locationManager;
	protected Context context;
	
	public LegacyLastLocationFinder(Context c){
		locationManager = (LocationManager)c.getSystemService(Context.LOCATION_SERVICE);
		criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		this.context = c;
	}
	
	
	@Override
	public Location getLastBestLocation(int minDistance, long minTime) {
		Location bestResult = null;
		float bestAccuracy = Float.MAX_VALUE;
		long bestTime = Long.MIN_VALUE;

        List<String> matchingProviders = locationManager
				.getAllProviders();
		for (String provider : matchingProviders) {
			Location location = locationManager.getLastKnownLocation(provider);
            Log.d(TAG,"last best location: provider="+provider+", location="+location);
            if (location != null) {
                Log.d(TAG,"last best location: lat= "+location.getLatitude()+", long="+location.getLongitude()+", time="+location.getTime());
				float accuracy = location.getAccuracy();
				long time = location.getTime();

				// Recency alone picks the fix; if no provider has a cached fix, bestTime stays
				// Long.MIN_VALUE and always counts as stale below.
				if (time > bestTime) {
					bestResult = location;
					bestAccuracy = accuracy;
					bestTime = time;
				}
			}
		}
        Log.d(TAG,"best location: time="+bestTime+", minTime="+minTime+", bestAccuracy="+bestAccuracy+", minDistance="+minDistance);

        if ((locationListener != null) && ((bestTime < minTime) || (bestAccuracy > minDistance))) {
            // request a single update using best provider
            String singleUpdateProvider = locationManager.getBestProvider(criteria, true);
            // With true only enabled providers are considered, so null means no enabled provider
            // was found and nothing is requested.
            if (singleUpdateProvider != null) {
                Log.d(TAG,"requesting single location update from provider: " + singleUpdateProvider);
                // Zero minimum time and distance let the first available fix through at once; the
                // main looper keeps callbacks on the main thread whichever thread calls this.
                locationManager.requestLocationUpdates(singleUpdateProvider, 0L, 0.0F,
                        singeUpdateListener, context.getMainLooper());
            }
		}
        return bestResult;
	}

	
	@Override
	public void setChangedLocationListener(LocationListener l) {
		this.locationListener=l; 
	}

	@Override
	public void cancel() {
		locationManager.removeUpdates(singeUpdateListener);
	}

    protected LocationListener singeUpdateListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "Single Location Update Received: " + location.getLatitude() + "," + location.getLongitude());
            if (location != null) {
                LegacyLocationService.onLocationChange.onLocationChanged(location);
            }
            // Removing itself after the first callback is what turns this continuous request into
            // a single update.
            LegacyLastLocationFinder.locationManager.removeUpdates(singeUpdateListener);
			Intent locationIntent = new Intent();
			locationIntent.setAction("intent_location_update");
			locationIntent.putExtra(LocationManager.KEY_LOCATION_CHANGED, location);
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		    lbm.sendBroadcast(locationIntent);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d(TAG, "onStatusChanged");
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d(TAG, "onProviderEnabled");
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d(TAG, "onProviderDisabled");
        }
    };
}
