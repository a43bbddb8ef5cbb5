/*
 * Part of the stand-in for Google Play services' location API (Play services cannot be had): the
 * geofences added through any LocationClient. They stay after the client disconnects, as they
 * belong to the device. Each fix from Android's location providers is checked against each
 * fence's circle; an entry (also on the first fix inside) or exit that the fence asked for is
 * sent through the fence's PendingIntent, read with LocationClient's static helpers.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class GeofenceMonitor {

	static final String EXTRA_TRANSITION = "com.google.android.gms.location.standin.TRANSITION";

	private static final class Fence {
		final CircularGeofence geofence;
		final PendingIntent intent;
		final long expiresAt;
		boolean inside = false;

		Fence(CircularGeofence geofence, PendingIntent intent, long expiresAt) {
			this.geofence = geofence;
			this.intent = intent;
			this.expiresAt = expiresAt;
		}
	}

	/** The fences by request id; adding a fence with a known id replaces the old one. */
	private static final Map<String, Fence> sFences = new LinkedHashMap<String, Fence>();

	private static Context sContext;

	private static android.location.LocationListener sListener;

	private GeofenceMonitor() {
	}

	static synchronized void add(Context context, List<Geofence> geofences, PendingIntent intent) {
		sContext = context.getApplicationContext();
		long now = SystemClock.elapsedRealtime();
		for (Geofence geofence : geofences) {
			CircularGeofence circle = (CircularGeofence) geofence;
			long expiresAt = circle.expirationDuration < 0 ? Long.MAX_VALUE : now + circle.expirationDuration;
			sFences.put(circle.requestId, new Fence(circle, intent, expiresAt));
		}
		if (sListener == null && !sFences.isEmpty()) {
			sListener = new android.location.LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					check(location);
				}
			};
			LocationManager manager = (LocationManager) sContext.getSystemService(Context.LOCATION_SERVICE);
			for (String provider : providers(manager)) {
				manager.requestLocationUpdates(provider, 0L, 0f, sListener, Looper.getMainLooper());
			}
		}
	}

	static synchronized void remove(List<String> requestIds) {
		sFences.keySet().removeAll(requestIds);
		stopIfEmpty();
	}

	static synchronized void remove(PendingIntent intent) {
		Iterator<Fence> it = sFences.values().iterator();
		while (it.hasNext()) {
			if (it.next().intent.equals(intent)) {
				it.remove();
			}
		}
		stopIfEmpty();
	}

	/**
	 * @return the location providers to ask for fixes: all but the passive one
	 */
	static List<String> providers(LocationManager manager) {
		List<String> providers = new ArrayList<String>(manager.getAllProviders());
		providers.remove(LocationManager.PASSIVE_PROVIDER);
		return providers;
	}

	private static synchronized void check(Location location) {
		long now = SystemClock.elapsedRealtime();
		Set<PendingIntent> entered = new LinkedHashSet<PendingIntent>();
		Set<PendingIntent> exited = new LinkedHashSet<PendingIntent>();
		Iterator<Fence> it = sFences.values().iterator();
		while (it.hasNext()) {
			Fence fence = it.next();
			if (now >= fence.expiresAt) {
				it.remove();
				continue;
			}
			boolean inside = fence.geofence.contains(location);
			if (inside != fence.inside) {
				fence.inside = inside;
				int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
				if ((fence.geofence.transitionTypes & transition) != 0) {
					(inside ? entered : exited).add(fence.intent);
				}
			}
		}
		send(entered, Geofence.GEOFENCE_TRANSITION_ENTER);
		send(exited, Geofence.GEOFENCE_TRANSITION_EXIT);
		stopIfEmpty();
	}

	private static void send(Set<PendingIntent> intents, int transition) {
		for (PendingIntent intent : intents) {
			Intent fillIn = new Intent();
			fillIn.putExtra(EXTRA_TRANSITION, transition);
			try {
				intent.send(sContext, 0, fillIn);
			} catch (PendingIntent.CanceledException e) {
				// The receiver is gone, so are its fences.
				remove(intent);
			}
		}
	}

	private static void stopIfEmpty() {
		if (sFences.isEmpty() && sListener != null) {
			((LocationManager) sContext.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(sListener);
			sListener = null;
		}
	}
}
