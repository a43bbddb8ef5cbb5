package com.ebay.redlaser.location.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.ebay.redlaser.AppTestSupport;
import com.ebay.redlaser.R;
import com.ebay.redlaser.home.HomeActivity;
import com.ebay.redlaser.location.FusedLocationService;
import com.ebay.redlaser.settings.StoreAlertsSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/**
 * Store alerts: the settings screen's switch, the geofences the app registers from the nearby
 * stores, their transitions, and the re-registration on boot and provider changes. The device is
 * at 37.33,-121.89, about 200 m from Bay Electronics Downtown (1001_1, fence of 150 m).
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTransitionReceiverTest extends AppTestSupport {

	private Application mApp;
	private LocationManager mLocationManager;
	/** Fixes a minute apart, so that listeners asking for one a minute get each */
	private long mFixTime = System.currentTimeMillis();
	private long mFixNanos = 0;

	@Before
	public void atTheDevicesPlace() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		mLocationManager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
		moveTo(37.33, -121.89);
	}

	private void moveTo(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(20);
		fix.setTime(mFixTime += 61000);
		fix.setElapsedRealtimeNanos(mFixNanos += 61000000000L);
		shadowOf(mLocationManager).simulateLocation(fix);
		idle();
	}

	private static int nearbyCalls(String loc) {
		int n = 0;
		for (String url : BackendServer.getRequests()) {
			if (url.contains("/nearby?") && url.contains("&loc=" + loc)) {
				n++;
			}
		}
		return n;
	}

	/** Switches store alerts on or off on the settings screen, opened from the home screen's menu. */
	private void toggleStoreAlerts(HomeActivity home) {
		shadowOf(home).clickMenuItem(R.id.menu_store_alerts);
		follow(home, StoreAlertsSettingsActivity.class).get().findViewById(R.id.checkbox_layout).performClick();
		idle();
	}

	/** Runs the transition service that a crossed fence started, if any; returns whether one was. */
	private boolean runTransitionService() {
		Intent intent = shadowOf(mApp).getNextStartedService();
		if (intent == null) {
			return false;
		}
		assertEquals(ReceiveTransitionsIntentService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(ReceiveTransitionsIntentService.class, intent).create().startCommand(0, 1);
		return true;
	}

	/** Switches alerts on at the device's place and waits for the fences; returns the home screen. */
	private HomeActivity alertsOn() {
		HomeActivity home = launchAccepted();
		Robolectric.buildService(FusedLocationService.class).create().bind();
		toggleStoreAlerts(home);
		moveTo(37.33, -121.89);
		waitFor(() -> mApp.getSharedPreferences("redlaser_prefs", 0).getString("com.ebay.redlaser.pref_geofence_reqids", "").length() > 0);
		return home;
	}

	@Test
	public void alertsOnRegisterAFencePerNearbyStoreAndCrossingOneFetchesNearbyAgain() {
		alertsOn();
		assertTrue(nearbyCalls("37.33,-121.89") >= 1);
		assertEquals("halo;1001_1;1003_1;1004_1;1002_1;1001_2",
				mApp.getSharedPreferences("redlaser_prefs", 0).getString("com.ebay.redlaser.pref_geofence_reqids", null));
		shadowOf(mApp).clearStartedServices();

		moveTo(37.3318, -121.8905);
		assertEquals(true, runTransitionService());
		waitFor(() -> nearbyCalls("37.3318,-121.8905") >= 1);
	}

	@Test
	public void alertsOffRemoveEveryFence() {
		HomeActivity home = alertsOn();
		moveTo(37.33, -121.89);
		assertNotNull(shadowOf(mApp).getNextStartedService());
		shadowOf(mApp).clearStartedServices();
		toggleStoreAlerts(home);
		moveTo(37.3318, -121.8905);
		moveTo(37.5, -122.3);
		assertNull(shadowOf(mApp).getNextStartedService());
	}

	@Test
	public void bootAndProviderChangesRegisterTheFencesAgain() throws Exception {
		alertsOn();
		for (String action : new String[] { Intent.ACTION_BOOT_COMPLETED, LocationManager.PROVIDERS_CHANGED_ACTION }) {
			// the fences of the process are gone, as after a reboot
			resetStatics();
			final int before = nearbyCalls("37.33,-121.89");
			mApp.sendBroadcast(new Intent(action));
			idle();
			moveTo(37.33, -121.89);
			waitFor(() -> nearbyCalls("37.33,-121.89") > before);
			shadowOf(mApp).clearStartedServices();
			// once the fences are there again, entering the store is a transition
			waitFor(() -> {
				moveTo(37.5, -122.3);
				moveTo(37.3318, -121.8905);
				return shadowOf(mApp).getNextStartedService() != null;
			});
		}
	}
}
