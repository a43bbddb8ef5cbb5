/*
 * Opens a local store's details screen the way the nearby stores list does, then checks its text,
 * its action buttons and its list of deal sets. The shared open helper builds the store parcel,
 * starts the activity and waits for the list adapter and one frame, so callers see laid-out rows.
 * Each button and row click is checked through the intent it starts, read with started. The hours
 * button is the exception: it shows a dialog instead. The h1000dp qualifier gives a tall screen,
 * so more list rows are laid out at once.
 */
package com.ebay.redlaser.deals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ebay.redlaser.R;
import com.ebay.redlaser.instore.Aisle411MapActivity;
import com.ebay.redlaser.loyaltycards.AddCardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class LocalStoreDetailsActivityTest extends DealsTestSupport {

	/**
	 * Starts the details for a store built from the two ids and the name. It waits until the list
	 * has an adapter and then draws a frame, so rows exist before the caller reads or taps them.
	 */
	static LocalStoreDetailsActivity open(String merchantId, String locationId, String merchant) {
		// As the nearby stores list opens a store
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalStoreDetailsActivity.class)
				.putExtra("localstore", store(merchantId, locationId, merchant));
		LocalStoreDetailsActivity details = start(LocalStoreDetailsActivity.class, intent);
		final ListView list = (ListView) details.findViewById(R.id.list);
		waitFor(() -> list.getAdapter() != null);
		frame();
		return details;
	}

	@Test
	public void storeDetailsShowTheStoreItsButtonsAndItsDealSets() {
		// The map button's directions start from this location, as the saddr value checked below
		// shows.
		setLocation();
		// The app's start makes the image loader that the logo goes through
		launchAccepted();
		LocalStoreDetailsActivity details = open("1001", "1", "Bay Electronics");
		String text = screenText(details);
		assertTrue(text, text.contains("Bay Electronics\n150 S First St\nSan Jose, CA. 95113\n408-555-0101\n"));
		// (?s) lets .* cross newlines, so the order of headers and rows is checked wherever it
		// sits in the screen text.
		assertTrue(text, text.matches("(?s).*IN-STORE DEALS\nWeekly Ad\nIn-Store Deals\nCoupons\nONLINE DEALS\nOnline Deals\n.*"));
		final ImageView logo = (ImageView) details.findViewById(R.id.logo);
		// The logo loads in the background; the test waits until the view holds any drawable.
		waitFor(() -> logo.getDrawable() != null);

		details.findViewById(R.id.phone_button).performClick();
		assertEquals("tel:408-555-0101", started(details).getDataString());
		details.findViewById(R.id.map_button).performClick();
		// idle runs the pending main-looper work before the started intent is read. In that
		// intent, daddr is the store's own position.
		idle();
		assertEquals("http://maps.google.com/maps?saddr=37.33,-121.89&daddr=37.3318,-121.8905", started(details).getDataString());
		details.findViewById(R.id.hours_button).performClick();
		AlertDialog hours = ShadowAlertDialog.getLatestAlertDialog();
		// Days and times fill two separate text views, one line per entry, and every time carries
		// a leading space.
		assertEquals("Mon-Sat\nSun\n", ((TextView) hours.findViewById(R.id.days)).getText().toString());
		assertEquals(" 9am-9pm\n 10am-7pm\n", ((TextView) hours.findViewById(R.id.times)).getText().toString());

		details.findViewById(R.id.loyalty_button).performClick();
		Intent add = started(details);
		assertEquals(AddCardActivity.class.getName(), add.getComponent().getClassName());
		assertEquals("1001", add.getStringExtra("merchant_id"));
		// With no card stored, the button starts adding one for merchant 1001. Once a card for
		// that merchant exists, the same button opens that card by its row id instead.
		long cardId = loyaltyCard("Bay Electronics", "1001", "4000123", 32);
		details.findViewById(R.id.loyalty_button).performClick();
		assertEquals(cardId, started(details).getLongExtra("rowId", -1));

		// The store map button is visible for this store, and it starts the in-store map activity.
		assertEquals(View.VISIBLE, details.findViewById(R.id.storemap_button).getVisibility());
		details.findViewById(R.id.storemap_button).performClick();
		assertEquals(Aisle411MapActivity.class.getName(), started(details).getComponent().getClassName());

		ListView list = (ListView) details.findViewById(R.id.list);
		// Each deal-set row starts a different screen. Coupons opens a simple deal list for the
		// instore-coupons set, in-store deals opens a categorized list, and the weekly ad opens a
		// graphical one.
		tapRow(list, "Coupons");
		Intent coupons = started(details);
		assertEquals(StoreDealsActivity.class.getName(), coupons.getComponent().getClassName());
		assertEquals("simpleListDeal", coupons.getStringExtra("dealType"));
		assertEquals("instore-coupons", coupons.getStringExtra("setName"));
		tapRow(list, "In-Store Deals");
		assertEquals(LocalStoreCategorizedActivity.class.getName(), started(details).getComponent().getClassName());
		tapRow(list, "Weekly Ad");
		assertEquals(LocalStoreGraphicalDealsActivity.class.getName(), started(details).getComponent().getClassName());
	}

	@Test
	public void tappingASectionHeaderOpensNothing() {
		setLocation();
		launchAccepted();
		LocalStoreDetailsActivity details = open("1001", "1", "Bay Electronics");
		ListView list = (ListView) details.findViewById(R.id.list);
		// Child 0 is the IN-STORE DEALS section header, not a deal set.
		View header = list.getChildAt(0);
		assertEquals("IN-STORE DEALS\n", screenText(header));
		// The touch lands at the header's centre: half its width across, and the middle of its
		// height measured from its top in list coordinates.
		float x = header.getWidth() / 2f, y = header.getTop() + header.getHeight() / 2f;
		list.dispatchTouchEvent(CircularsFragmentTest.touch(MotionEvent.ACTION_DOWN, x, y));
		list.dispatchTouchEvent(CircularsFragmentTest.touch(MotionEvent.ACTION_UP, x, y));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the pressed state, when a list takes a tap
		// A null result means the header tap started no activity.
		assertNull(started(details));
	}
}
