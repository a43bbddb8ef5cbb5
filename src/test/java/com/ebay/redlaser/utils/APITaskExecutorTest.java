/*
 * Tests, under Robolectric, how calls flagged as needing location wait for a usable fix before
 * they are sent. A recent last-known fix lets the app's start-up check-in go out at once. An old
 * fix holds the calls until a location update arrives or a wait runs out. With no fix at all,
 * nothing is sent. Results are read from the local back end's record of request URLs, counted by
 * call name and loc parameter. One test drives an APITaskExecutor directly and sends the location
 * broadcast itself.
 */
package com.ebay.redlaser.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ebay.redlaser.AppTestSupport;
import com.ebay.redlaser.R;
import com.ebay.redlaser.deals.LocalStoresMapActivity;
import com.ebay.redlaser.location.FusedLocationService;
import com.ebay.redlaser.tasks.AbstractNetworkAsyncTask;
import com.ebay.redlaser.tasks.AsyncTaskObject;
import com.ebay.redlaser.tasks.NetworkTaskParameters;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.time.Duration;

import backend.BackendServer;

/**
 * Location for the calls that need it: the home tab's check-in at app start (and, with store
 * alerts on, the location service's nearby call), with the location service bound as the app's
 * screens bind it.
 */
@RunWith(RobolectricTestRunner.class)
public class APITaskExecutorTest extends AppTestSupport {

	private LocationManager mLocationManager;

	@Before
	public void freshProcess() throws Exception {
		// Read again before each test, so fixes set or simulated on it reach the app that test
		// launches.
		mLocationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * ageMillis back-dates the fix from now: 10000 makes it ten seconds old, which these tests
	 * treat as fresh, and 600000 makes it ten minutes old, treated as stale.
	 */
	private static Location fix(double lat, double lon, long ageMillis) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis() - ageMillis);
		return fix;
	}

	/** Starts the app with the location service bound, given the device's last known fix. */
	private void start(Location lastKnown) {
		// With null, the location manager keeps no last known fix, which is the case
		// withoutAnyFixTheCallIsNotMade checks.
		if (lastKnown != null) {
			shadowOf(mLocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, lastKnown);
		}
		// The service is bound before the launch, so it already exists when the start-up calls
		// look for a fix.
		Robolectric.buildService(FusedLocationService.class).create().bind();
		launchAccepted();
	}

	/** How many calls of that name reached the back end, and with which loc if one is given. */
	private static long calls(String call, String loc) {
		// The "/" and "?" around the name keep "nearby" from matching "/nearbystores?". The
		// trailing comma needs more after the longitude, so "37.33,-121.89" does not match
		// "&loc=37.33,-121.895,".
		return BackendServer.getRequests().stream()
				.filter(u -> u.contains("/" + call + "?") && (loc == null || u.contains("&loc=" + loc + ","))).count();
	}

	/** Lets the network answer what was sent so far. */
	private static void settle() throws InterruptedException {
		// The back end answers on its own threads, outside the main looper, so real time passes
		// before idle() delivers the answers.
		Thread.sleep(1000);
		idle();
	}

	@Test
	public void aFreshFixRunsTheCallAtOnceWithIt() {
		start(fix(37.33, -121.89, 10000));
		waitFor(() -> calls("checkin", "37.33,-121.89") == 1);
	}

	@Test
	public void aStaleFixWaitsForTheNextUpdateAndEveryWaitingCallGetsIt() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("redlaser_prefs", 0).edit()
				.putBoolean("com.ebay.redlaser.pref_store_alerts_enabled", true).commit();
		start(fix(37.5, -122.3, 600000));
		settle();
		// Zero for both names shows a stale fix alone sends nothing, not even the nearby call that
		// store alerts add.
		assertEquals(0, calls("checkin", null) + calls("nearby", null));
		shadowOf(mLocationManager).simulateLocation(fix(37.33, -121.89, 0));
		waitFor(() -> calls("checkin", "37.33,-121.89") >= 1 && calls("nearby", "37.33,-121.89") >= 1);
	}

	@Test
	public void withoutAnUpdateTheCachedFixIsUsedAfterTheTimeout() throws Exception {
		start(fix(37.33, -121.89, 600000));
		settle();
		assertEquals(0, calls("checkin", null));
		// Three seconds of looper time are enough to end the wait, after which the old cached
		// fix's coordinates are sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitFor(() -> calls("checkin", "37.33,-121.89") == 1);
	}

	@Test
	public void withoutAnyFixTheCallIsNotMade() throws Exception {
		start(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		settle();
		assertEquals(0, calls("checkin", null));
	}

	/** A call of that name that needs location, queued on the executor. */
	private static void queue(APITaskExecutor executor, String call) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		NetworkTaskParameters params = new NetworkTaskParameters();
		params.url = new URL(Util.getAPICommonParams(call, context));
		params.isRLService = true;
		// needsLocation is what makes the executor hold the call until a fix is known.
		params.needsLocation = true;
		executor.addAPICall(new AsyncTaskObject(params, new AbstractNetworkAsyncTask(context) {
			@Override
			protected Object parseResponse(Object response) {
				return response;
			}
		}));
	}

	/** The location service's broadcast of a new fix. */
	private static void update(double lat, double lon) {
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
				.sendBroadcast(new Intent("intent_location_update").putExtra("location", fix(lat, lon, 0)));
		idle();
	}

	@Test
	public void everyCallOfAStaleBatchAndOfALaterOneGetsTheUpdate() throws Exception {
		// The executor is driven without launching the app; the ten-minute-old fix makes both
		// queued calls wait.
		shadowOf(mLocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(37.5, -122.3, 600000));
		APITaskExecutor executor = new APITaskExecutor(RuntimeEnvironment.getApplication(), new IAPITaskExecutor() {
			public void onResponseReceived(Object result) {}
			public boolean isActive() { return true; }
			public void onLocationFailed() {}
		});
		queue(executor, "checkin");
		queue(executor, "nearby");
		executor.executeAPICalls();
		settle();
		assertEquals(0, calls("checkin", null) + calls("nearby", null));
		update(37.33, -121.89);
		waitFor(() -> calls("checkin", "37.33,-121.89") == 1 && calls("nearby", "37.33,-121.89") == 1);
		// A batch queued after the first update was served waits for the next update and gets its
		// coordinates, not those of 37.33,-121.89.
		queue(executor, "nearby");
		executor.executeAPICalls();
		update(37.78, -122.42);
		waitFor(() -> calls("nearby", "37.78,-122.42") == 1);
	}

	@Test
	public void withoutAnyFixTheMapOfStoresSaysLocationIsUnavailable() throws Exception {
		LocalStoresMapActivity map = Robolectric.buildActivity(LocalStoresMapActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LocalStoresMapActivity.class)).setup().get();
		idle();
		// No toast at first: the map waits for a fix before saying location is unavailable.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(map.getString(R.string.msg_location_unavailable), ShadowToast.getTextOfLatestToast());
		settle();
		assertEquals(0, calls("nearbystores", null));
	}
}
