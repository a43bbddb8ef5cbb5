package com.ebay.redlaser.deals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ebay.redlaser.AppTestSupport;
import com.ebay.redlaser.common.DatabaseHelper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * What the deals and local stores tests share: saved deals, nearby stores, views and rows found by
 * their text, the map's pins, and the activity an intent starts.
 */
public abstract class DealsTestSupport extends AppTestSupport {

	/**
	 * The database helper and the map's search point and zoom are kept in statics, which a new
	 * process would start without.
	 */
	@Before
	public void forgetStatics() throws ReflectiveOperationException {
		LocalStoresFragment.setSearchLoc(null);
		LocalStoresFragment.setMapZoom(13);
	}

	/** Saves a deal as the deal screens do, expiring the given number of days from now. */
	public static void saveDeal(String title, String merchant, String type, String setname, String link, int days) {
		ContentValues cv = new ContentValues();
		cv.put("title", title);
		cv.put("merchant", merchant);
		cv.put("type", type);
		cv.put("setname", setname);
		cv.put("link", link);
		cv.put("description", title + " description");
		cv.put("expiration_date", System.currentTimeMillis() + days * 86400000L);
		cv.put("deal_id", "x-" + title.hashCode());
		Context context = RuntimeEnvironment.getApplication();
		DatabaseHelper.getInstance(context).insertDeal(context, cv, "saved");
	}

	/** A nearby store as the nearby lists hand it to the store details. */
	public static LocationObject store(String merchantId, String locationId, String merchant) {
		LocationObject store = new LocationObject();
		store.setMerchantId(merchantId);
		store.setLocationId(locationId);
		store.setMerchantName(merchant);
		store.setLogoUrl("http://images.example/logos/" + merchantId + ".png");
		return store;
	}

	/** The first visible view under root whose text contains the given text, or null. */
	public static View withText(View root, String text) {
		return firstView(root, true, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text));
	}

	/** Clicks the clickable view that holds the text, as a tap on it would. */
	public static void tapText(View root, String text) {
		View view = withText(root, text);
		while (view != null && !view.isClickable()) {
			view = (View) view.getParent();
		}
		if (view == null) {
			throw new AssertionError("nothing to tap with text " + text);
		}
		view.performClick();
		idle();
	}

	/** Lets a frame pass, so that lists lay out their rows. */
	public static void frame() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Taps the row of the list that shows the text, as a tap on it would. */
	public static void tapRow(ListView list, String text) {
		frame();
		View row = withText(list, text);
		if (row == null) {
			throw new AssertionError("no row with text " + text);
		}
		while (row.getParent() != list) {
			row = (View) row.getParent();
		}
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		idle();
	}

	/** The plain map view in the layout's map fragment with the given id (its pins and info window). */
	public static ViewGroup mapView(Activity activity, int id) {
		View view = activity.findViewById(id);
		while (view instanceof ViewGroup && !view.getClass().getSimpleName().equals("PlainMapView")) {
			view = ((ViewGroup) view).getChildCount() == 0 ? null : ((ViewGroup) view).getChildAt(0);
		}
		return (ViewGroup) view;
	}

	/** The intent the activity started last, or null. */
	public static Intent started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Starts the activity the intent names, as the system would. */
	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}
}
