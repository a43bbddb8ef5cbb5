/*
 * Stand-in for Google Play services' LocationClient (Play services cannot be had), over Android's
 * LocationManager. connect() reports onConnected on the main thread a moment later; the client
 * never fails to connect. Location updates come from every location provider but the passive one.
 * Geofences are kept by GeofenceMonitor, which sends their transitions through their
 * PendingIntent; the static helpers below read such an intent.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {

	/**
	 * Told on the main thread once geofences are added.
	 */
	public interface OnAddGeofencesResultListener {
		void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
	}

	/**
	 * Told on the main thread once geofences are removed.
	 */
	public interface OnRemoveGeofencesResultListener {
		void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);

		void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);
	}

	private final Context mContext;
	private final ConnectionCallbacks mCallbacks;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Map<LocationListener, android.location.LocationListener> mUpdates =
			new HashMap<LocationListener, android.location.LocationListener>();
	private boolean mConnecting = false;
	private boolean mConnected = false;

	/**
	 * @param failedListener never told anything: the stand-in always connects
	 */
	public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		mContext = context.getApplicationContext();
		mCallbacks = callbacks;
	}

	/**
	 * Connects, then calls onConnected on the main thread. Does nothing while connecting or
	 * connected.
	 */
	public void connect() {
		if (mConnecting || mConnected) {
			return;
		}
		mConnecting = true;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mConnecting) {
					mConnecting = false;
					mConnected = true;
					mCallbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		mConnecting = false;
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}

	/**
	 * @return the newest last known fix of the location providers, or null if there is none
	 */
	public Location getLastLocation() {
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		for (String provider : GeofenceMonitor.providers(manager)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}

	/**
	 * Delivers fixes to the listener on the main thread, no more often than the request's fastest
	 * interval, until removeLocationUpdates. A listener asked for again gets the new request only.
	 */
	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		removeLocationUpdates(listener);
		android.location.LocationListener update = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		mUpdates.put(listener, update);
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : GeofenceMonitor.providers(manager)) {
			manager.requestLocationUpdates(provider, request.getFastestInterval(), 0f, update, Looper.getMainLooper());
		}
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener update = mUpdates.remove(listener);
		if (update != null) {
			((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(update);
		}
	}

	/**
	 * Watches the geofences; their transitions are sent through the PendingIntent.
	 */
	public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent,
			final OnAddGeofencesResultListener listener) {
		GeofenceMonitor.add(mContext, geofences, pendingIntent);
		final String[] ids = new String[geofences.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = geofences.get(i).getRequestId();
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onAddGeofencesResult(ConnectionResult.SUCCESS, ids);
			}
		});
	}

	public void removeGeofences(List<String> geofenceRequestIds, final OnRemoveGeofencesResultListener listener) {
		GeofenceMonitor.remove(geofenceRequestIds);
		final String[] ids = geofenceRequestIds.toArray(new String[0]);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRemoveGeofencesByRequestIdsResult(ConnectionResult.SUCCESS, ids);
			}
		});
	}

	/**
	 * Removes every geofence added with an equal PendingIntent.
	 */
	public void removeGeofences(final PendingIntent pendingIntent, final OnRemoveGeofencesResultListener listener) {
		GeofenceMonitor.remove(pendingIntent);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRemoveGeofencesByPendingIntentResult(ConnectionResult.SUCCESS, pendingIntent);
			}
		});
	}

	/* Readers of the intent that a geofence transition is sent with */

	/**
	 * @return false: the stand-in sends no error intents
	 */
	public static boolean hasError(Intent intent) {
		return false;
	}

	/**
	 * @return -1: the stand-in sends no error intents
	 */
	public static int getErrorCode(Intent intent) {
		return -1;
	}

	/**
	 * @return Geofence.GEOFENCE_TRANSITION_ENTER or _EXIT, or -1 for another intent
	 */
	public static int getGeofenceTransition(Intent intent) {
		return intent.getIntExtra(GeofenceMonitor.EXTRA_TRANSITION, -1);
	}
}
