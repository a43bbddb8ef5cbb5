package com.ebay.redlaser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ebay.redlaser.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * What the job tests share: the back-end replacement, the app's start from its launcher through the
 * EULA dialog, and waiting for the network answers to reach the main looper.
 */
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestSupport {

	private static final String FUSED = "com.ebay.redlaser.location.FusedLocationService";
	private static final String RECEIVER = "com.ebay.redlaser.location.geofence.GeofenceTransitionReceiver";
	private static final String MONITOR = "com.google.android.gms.location.GeofenceMonitor";

	/**
	 * What the app keeps in static fields for as long as its process lives (class, field, and how a
	 * new process has it: null, zero, false or cleared); Robolectric runs many tests in one class
	 * loader, and a field kept from an earlier test would hold that test's application.
	 */
	private static final String[][] STATICS = { { FUSED, "mLocationClient", "null" }, { FUSED, "mLocationRequest", "null" },
			{ FUSED, "mFastLocationRequest", "null" }, { FUSED, "mTransitionPendingIntent", "null" }, { FUSED, "mRequestType", "zero" },
			{ FUSED, "mConnectionListeners", "clear" }, { FUSED, "mPositions", "clear" }, { RECEIVER, "mLocationClient", "null" },
			{ RECEIVER, "mLocationRequest", "null" }, { RECEIVER, "mCurrentGeofences", "null" }, { RECEIVER, "mRequestType", "zero" },
			{ MONITOR, "sFences", "clear" }, { MONITOR, "sContext", "null" }, { MONITOR, "sListener", "null" },
			{ "android.support.v4.content.LocalBroadcastManager", "mInstance", "null" },
			{ "com.ebay.redlaser.common.DatabaseHelper", "singleton", "null" },
			{ "com.ebay.redlaser.common.DatabaseHelper", "isAccessingTrackingDb", "false" },
			{ "com.ebay.redlaser.common.DatabaseHelper", "trackingDataBuffer", "clear" },
			{ "com.ebay.redlaser.tracking.TrackingService", "mInsertThread", "null" },
			{ "com.ebay.redlaser.tracking.TrackingService", "mEventQueue", "clear" },
			{ "com.ebay.redlaser.network.DiskCache", "mContext", "null" },
			{ "com.ebay.redlaser.list.ListDialogFragment", "singleton", "null" },
			{ "com.ebay.redlaser.search.SearchHistoryActivity", "mQuery", "null" } };

	@Before
	public void startBackend() throws Exception {
		resetStatics();
		BackendServer.start();
		BackendServer.clearReceived();
		BackendServer.setPaid(false);
	}

	/**
	 * Lets the answers still on their way reach this test's main looper, then gives the next test a
	 * fresh process: a task that finished later would run in the next test's application.
	 */
	@After
	public void settleAndForgetTheProcess() throws Exception {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(150);
			idle();
		}
		resetStatics();
		System.clearProperty("redlasersdk.frames.dir");
	}

	public static void resetStatics() throws Exception {
		for (String[] f : STATICS) {
			Field field = Class.forName(f[0]).getDeclaredField(f[1]);
			field.setAccessible(true);
			if (f[2].equals("null")) {
				field.set(null, null);
			} else if (f[2].equals("zero")) {
				field.setInt(null, 0);
			} else if (f[2].equals("false")) {
				field.setBoolean(null, false);
			} else if (field.get(null) instanceof Map) {
				((Map<?, ?>) field.get(null)).clear();
			} else {
				((Collection<?>) field.get(null)).clear();
			}
		}
	}

	/** Starts the launcher activity as the launcher does, with the EULA dialog not yet answered. */
	public static ActivityController<HomeActivity> launch(Intent extras) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		if (extras != null) {
			intent.putExtras(extras);
		}
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
		idle();
		return controller;
	}

	/** Starts the app and accepts the EULA through its dialog, as a user would. */
	public static HomeActivity launchAccepted() {
		HomeActivity home = launch(null).get();
		answerEula(DialogInterface.BUTTON_POSITIVE);
		return home;
	}

	public static void answerEula(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, as network answers arrive from the tasks' threads. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The text of every visible TextView under the activity's window. */
	public static String screenText(Activity activity) {
		StringBuilder sb = new StringBuilder();
		collectText(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collectText(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectText(group.getChildAt(i), sb);
			}
		}
	}
}
