package com.ebay.redlaser.location.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;

/**
 * Receives the geofence transitions that Location Services sends to the PendingIntent given to
 * LocationClient.addGeofences, and passes each entry or exit on as the
 * "com.ebay.redlaser.intent_geofence_transition" broadcast that GeofenceTransitionReceiver handles.
 */
public class ReceiveTransitionsIntentService extends IntentService {
	private static final String TAG = "ReceiveTransitionsIntentService";

	public ReceiveTransitionsIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (LocationClient.hasError(intent)) {
			Log.e(TAG, "geofence error: " + LocationClient.getErrorCode(intent));
			return;
		}
		int transition = LocationClient.getGeofenceTransition(intent);
		if (transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
			Log.d(TAG, "geofence transition: " + transition);
			sendBroadcast(new Intent("com.ebay.redlaser.intent_geofence_transition"));
		} else {
			Log.e(TAG, "invalid geofence transition: " + transition);
		}
	}
}
