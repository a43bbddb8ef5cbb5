/*
 * Exercises the search history screen: suggestions fetched as the user types, a numeric keyword
 * routed to product details, and the stored list of past searches with its long-press menu. No
 * results screen runs here; each test reads the intent that the search screen would start.
 */
package com.ebay.redlaser.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.ebay.redlaser.R;
import com.ebay.redlaser.product.ProductDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearchHistoryActivityTest extends SearchTestSupport {

	@Test
	public void typingShowsSuggestionsFromTheAutosuggestHostAndATapSearchesForOne() {
		SearchHistoryActivity search = openSearch().get();
		final ListView list = (ListView) search.findViewById(R.id.search_history_list);
		((EditText) search.findViewById(R.id.keyword_entry_edittext)).setText("Call");
		// Suggestions arrive asynchronously, so the test polls until the list's adapter is a
		// suggestions adapter with rows, then idles so the rows get laid out.
		waitFor(() -> list.getAdapter() instanceof SearchSuggestionsListAdapter && list.getAdapter().getCount() > 0);
		idle();
		String text = screenText(search);
		// Only the text after the typed prefix is looked for, so the check holds however the
		// prefix itself is drawn.
		assertTrue(text, text.contains(" of Duty: Black Ops PS3"));

		shadowOf(list).performItemClick(0);
		Intent results = shadowOf(search).getNextStartedActivity();
		assertEquals(SearchResultsActivity.class.getName(), results.getComponent().getClassName());
		// A tap searches for the full suggestion, not the typed prefix.
		assertEquals("Call of Duty: Black Ops PS3", results.getStringExtra("keyword"));
	}

	@Test
	public void aNumberTypedAsKeywordOpensProductDetails() {
		SearchHistoryActivity search = openSearch().get();
		// A twelve-digit keyword is taken as a barcode and padded to a thirteen-digit EAN instead
		// of running a text search.
		typeAndEnter(search, "885909397945");
		Intent details = shadowOf(search).getNextStartedActivity();
		assertEquals(ProductDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("0885909397945", details.getStringExtra("barcode"));
	}

	@Test
	public void pastSearchesAreListedNewestFirstAndLongPressDeletesSearchesAgainOrClearsThem() {
		ActivityController<SearchHistoryActivity> controller = openSearch();
		SearchHistoryActivity search = controller.get();
		typeAndEnter(search, "gatsby");
		// Search times are kept in seconds, so each wait gives the next search a later stamp;
		// without it the newest-first order could tie.
		nextSecond();
		typeAndEnter(search, "hdmi");
		nextSecond();
		typeAndEnter(search, "batteries");
		// The results screens that the three searches started are dropped, so later reads see only
		// what the long-press menu starts.
		shadowOf(search).clearNextStartedActivities();
		backTo(controller);
		ListView list = (ListView) search.findViewById(R.id.search_history_list);
		// Batteries was entered last, so it comes first.
		assertEquals("batteries\nhdmi\ngatsby\n", rows(list));

		// Deleting hdmi at row 1 moves gatsby up to row 1, which the next long-press searches
		// again.
		longPress(list, 1, R.string.search_history_delete);
		assertEquals("batteries\ngatsby\n", rows(list));
		longPress(list, 1, R.string.search_history_search);
		assertEquals("gatsby", shadowOf(search).getNextStartedActivity().getStringExtra("keyword"));

		// Clear is offered from any row's menu and needs the dialog's positive button before the
		// history is emptied.
		longPress(list, 0, R.string.search_history_clear);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(screenText(search).contains(search.getString(R.string.search_history_empty)));
	}

	/** Back from the screen that the search started: the box is emptied, the history shown. */
	private static void backTo(ActivityController<SearchHistoryActivity> controller) {
		// Runs the callbacks of a stopped activity that the user returns to, so the screen reloads
		// its history before the checks.
		controller.pause().stop().restart().start().resume();
		((EditText) controller.get().findViewById(R.id.keyword_entry_edittext)).setText("");
		idle();
	}

	private static String rows(ListView list) {
		// Idles first so pending adapter changes become child views; only visible children are
		// read, so the rows must fit on screen.
		idle();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			sb.append(((SearchHistoryItem) list.getChildAt(i)).getQuery()).append('\n');
		}
		return sb.toString();
	}
}
