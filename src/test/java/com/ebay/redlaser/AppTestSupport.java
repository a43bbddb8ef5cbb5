package com.ebay.redlaser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.deals.DealActivity;
import com.ebay.redlaser.home.HomeActivity;
import com.ebay.redlaser.list.ListActivity;
import com.ebay.redlaser.tracking.TrackingService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import backend.BackendServer;

/**
 * What the job tests share: the back-end replacement, the app's start from its launcher through the
 * EULA dialog, waiting for the network answers to reach the main looper, the device's location, and
 * what a user does on any screen: dialogs, menus, the screen the app starts next, views by their text.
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

	/** The beeps played: the media players the app made. */
	protected final List<ShadowMediaPlayer> beeps = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void startBackend() throws Exception {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> beeps.add(shadow));
		resetStatics();
		BackendServer.start();
		BackendServer.clearReceived();
		BackendServer.setPaid(false);
	}

	/**
	 * Brings the tracking host back up, lets the answers still on their way reach this test's main
	 * looper, then gives the next test a fresh process and no camera: a task that finished later
	 * would run in the next test's application.
	 */
	@After
	public void settleAndForgetTheProcess() throws Exception {
		System.clearProperty(BackendServer.TRACKING_STATUS);
		for (int i = 0; i < 10; i++) {
			Thread.sleep(150);
			idle();
		}
		resetStatics();
		System.clearProperty("scanner.frames.dir");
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
		press(button);
	}

	/** Presses a button of the latest dialog. */
	public static void press(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		idle();
	}

	/** Picks an item of the activity's options menu; gives whether the activity took it. */
	public static boolean clickMenuItem(Activity activity, int itemId) {
		boolean handled = shadowOf(activity).clickMenuItem(itemId);
		idle();
		return handled;
	}

	/** Long-presses the list's row at the position and picks the context menu's item at the index. */
	public static void longPressPick(ListView list, int position, int item) {
		list.showContextMenuForChild(list.getChildAt(position));
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, 0);
		idle();
	}

	/** Starts the activity that {@code from} asked to start, with its intent, once it has asked. */
	public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
		final Intent[] intent = new Intent[1];
		waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(cls.getName(), intent[0].getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent[0]).setup();
		idle();
		return controller;
	}

	/** The activity's fragment of that class, or null. */
	public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> cls) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(f)) {
				return cls.cast(f);
			}
		}
		return null;
	}

	/** Gives the location providers a fresh fix at 37.33,-121.89, next to store 1001/1. */
	public static void setLocation() {
		setLocation(37.33, -121.89);
	}

	/** Gives the location providers a fresh fix at the given place. */
	public static void setLocation(double latitude, double longitude) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location location = new Location(provider);
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			location.setAccuracy(20);
			location.setTime(System.currentTimeMillis());
			shadowOf(manager).setProviderEnabled(provider, true);
			shadowOf(manager).setLastKnownLocation(provider, location);
		}
	}

	/** Makes a list of that name and opens its screen as the lists screen does. */
	public static ListActivity openNewList(String name) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("type", 1);
		DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insertList(cv);
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ListActivity.class).putExtra(ListActivity.INTENT_EXTRA_LISTNAME, name);
		ListActivity list = Robolectric.buildActivity(ListActivity.class, open).setup().get();
		idle();
		return list;
	}

	/** A loyalty card as the add screen saves it; returns its row id. */
	public static long loyaltyCard(String merchant, String merchantId, String number, int barcodeType) {
		ContentValues cv = new ContentValues();
		cv.put("merchant", merchant);
		cv.put("merchant_id", merchantId);
		cv.put("card_number", number);
		cv.put("barcode_type", barcodeType);
		return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insertLoyaltyCard(cv);
	}

	/** Opens the deal of that title from the home tab and saves it with the deal screen's menu. */
	public static void saveDealFromTheHomeTab(final HomeActivity home, String title) {
		waitFor(() -> findText(home.getWindow().getDecorView(), title) != null);
		((View) findText(home.getWindow().getDecorView(), title).getParent()).performClick();
		clickMenuItem(follow(home, DealActivity.class).get(), R.id.menu_save_deal);
	}

	/**
	 * Binds the tracking service as the system would (Robolectric's bindService creates none) and
	 * waits for its insert thread's handler: until then the app queues events for the next one.
	 */
	public static void bindTrackingService() {
		Robolectric.buildService(TrackingService.class).create().bind();
		waitFor(() -> ReflectionHelpers.getField(ReflectionHelpers.getStaticField(TrackingService.class, "mInsertThread"), "mHandler") != null);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, as network answers arrive from the tasks' threads. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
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

	/** The text of every visible TextView under the activity's window, one a line. */
	public static String screenText(Activity activity) {
		return screenText(activity.getWindow().getDecorView());
	}

	/** The text of every visible TextView under the view, one a line. */
	public static String screenText(View view) {
		StringBuilder sb = new StringBuilder();
		collectText(view, sb);
		return sb.toString();
	}

	/** The shown view whose text is exactly the given one, or null. */
	public static View findText(View view, String text) {
		return view.isShown() ? firstView(view, true, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())) : null;
	}

	/**
	 * The first view under root, depth first, that the condition picks, or null; with visibleOnly, a
	 * view that is not visible is passed over with its children.
	 */
	public static View firstView(View root, boolean visibleOnly, Predicate<View> pick) {
		if (visibleOnly && root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (pick.test(root)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = firstView(((ViewGroup) root).getChildAt(i), visibleOnly, pick);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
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
