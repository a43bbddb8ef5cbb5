/*
 * Tests the History tab of the home screen against scans stored before the app starts. It covers
 * rows grouped under date headers newest first, taps that open a product or a QR code, long-press
 * menus, and the share, delete and add-to-list selection modes. It also covers the first-start
 * offer of sample items, which loads the back end's products into history. The last tests drive
 * the review prompt through the activity controller. Pausing and resuming runs the check, and
 * aWeekLater backdates the last-asked time so that the weekly wait has passed.
 */
package com.ebay.redlaser.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.DateUtils;
import android.widget.ListView;

import com.ebay.redlaser.R;
import com.ebay.redlaser.home.HomeActivity;
import com.ebay.redlaser.list.ListsTestSupport;
import com.ebay.redlaser.product.ProductDetailsActivity;
import com.ebay.redlaser.qrcode.QRCodeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest extends ListsTestSupport {

	static final String IPAD = "iPad 64GB 3G + WiFi";
	static final String COD = "Call of Duty: Black Ops PS3";
	/**
	 * The QR code's text is also its history title, since it is scanned as both.
	 */
	static final String QR = "http://www.qr.example/hello";

	/** The History tab of the started app. */
	static ListView history(HomeActivity home) {
		// Switches to the tab labelled HISTORY before reading that fragment's list.
		tap(home, "HISTORY");
		return (ListView) fragment(home, HistoryFragment.class).getView().findViewById(R.id.list);
	}



	@Test
	public void browseShowsItemsUnderDateHeadersNewestFirst() {
		// Backdating the first scan by three days puts it under its own, older header.
		daysAgo(scan("0885909397945", IPAD, 1), 3);
		scan("0047875840041", COD, 2);
		ListView list = history(start());
		// Expected order: today's header and its item, then the header for three days ago and its
		// item.
		assertEquals(header(0) + "\n" + COD + "\n" + header(3) + "\n" + IPAD + "\n", rows(list));
	}

	@Test
	public void tappingARowOpensTheProductOrTheQrCode() {
		scan("0885909397945", IPAD, 1);
		scan(QR, QR, 16);
		HomeActivity home = start();
		ListView list = history(home);
		click(list, IPAD);
		Intent product = started(home);
		assertEquals(ProductDetailsActivity.class.getName(), product.getComponent().getClassName());
		assertEquals("0885909397945", product.getStringExtra("barcode"));
		// The product scan's type of 1 reaches the product screen as barcode_type.
		assertEquals(1, product.getIntExtra("barcode_type", 0));
		click(list, QR);
		Intent qr = started(home);
		assertEquals(QRCodeActivity.class.getName(), qr.getComponent().getClassName());
		assertEquals(QR, qr.getStringExtra(QRCodeActivity.QRString));
	}

	@Test
	public void longPressOpensDeletesSharesAndAddsToAList() {
		scan("0885909397945", IPAD, 1);
		scan(QR, QR, 16);
		HomeActivity home = start();
		ListView list = history(home);
		// A QR row's menu has only two items, while a product's menu adds Share and Add to List.
		assertEquals("Tap to view\nDelete from History\n", longPress(list, QR));
		choose("Delete from History");
		// After the QR row is deleted, only the product and its header remain.
		assertEquals(header(0) + "\n" + IPAD + "\n", rows(list));

		assertEquals("Open\nDelete from History\nShare\nAdd to List\n", longPress(list, IPAD));
		choose("Open");
		assertEquals(ProductDetailsActivity.class.getName(), started(home).getComponent().getClassName());

		longPress(list, IPAD);
		choose("Share");
		Intent share = share(home);
		assertEquals("Check out " + IPAD, share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.product-lists.example/lists/List.aspx?id="));

		longPress(list, IPAD);
		choose("Add to List");
		// With no lists yet, the add-to-list dialog offers only creating a new list.
		assertEquals("Add to New List\n", items(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void multiSelectSharesDeletesAndAddsToAList() {
		scan("0885909397945", IPAD, 1);
		scan("0047875840041", COD, 2);
		scan(QR, QR, 16);
		HomeActivity home = start();
		ListView list = history(home);

		clickMenuItem(home, R.id.menu_share);
		tap(home, "Select All");
		// Select All in share mode picks the two products but not the QR code.
		assertTrue(screenText(home).contains("2 selected"));
		tap(home, "Share Items");
		Intent share = share(home);
		assertEquals("2 products from Price Scanner", share.getStringExtra(Intent.EXTRA_SUBJECT));

		clickMenuItem(home, R.id.menu_delete);
		click(list, COD);
		assertTrue(screenText(home).contains("1 selected"));
		tap(home, "Delete Items");
		assertFalse(rows(list).contains(COD));
		// Four rows remain: the two scans left, their date header and the footer.
		assertEquals(4, list.getCount());

		clickMenuItem(home, R.id.menu_addtolist);
		tap(home, "Select All");
		// Add-to-list mode selects only the one product left, not the QR code.
		assertTrue(screenText(home).contains("1 selected"));
		tap(home, "Add to List");
		assertEquals("Add to New List\n", items(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void selectAllInShareModeLeavesOutAQrCodeNotYetOnScreen() {
		// The QR code is a day older, so it sorts below the four items and lies off the screen.
		daysAgo(scan(QR, QR, 16), 1);
		for (int i = 0; i < 4; i++) {
			scan("000000000000" + i, "Item " + i, 1);
		}
		HomeActivity home = start();
		ListView list = history(home);
		clickMenuItem(home, R.id.menu_share);
		assertFalse(rows(list).contains(QR)); // the older QR code lies below the screen
		tap(home, "Select All");
		String text = screenText(home);
		// Four selected means only the on-screen products were picked.
		assertTrue(text, text.contains("\n4 selected\n"));
	}

	@Test
	public void sampleOfferFillsHistoryWithTheBackEndsSampleProducts() {
		final HomeActivity home = launchAccepted();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(screenText(offer.getWindow().getDecorView()).contains("sample items"));
		// The offer is accepted only after the back end's sample UPCs have arrived.
		waitFor(() -> home.getSampleUPCs() != null);
		press(DialogInterface.BUTTON_POSITIVE);
		final ListView list = history(home);
		waitFor(() -> list.getCount() == 5); // a date header, the three products and the footer
		String rows = rows(list);
		assertTrue(rows, rows.contains(IPAD) && rows.contains(COD) && rows.contains("Monster Energy Lo-Carb"));
	}

	/** A week has passed since the app was installed or last asked. */
	static void aWeekLater(Activity activity) {
		// Eight days back puts the last ask more than a week in the past.
		activity.getSharedPreferences("redlaser_prefs", 0).edit()
				.putLong("redlaser_review_last_ask", System.currentTimeMillis() - 8 * DateUtils.DAY_IN_MILLIS).commit();
	}

	static boolean prompted(ActivityController<HomeActivity> controller) {
		// Pause and resume run the activity's resume path, where the prompt can appear, and idle
		// lets the dialog show.
		controller.pause().resume();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog counts only if it is still showing and carries the rating text, so an older
		// dismissed dialog does not pass.
		return dialog.isShowing() && screenText(dialog.getWindow().getDecorView()).contains("Rate Price Scanner");
	}

	/** Scans that many items, starts the app, accepts the EULA, declines the sample items and lets a week pass. */
	static ActivityController<HomeActivity> launchAWeekAfterScans(int items) {
		for (int i = 0; i < items; i++) {
			scan("000000000000" + i, "Item " + i, 1);
		}
		ActivityController<HomeActivity> controller = launch(null);
		answerEula(DialogInterface.BUTTON_POSITIVE);
		press(DialogInterface.BUTTON_NEGATIVE);
		aWeekLater(controller.get());
		return controller;
	}

	@Test
	public void reviewPromptComesAtFiveItemsAndAsksAgainAWeekAfterLater() {
		ActivityController<HomeActivity> controller = launchAWeekAfterScans(4);
		// Four items are not enough; the fifth scan below brings the prompt.
		assertFalse(prompted(controller));
		scan("0000000000004", "Item 4", 1);
		assertTrue(prompted(controller));
		press(DialogInterface.BUTTON_NEGATIVE); // later
		// Choosing later holds the prompt back until another week passes.
		assertFalse(prompted(controller));
		aWeekLater(controller.get());
		assertTrue(prompted(controller));
		press(DialogInterface.BUTTON_NEUTRAL); // no, thanks
		aWeekLater(controller.get());
		// Choosing no stops the prompt even after a further week, and nothing was started.
		assertFalse(prompted(controller));
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void reviewPromptYesOpensTheStore() {
		ActivityController<HomeActivity> controller = launchAWeekAfterScans(5);
		assertTrue(prompted(controller));
		press(DialogInterface.BUTTON_POSITIVE);
		// Yes starts the app's store listing by its market URI.
		assertEquals("market://details?id=com.ebay.redlaser", started(controller.get()).getDataString());
		aWeekLater(controller.get());
		// After yes, the prompt does not return even a week later.
		assertFalse(prompted(controller));
	}
}
