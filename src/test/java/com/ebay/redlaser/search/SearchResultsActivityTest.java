/*
 * Runs searches from the search screen into the results screen and checks what a results screen
 * shows and starts: titles and thumbnails, details and share from a tap or long-press, the empty
 * message, and picking a product for a list. In the list flows each activity's result is passed
 * back by hand with receiveResult or callOnActivityResult, because under Robolectric a started
 * activity is only recorded, not run.
 */
package com.ebay.redlaser.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.ebay.redlaser.R;
import com.ebay.redlaser.list.ListActivity;
import com.ebay.redlaser.product.ProductDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchResultsActivityTest extends SearchTestSupport {

	/** Searches for the keyword from a search screen and waits for the results to be listed. */
	private static SearchResultsActivity results(Activity search, String keyword) {
		typeAndEnter(search, keyword);
		final SearchResultsActivity results = follow(search, SearchResultsActivity.class).get();
		final ListView list = list(results);
		// The adapter is set once results arrive, and the empty view when there are none, so
		// waiting for either also covers the no-results test.
		waitFor(() -> list.getAdapter() != null || list.getEmptyView() != null);
		idle();
		return results;
	}

	private static ListView list(Activity results) {
		return (ListView) results.findViewById(R.id.search_results_list);
	}

	private static Intent started(Activity from, Class<?> cls) {
		// Idling first lets a start posted to the main looper happen before it is read.
		idle();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void resultsShowTitlesAndThumbnailsAndATapOpensDetails() {
		SearchResultsActivity results = results(openSearch().get(), "ipad");
		final ListView list = list(results);
		assertTrue(screenText(results).contains("iPad 64GB 3G + WiFi"));
		waitFor(() -> {
			idle();
			// Thumbnails load after the rows, so idle runs inside the poll, and a bitmap 200
			// pixels wide tells the loaded image apart from whatever was shown before it.
			Drawable d = ((ImageView) list.getChildAt(0).findViewById(R.id.result_image)).getDrawable();
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 200;
		});

		shadowOf(list).performItemClick(0);
		// The first ipad row carries the same EAN that the history test's numeric keyword opens.
		assertEquals("0885909397945", started(results, ProductDetailsActivity.class).getStringExtra("barcode"));
	}

	@Test
	public void longPressSharesOrOpensDetails() {
		SearchResultsActivity results = results(openSearch().get(), "batteries");
		ListView list = list(results);
		longPress(list, 0, R.string.search_result_details);
		assertEquals("0041333102450", started(results, ProductDetailsActivity.class).getStringExtra("barcode"));

		longPress(list, 0, R.string.menu_share);
		final ShadowActivity shadow = shadowOf(results);
		// The share intent is not started at once, so the test polls for it before reading it.
		waitFor(() -> shadow.peekNextStartedActivity() != null);
		Intent chooser = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual share intent, whose text holds the product title and a
		// product-lists link.
		String body = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains("AA Alkaline Batteries, 8 Pack") && body.contains("http://www.product-lists.example/lists/"));
	}

	@Test
	public void noResultsShowTheEmptyMessage() {
		SearchResultsActivity results = results(openSearch().get(), "zzz");
		String text = screenText(results);
		// The empty message is the fixed string followed by a space, the keyword and a full stop.
		assertTrue(text, text.contains(results.getString(R.string.empty_search_results1) + " zzz."));
	}

	@Test
	public void searchIntoAListAddsThePickedProductToThatList() {
		// Starts the app past the EULA; openNewList creates the list and opens its screen.
		launchAccepted();
		ListActivity listScreen = openNewList("Party");
		clickMenuItem(listScreen, R.id.menu_addtolist);
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the add dialog opens search for a result, so its intent is kept for handing
		// the answer back.
		shadowOf(add).clickOnItem(1);
		ShadowActivity.IntentForResult toSearch = shadowOf(listScreen).peekNextStartedActivityForResult();
		SearchHistoryActivity search = follow(listScreen, SearchHistoryActivity.class).get();

		SearchResultsActivity results = results(search, "gatsby");
		ShadowActivity.IntentForResult toResults = shadowOf(search).peekNextStartedActivityForResult();
		shadowOf(list(results)).performItemClick(0);
		// In this mode a tap ends the results screen with the pick as its result instead of
		// opening details.
		assertTrue(results.isFinishing());
		shadowOf(search).receiveResult(toResults.intent, shadowOf(results).getResultCode(), shadowOf(results).getResultIntent());
		// The search screen passes the answer on and finishes too, so both hops end on the list
		// screen.
		assertTrue(search.isFinishing());
		shadowOf(listScreen).receiveResult(toSearch.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		idle();
		String text = screenText(listScreen);
		assertTrue(text, text.contains("The Great Gatsby"));
		// The add dialog is gone once the pick has been added.
		assertFalse(add.isShowing());
	}

	@Test
	public void searchingAgainFromAListsResultsHandsThePickOnToTheList() {
		launchAccepted();
		ListActivity listScreen = openNewList("Party");
		clickMenuItem(listScreen, R.id.menu_addtolist);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult toSearch = shadowOf(listScreen).peekNextStartedActivityForResult();
		SearchHistoryActivity search = follow(listScreen, SearchHistoryActivity.class).get();
		SearchResultsActivity results = results(search, "gatsby");
		ShadowActivity.IntentForResult toResults = shadowOf(search).peekNextStartedActivityForResult();

		typeAndEnter(results, "0041333102450");
		Intent details = started(results, ProductDetailsActivity.class);
		// Details and a new results screen started from a results screen both carry
		// FLAG_ACTIVITY_FORWARD_RESULT, so whatever they return goes to the search screen that
		// started this one.
		assertEquals(Intent.FLAG_ACTIVITY_FORWARD_RESULT, details.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		SearchResultsActivity kashi = results(results, "kashi");
		assertEquals(Intent.FLAG_ACTIVITY_FORWARD_RESULT, kashi.getIntent().getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT);

		// The system hands the new results screen's answer to the search screen, as if it were this one's.
		shadowOf(list(kashi)).performItemClick(0);
		// The request code of the first results screen is reused, since a forwarded result keeps
		// the original request.
		shadowOf(search).callOnActivityResult(toResults.requestCode, shadowOf(kashi).getResultCode(), shadowOf(kashi).getResultIntent());
		shadowOf(listScreen).receiveResult(toSearch.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		idle();
		String text = screenText(listScreen);
		assertTrue(text, text.contains("Kashi Go Lean"));
	}
}
