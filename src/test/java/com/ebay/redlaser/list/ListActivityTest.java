/*
 * Tests a single list's screen, opened through the lists screen from the History tab.
 * ListsTestSupport puts scans into history and lists into the database first. The tests check that
 * rows group under date headers and that tapping or long-pressing an item opens, shares or removes
 * it. They also cover adding picked history items to the list, sharing the whole list, and the
 * list still showing after leaving delete mode and going through pause and resume.
 */
package com.ebay.redlaser.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.ebay.redlaser.R;
import com.ebay.redlaser.history.HistoryFragment;
import com.ebay.redlaser.product.ProductDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ListActivityTest extends ListsTestSupport {

	static final String IPAD = "iPad 64GB 3G + WiFi";
	static final String COD = "Call of Duty: Black Ops PS3";

	/**
	 * The list view inside the activity's ListFragment, where the items are shown.
	 */
	static ListView items(ListActivity list) {
		return (ListView) fragment(list, ListFragment.class).getView().findViewById(R.id.list);
	}

	@Test
	public void openListShowsItsItemsUnderDateHeadersAndOpensSharesDeletesThem() {
		long ipad = scan("0885909397945", IPAD, 1);
		makeList("Groceries", 8, ipad, scan("0047875840041", COD, 2));
		// Moves the iPad two days back in the list, so it falls under the header of two days ago.
		daysAgo(ipad, 2);
		ListActivity list = openList(start(), "Groceries");
		ListView items = items(list);
		// Newest items come first, each under the header of the day it was added.
		assertEquals(header(0) + "\n" + COD + "\n" + header(2) + "\n" + IPAD + "\n", rows(items));

		click(items, COD);
		Intent details = started(list);
		assertEquals(ProductDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("0047875840041", details.getStringExtra("barcode"));

		assertEquals("Open\nShare\nDelete from List\n", longPress(items, IPAD));
		choose("Open");
		assertEquals("0885909397945", started(list).getStringExtra("barcode"));
		longPress(items, IPAD);
		choose("Share");
		assertEquals("Check out " + IPAD, share(list).getStringExtra(Intent.EXTRA_SUBJECT));
		longPress(items, IPAD);
		choose("Delete from List");
		assertEquals(header(0) + "\n" + COD + "\n", rows(items));
		// Deleting from a list removes only its mapping; both items stay in History.
		assertEquals(COD, titlesIn("Groceries"));
		assertEquals(COD + "," + IPAD, titlesIn("History"));
	}

	@Test
	public void historyPickerAddsTheSelectedItemsToTheList() {
		// A scan of a URL with type 16; the picker below leaves it out, as it does the iPad
		// already in the list.
		scan("http://www.qr.example/hello", "http://www.qr.example/hello", 16);
		scan("0047875840041", COD, 2);
		makeList("Groceries", 8, scan("0885909397945", IPAD, 1));
		ListActivity list = openList(start(), "Groceries");
		clickMenuItem(list, R.id.menu_addtolist);
		assertEquals("From Scanned History\nScan an Item\nManual Search\n", items(ShadowAlertDialog.getLatestAlertDialog()));
		choose("From Scanned History");
		ListView picker = (ListView) fragment(list, HistoryFragment.class).getView().findViewById(R.id.list);
		// Only COD is offered, under today's header.
		assertEquals(header(0) + "\n" + COD + "\n", rows(picker));
		click(picker, COD);
		tap(list, "Add to List");
		assertEquals(COD + "," + IPAD, titlesIn("Groceries"));
		String rows = rows(items(list));
		assertTrue(rows, rows.contains(COD) && rows.contains(IPAD));
	}

	@Test
	public void shareSendsTheWholeList() {
		makeList("Groceries", 8, scan("0885909397945", IPAD, 1), scan("0047875840041", COD, 2));
		ListActivity list = openList(start(), "Groceries");
		shadowOf(list).clickMenuItem(R.id.menu_share);
		Intent share = share(list);
		assertEquals("My Price Scanner list: Groceries", share.getStringExtra(Intent.EXTRA_SUBJECT));
		// The shared text carries a link to the list on the lists site.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.product-lists.example/lists/List.aspx?id="));
	}

	@Test
	public void listSurvivesPauseAndResumeAfterTheDeleteModeIsLeft() {
		makeList("Groceries", 8, scan("0885909397945", IPAD, 1));
		ListsActivity lists = openLists(start());
		click((ListView) lists.findViewById(R.id.list), "Groceries");
		ActivityController<ListActivity> controller = follow(lists, ListActivity.class);
		ListActivity list = controller.get();
		clickMenuItem(list, R.id.menu_delete);
		assertTrue(screenText(list).contains("Delete Items"));
		// Leaving delete mode through the close button, not through a menu, is the case that must
		// not break pause and resume.
		firstView(list.getWindow().getDecorView(), true, v -> "Done".equals(v.getContentDescription())).performClick(); // the mode's close button
		idle();
		controller.pause().resume();
		idle();
		assertEquals(header(0) + "\n" + IPAD + "\n", rows(items(list)));
	}
}
