/*
 * Finds the newest cached fix across every location provider. When that fix is too old or too
 * coarse and a listener has been set, it also asks the platform for one fresh coarse, low-power
 * fix. That fix is delivered through a PendingIntent for a private broadcast action. A receiver
 * registered only for that request unregisters itself, passes the fix to the listener, withdraws
 * the request and rebroadcasts the fix in-process with the "intent_location_update" action. cancel
 * withdraws both the request and the receiver, whether or not one is pending.
 */
package com.ebay.redlaser.location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ebay.redlaser.location.base.ILastLocationFinder;

import java.util.List;

public class GingerbreadLastLocationFinder implements ILastLocationFinder {
	protected static String TAG="LastLocationFinder";
	
    protected Context context;
    protected LocationManager locationManager;
    protected Criteria criteria;
    protected boolean isReceiverRegistered = false;
    /**
     * Built once so that the same PendingIntent both starts the single-update request and later
     * removes it.
     */
    protected PendingIntent singleUpatePI;
    /**
     * Static, so a listener set through any instance is the one every instance notifies.
     */
    protected static LocationListener locationListener ;

	public GingerbreadLastLocationFinder(Context context) {
		this.context = context;
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		Intent updateIntent = new Intent("com.ebay.redlaser.intent.SINGLE_LOCATION_UPDATE_ACTION");
		// FLAG_UPDATE_CURRENT reuses an existing PendingIntent for this action and request code 0
		// rather than creating a second one.
		singleUpatePI = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	protected BroadcastReceiver singleUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            Log.d(TAG,"single location update received");
			try {
				// Unregistered first so each request is handled once; the IllegalArgumentException
				// thrown when it is not registered is ignored.
				context.unregisterReceiver(singleUpdateReceiver);
			} catch (IllegalArgumentException e) {}
            isReceiverRegistered = false;

			String key = LocationManager.KEY_LOCATION_CHANGED;
			Location newLocation = (Location)intent.getExtras().get(key);
            if (locationListener!=null && newLocation!=null) {
            	locationListener.onLocationChanged(newLocation);
            }

			// Withdraws the request so the PendingIntent fires no further fixes.
			locationManager.removeUpdates(singleUpatePI);
			
			Intent locationIntent = new Intent();
			locationIntent.setAction("intent_location_update");
			// newLocation may be null here; the local broadcast is sent either way.
			locationIntent.putExtra(key, newLocation);
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		    lbm.sendBroadcast(locationIntent);			
		}
	};
	
	@Override
	public Location getLastBestLocation(int minDistance, long minTime) {
		Location bestResult = null;
		float bestAccuracy = Float.MAX_VALUE;
		long bestTime = Long.MIN_VALUE;
		String bestProvider=null;
		
		List<String> matchingProviders = locationManager.getAllProviders();
		for (String provider: matchingProviders) {
			Location location = locationManager.getLastKnownLocation(provider);
            Log.d(TAG,"last best location: provider="+provider+", location="+location);
            if (location != null) {
                Log.d(TAG,"last best location: lat= "+location.getLatitude()+", long="+location.getLongitude()+", time="+location.getTime());
                float accuracy = location.getAccuracy();
                long time = location.getTime();

                // Recency alone picks the fix, so a newer but less accurate fix wins; accuracy is
                // only carried along for the staleness test below.
                if ( time > bestTime) {
                	bestResult = location;
                	bestAccuracy = accuracy;
                	bestTime = time;
                	bestProvider =provider;
                }
            }			
		}
        Log.d(TAG,"best location: provider="+bestProvider+", time="+bestTime+", minTime="+minTime+", bestAccuracy="+bestAccuracy+", minDistance="+minDistance);

		// Example: minTime one hour ago, minDistance 1000 and a newest fix from 30 minutes ago
		// with accuracy 1500 m fails the accuracy test and triggers a request. With no cached fix
		// at all, bestTime stays Long.MIN_VALUE, so a request is made and null is returned.
		if (locationListener != null && ((bestTime < minTime) || (bestAccuracy > minDistance))) {
            Log.d(TAG,"requesting single location update");
			IntentFilter locIntentFilter = new IntentFilter("com.ebay.redlaser.intent.SINGLE_LOCATION_UPDATE_ACTION");
			context.registerReceiver(singleUpdateReceiver, locIntentFilter);
			isReceiverRegistered = true;
			try {
				locationManager.requestSingleUpdate(criteria, singleUpatePI);
			} catch (IllegalArgumentException e) {
				// If the platform rejects the request, null is returned even when a cached fix was
				// found.
				bestResult=null;
				e.printStackTrace();
			}
		}

		return bestResult;
	}

	@Override
	public void setChangedLocationListener(LocationListener l) {
        Log.d(TAG,"location listener set: "+l);
		this.locationListener = l;
	}

	@Override
	public void cancel() {
		locationManager.removeUpdates(singleUpatePI);
		try{
			context.unregisterReceiver(singleUpdateReceiver);
		} catch (IllegalArgumentException e) {}
	}
}
