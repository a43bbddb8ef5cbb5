/*
 * Drives the extended home-screen widget of RedlaserAppWidgetExtProvider through Robolectric's
 * widget manager. History rows are written straight into the database, a widget is created from
 * its layout, and then its views are tapped and read back. The PartialUpdates shadow makes partial
 * updates reach the views that getViewFor returns, so item and step see the widget as it is after
 * Next and Prev. step waits until the item's image drawable is replaced before the text is
 * checked. One test clears the provider's static mCursor to act like a fresh process.
 */
package com.ebay.redlaser.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.ebay.redlaser.AppTestSupport;
import com.ebay.redlaser.R;
import com.ebay.redlaser.ScanActivity;
import com.ebay.redlaser.ScanActivityTest;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.home.HomeActivity;
import com.ebay.redlaser.product.ProductDetailsActivity;
import com.ebay.redlaser.search.SearchHistoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppWidgetExtProviderTest.PartialUpdates.class)
public class AppWidgetExtProviderTest extends AppTestSupport {

	/** Robolectric's widget manager drops partial updates; the widget host applies them to its views. */
	@Implements(AppWidgetManager.class)
	public static class PartialUpdates extends ShadowAppWidgetManager {
		/**
		 * Applies only the actions carried by views onto the existing host view for appWidgetId.
		 * The views a full update built stay in place, and only what the provider changed is
		 * overwritten.
		 */
		@Implementation
		protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
			views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Creates widgets and hands out each widget's host view by id; every helper below reads and
	 * taps views through it.
	 */
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	/** Puts products into history as scans do, a minute apart, the last one newest. */
	private void history(String... eanAndTitle) {
		DatabaseHelper db = DatabaseHelper.getInstance(app);
		// Arguments come in pairs, so i steps by 2 and i / 2 is the pair's index. That index goes
		// into the subtitle: three pairs give "Scanned 0", "Scanned 1" and "Scanned 2".
		for (int i = 0; i < eanAndTitle.length; i += 2) {
			ContentValues cv = new ContentValues();
			cv.put("barcode", eanAndTitle[i]);
			cv.put("title", eanAndTitle[i + 1]);
			cv.put("subtitle", "Scanned " + i / 2);
			cv.put("type", 1);
			cv.put("imageurl", "http://images.example/products/" + eanAndTitle[i] + ".png");
			cv.put("action", "scanned");
			// insertHistory returns the new row's id, which the update below uses to find that
			// row's list_mapping entry.
			long id = db.insertHistory(cv, true, true);
			// Moves each row's added time back by (length - i) * 60. With three pairs (length 6)
			// the rows go back 360, 240 and 120, so the last pair ends up newest and the rows are
			// 60 apart.
			db.getWritableDatabase().execSQL("UPDATE list_mapping SET added = added - ? WHERE fk_historyid = ?",
					new Object[] {(eanAndTitle.length - i) * 60, id});
		}
	}

	/** The widget's item: title and description. */
	private String item(int id) {
		// Reads the title and description views of the widget's current host view, joined with
		// "|", for example "The Great Gatsby|Scanned 2".
		View view = widgets.getViewFor(id);
		return ((TextView) view.findViewById(R.id.title)).getText() + "|"
				+ ((TextView) view.findViewById(R.id.description)).getText();
	}

	/** Taps a view of the widget. */
	private void tap(int id, int viewId) {
		widgets.getViewFor(id).findViewById(viewId).performClick();
		// Runs the work the click queued before the caller looks at views or started activities.
		idle();
	}

	/** Taps Next or Prev (or, for 0, nothing) and waits for the image of the item shown. */
	private void step(int id, int viewId) {
		// Looks up the image view before tapping and keeps its current drawable, so that a later
		// change can be detected.
		final ImageView image = (ImageView) widgets.getViewFor(id).findViewById(R.id.historyItemImageView);
		final Drawable before = image.getDrawable();
		if (viewId != 0) {
			tap(id, viewId);
		}
		// Polls until the image view holds a different drawable object than before. With viewId 0
		// this waits for the first image after the widget was created.
		ScanActivityTest.run(() -> image.getDrawable() != before);
	}

	@Test
	public void showsTheNewestHistoryItemWithItsImageAndStepsThroughHistory() throws Exception {
		launchAccepted();
		// Three items are inserted oldest first, so The Great Gatsby is the newest.
		history("0885909397945", "iPad 64GB 3G + WiFi", "0047875840041", "Call of Duty: Black Ops PS3",
				"9780743273565", "The Great Gatsby");
		// a full update rebuilds the widget from its own views alone, as a host does when it restarts
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		final int id = widgets.createWidget(RedlaserAppWidgetExtProvider.class, R.layout.app_widget_extended);
		// A new widget opens at the newest item; its subtitle number comes from the pair index in
		// history.
		assertEquals("The Great Gatsby|Scanned 2", item(id));
		step(id, 0);
		ImageView image = (ImageView) widgets.getViewFor(id).findViewById(R.id.historyItemImageView);
		// The drawable that replaced the original must be a BitmapDrawable whose bitmap is 200
		// pixels wide.
		assertEquals(200, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		// Next walks toward older items (Gatsby, then Call of Duty, then iPad), and Prev goes back
		// one step to a newer item.
		step(id, R.id.nextTextView);
		assertEquals("Call of Duty: Black Ops PS3|Scanned 1", item(id));
		step(id, R.id.nextTextView);
		assertEquals("iPad 64GB 3G + WiFi|Scanned 0", item(id));
		step(id, R.id.prevTextView);
		assertEquals("Call of Duty: Black Ops PS3|Scanned 1", item(id));
		// in a fresh process Next starts again from the newest item
		ReflectionHelpers.setStaticField(RedlaserAppWidgetExtProvider.class, "mCursor", null);
		// With the static cursor gone, Next can't continue from Call of Duty and must show Gatsby
		// rather than iPad.
		step(id, R.id.nextTextView);
		assertEquals("The Great Gatsby|Scanned 2", item(id));
	}

	@Test
	public void itsButtonsOpenTheAppAndScanningAndSearchThroughTheEula() {
		// No launchAccepted here, so the EULA has not been accepted when the buttons are tapped.
		int id = widgets.createWidget(RedlaserAppWidgetExtProvider.class, R.layout.app_widget_extended);
		tap(id, R.id.iconImageView);
		assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Robolectric only records the started intent, so the test builds ScanActivityEula from it
		// itself.
		tap(id, R.id.searchBarScanImageView);
		Intent eula = shadowOf(app).getNextStartedActivity();
		assertEquals(ScanActivityEula.class.getName(), eula.getComponent().getClassName());
		Activity scanEula = Robolectric.buildActivity(ScanActivityEula.class, eula).setup().get();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// While the EULA dialog is showing, the scan screen starts nothing.
		assertEquals(null, shadowOf(scanEula).getNextStartedActivity());
		answerEula(DialogInterface.BUTTON_POSITIVE);
		assertEquals(ScanActivity.class.getName(), shadowOf(scanEula).getNextStartedActivity().getComponent().getClassName());
		// After acceptance, besides ScanActivity starting, the BackendServer must receive a
		// request whose URL contains installping.
		waitFor(() -> BackendServer.getInstallPings().stream().anyMatch(u -> u.contains("installping")));

		tap(id, R.id.keyword_entry_edittext);
		Intent search = shadowOf(app).getNextStartedActivity();
		// The EULA was accepted on the scan path above, so SearchActivityEula goes straight on to
		// SearchHistoryActivity without a dialog.
		assertEquals(SearchActivityEula.class.getName(), search.getComponent().getClassName());
		Activity searchEula = Robolectric.buildActivity(SearchActivityEula.class, search).setup().get();
		assertEquals(SearchHistoryActivity.class.getName(),
				shadowOf(searchEula).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aTapOnTheItemOpensThatItemsProductDetails() {
		launchAccepted();
		// Two items are inserted, and Call of Duty is the newer one.
		history("0885909397945", "iPad 64GB 3G + WiFi", "0047875840041", "Call of Duty: Black Ops PS3");
		int id = widgets.createWidget(RedlaserAppWidgetExtProvider.class, R.layout.app_widget_extended);
		// Drops the intents recorded so far, such as the one from launchAccepted, so that
		// getNextStartedActivity returns the tap's intent.
		shadowOf(app).clearNextStartedActivities();
		for (String barcode : new String[] {"0047875840041", "0885909397945"}) {
			// Call of Duty is shown first, so its turn only waits for the image. For iPad, Next
			// moves one item older.
			step(id, barcode.startsWith("004") ? 0 : R.id.nextTextView);
			tap(id, R.id.item_layout);
			Intent details = shadowOf(app).getNextStartedActivity();
			assertEquals(ProductDetailsActivity.class.getName(), details.getComponent().getClassName());
			assertEquals(barcode, details.getStringExtra("barcode"));
			// barcode_type carries the type 1 that history stored; the default of 0 would fail
			// this check.
			assertEquals(1, details.getIntExtra("barcode_type", 0));
		}
	}

	@Test
	public void withTwoWidgetsATapOpensTheItemShownAndNextShowsTheSameItemOnBoth() {
		launchAccepted();
		history("0885909397945", "iPad 64GB 3G + WiFi", "0047875840041", "Call of Duty: Black Ops PS3",
				"9780743273565", "The Great Gatsby");
		int first = widgets.createWidget(RedlaserAppWidgetExtProvider.class, R.layout.app_widget_extended);
		// The first widget waits for its image and then steps from Gatsby to Call of Duty.
		step(first, 0);
		step(first, R.id.nextTextView);
		// a widget placed now starts at the newest item; the first one keeps its own
		int second = widgets.createWidget(RedlaserAppWidgetExtProvider.class, R.layout.app_widget_extended);
		assertEquals("The Great Gatsby|Scanned 2", item(second));
		shadowOf(app).clearNextStartedActivities();
		// A tap on the first widget opens its own item, Call of Duty, even though the second
		// widget shows Gatsby.
		tap(first, R.id.item_layout);
		assertEquals("0047875840041", shadowOf(app).getNextStartedActivity().getStringExtra("barcode"));
		// Next on the second widget moves it from Gatsby to Call of Duty, and both widgets then
		// show that same item.
		step(second, R.id.nextTextView);
		assertEquals("Call of Duty: Black Ops PS3|Scanned 1", item(first));
		assertEquals("Call of Duty: Black Ops PS3|Scanned 1", item(second));
	}
}
