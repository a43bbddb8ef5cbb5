/*
 * Checks that install-tracking pings which fail are kept and sent again later, in a fixed order.
 * An install-referrer broadcast is sent while the back end answers tracking calls with 500 (set
 * through the TRACKING_STATUS system property). The test checks that one ping was tried and that
 * four pending entries sit in the default shared preferences under the "install_tracking_" prefix.
 * It then clears the property and launches the app. It waits until four more pings arrive and
 * those entries are gone, and checks the order: install impression, referrer download, launch
 * impression, referrer launch.
 */
package com.ebay.redlaser.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ebay.redlaser.AppTestSupport;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class InstallTrackingTest extends AppTestSupport {

	private static final String REFERRER = "http://rover.tracker.example/rover/1/711-1245/2";

	private static List<String> roverPings() {
		// Keeps only the tracker's pings, in the order the back end recorded them, so the indexes
		// used below follow the order of sending.
		return BackendServer.getInstallPings().stream().filter(u -> u.contains("rover.tracker.example")).collect(Collectors.toList());
	}

	@Test
	public void theReferrersPingsAreKeptUntilA200ThenSentInstallFirstThenLaunch() throws InterruptedException {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		System.setProperty(BackendServer.TRACKING_STATUS, "500");
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", REFERRER));
		idle();
		waitFor(() -> roverPings().size() == 1);
		// Gives the storing that follows the failed ping half a second to finish before the keys
		// are counted.
		Thread.sleep(500);
		// One stored entry for each of the four pings that are sent later, after the launch.
		assertEquals(4, prefs.getAll().keySet().stream().filter(k -> k.startsWith("install_tracking_")).count());

		System.clearProperty(BackendServer.TRACKING_STATUS);
		launch(null);
		waitFor(() -> roverPings().size() == 5 && prefs.getAll().keySet().stream().noneMatch(k -> k.startsWith("install_tracking_")));
		// Index 0 is the first attempt, which got the 500, so the four resends are positions 1 to
		// 4.
		List<String> sent = roverPings().subList(1, 5);
		assertTrue(sent.get(0), sent.get(0).startsWith("http://rover.tracker.example/roverimp/1/711-1245/2?udid=")
				&& sent.get(0).endsWith("&ai=com.ebay.redlaser&imp=2041594&mdnd=1"));
		assertEquals("http://rover.tracker.example/roverimp/1/" + REFERRER + "/4?mdnd=download", sent.get(1));
		// The launch impression must equal the install impression with only the marker swapped, so
		// both carry the same udid.
		assertEquals(sent.get(0).replace("&mdnd=1", "&mlch=1"), sent.get(2));
		assertEquals("http://rover.tracker.example/roverimp/1/" + REFERRER + "/4?mlch=launch", sent.get(3));
	}
}
