/*
 * Tests of push handling through the Robolectric application. Binding FusedLocationService makes
 * the app register for push: it stores a registration id and a success flag in redlaser_prefs and
 * sends the id to the backend, whose requests the first test inspects. The second test broadcasts
 * a message with the push receive action. It checks the one notification shown, opens the app
 * through its content intent and dismisses it through its delete intent. It then waits for
 * received, viewed and dismissed events in the tracking table.
 */
package com.ebay.redlaser.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.ebay.redlaser.AppTestSupport;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.home.HomeActivity;
import com.ebay.redlaser.location.FusedLocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/**
 * Push: the registration that the location service makes when a screen binds it, and a push
 * message with its notification.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofencePushReceiverTest extends AppTestSupport {

	/**
	 * Preferences, broadcasts and system services are all reached through the test application.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();

	@Test
	public void registrationSendsTheIdToTheBackEndAndRemembersIt() {
		launchAccepted();
		Robolectric.buildService(FusedLocationService.class).create().bind();
		final SharedPreferences sp = mApp.getSharedPreferences("redlaser_prefs", 0);
		// Registration finishes asynchronously, so the id is read only after the success flag
		// turns true; until then it is the empty default.
		waitFor(() -> sp.getBoolean("com.ebay.redlaser.pref_push_registration_successful", false));
		String id = sp.getString("com.ebay.redlaser.pref_gcm_registration_id", "");
		assertTrue(id.length() > 0);
		// The registration request must end with the stored id as its token parameter.
		assertTrue(BackendServer.getRequests().stream().anyMatch(u -> u.contains("/pushreg?") && u.endsWith("&token=" + id)));
	}

	/**
	 * trackedEvents reads the e column of every tracking row. It closes the cursor on each call,
	 * since waitFor may poll it many times.
	 */
	private static List<String> trackedEvents() {
		List<String> events = new ArrayList<String>();
		Cursor c = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getTrackingCursor();
		while (c.moveToNext()) {
			events.add(c.getString(c.getColumnIndex("e")));
		}
		c.close();
		return events;
	}

	@Test
	public void aPushShowsANotificationThatOpensTheAppAndItsDismissalIsTracked() throws Exception {
		ActivityController<HomeActivity> home = launch(null);
		answerEula(DialogInterface.BUTTON_POSITIVE);
		bindTrackingService();
		// The category must be the app's package for the broadcast to reach the app's receiver;
		// the alert extra becomes the notification text.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(mApp.getPackageName());
		push.putExtra("alert", "20% off at Bay Electronics today");
		mApp.sendBroadcast(push);
		idle();

		List<Notification> shown = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, shown.size());
		Notification notification = shown.get(0);
		assertEquals("20% off at Bay Electronics today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Sending the content intent must start HomeActivity, and that intent is then delivered to
		// the running home screen as a new intent.
		notification.contentIntent.send();
		Intent open = shadowOf(mApp).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
		home.newIntent(open);
		notification.deleteIntent.send();
		idle();
		// containsAll accepts the three events in any order and among other tracked events.
		waitFor(() -> trackedEvents().containsAll(java.util.Arrays.asList("ANDR.PUSH_RECEIVED", "ANDR.PUSH_VIEWED", "ANDR.PUSH_DISMISSED")));
	}
}
