/*
 * Tests the lists overview and the dialogs that create, edit and delete lists. The lists screen is
 * reached from the History tab's menu, and with en-GB settings the same list appears as a tab.
 * Creating a list checks the title first, refusing a blank one or one already taken, then takes an
 * icon and opens the new list. Items picked in history can go to a new list or to an existing one.
 * Helpers come from ListsTestSupport and read rows, menus and dialogs by their text.
 */
package com.ebay.redlaser.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.ebay.redlaser.R;
import com.ebay.redlaser.history.HistoryFragment;
import com.ebay.redlaser.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ListsActivityTest extends ListsTestSupport {

	static final String IPAD = "iPad 64GB 3G + WiFi";
	static final String COD = "Call of Duty: Black Ops PS3";

	/**
	 * Reads the resource id that the row icon's drawable was created from, so icons can be
	 * compared by drawable id.
	 */
	static int icon(View row) {
		ImageView icon = (ImageView) row.findViewById(R.id.listIconImageView);
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	/** The items of every list but History, each with its count and its icon. */
	static void assertListsShown(ListView list) {
		String rows = rows(list);
		assertFalse(rows, rows.contains("History"));
		assertTrue(rows, rows.contains("Groceries 2 items") && rows.contains("Books No items"));
		// With these lists, type 8 shows list_cat9 and type 2 shows list_cat3.
		assertEquals(R.drawable.list_cat9, icon(row(list, "Groceries")));
		assertEquals(R.drawable.list_cat3, icon(row(list, "Books")));
	}

	@Test
	public void listsScreenShowsEveryListButHistoryWithCountAndIcon() {
		makeList("Groceries", 8, scan("0885909397945", IPAD, 1), scan("0047875840041", COD, 2));
		makeList("Books", 2);
		ListsActivity lists = openLists(start());
		assertListsShown((ListView) lists.findViewById(R.id.list));
	}

	@Test
	@Config(qualifiers = "en-rGB")
	public void outsideTheUsTheListsAreATab() {
		makeList("Groceries", 8, scan("0885909397945", IPAD, 1), scan("0047875840041", COD, 2));
		makeList("Books", 2);
		HomeActivity home = start();
		tap(home, "LISTS");
		assertListsShown((ListView) fragment(home, ListsFragment.class).getView().findViewById(R.id.list));
	}

	@Test
	public void createRefusesAnEmptyOrTakenTitleThenOpensTheNewList() {
		makeList("Books", 2);
		ListsActivity lists = openLists(start());
		tap(lists, "CREATE LIST");
		// A blank title is refused; pressing OK closes the error before the next try.
		enterTitle(" ");
		assertTrue(dialogText(), dialogText().contains("Please enter a name for your list."));
		press(android.content.DialogInterface.BUTTON_POSITIVE);
		// A title that is already taken is refused, with the clashing name quoted in the message.
		enterTitle("Books");
		assertTrue(dialogText(), dialogText().contains("You already have a list named \"Books\"."));
		press(android.content.DialogInterface.BUTTON_POSITIVE);
		enterTitle("Party");
		pickIcon("Fun");
		Intent open = started(lists);
		assertEquals(ListActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("Party", open.getStringExtra(ListActivity.INTENT_EXTRA_LISTNAME));
		ListView list = (ListView) lists.findViewById(R.id.list);
		// The "Fun" icon is stored as list_cat4.
		assertEquals(R.drawable.list_cat4, icon(row(list, "Party")));
	}

	@Test
	public void editChangesTitleAndIconAndDeleteRemovesTheList() {
		makeList("Books", 2, scan("0885909397945", IPAD, 1));
		ListsActivity lists = openLists(start());
		ListView list = (ListView) lists.findViewById(R.id.list);
		assertEquals("Edit\nDelete\n", longPress(list, "Books"));
		choose("Edit");
		assertTrue(dialogText(), dialogText().contains("Edit List"));
		enterTitle("Novels");
		pickIcon("Films");
		assertEquals(R.drawable.list_cat6, icon(row(list, "Novels")));
		// Renaming keeps the list's items.
		assertEquals(IPAD, titlesIn("Novels"));

		longPress(list, "Novels");
		choose("Delete");
		assertFalse(rows(list).contains("Novels"));
		// With its only list deleted, the screen shows its empty layout.
		assertTrue(lists.findViewById(R.id.empty_layout).isShown());
		// Deleting a list leaves its items in History.
		assertEquals(IPAD, titlesIn("History"));
	}

	@Test
	public void createAfterAnEditClosedWithBackMakesANewList() {
		makeList("Books", 2);
		ListsActivity lists = openLists(start());
		ListView list = (ListView) lists.findViewById(R.id.list);
		longPress(list, "Books");
		choose("Edit");
		// Closing the edit dialog with Back must not leave the next create in edit mode; the
		// checks below show Books is kept and Party is added.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		idle();
		tap(lists, "CREATE LIST");
		enterTitle("Party");
		pickIcon("Fun");
		String rows = rows(list);
		assertTrue(rows, rows.contains("Books") && rows.contains("Party"));
		assertEquals("Party", started(lists).getStringExtra(ListActivity.INTENT_EXTRA_LISTNAME));
	}

	@Test
	public void selectedItemsGoToANewOrAnExistingList() {
		scan("0885909397945", IPAD, 1);
		scan("0047875840041", COD, 2);
		makeList("Books", 2);
		HomeActivity home = start();
		tap(home, "HISTORY");
		ListView history = (ListView) fragment(home, HistoryFragment.class).getView().findViewById(R.id.list);

		longPress(history, IPAD);
		choose("Add to List");
		assertEquals("Add to New List\nAdd to Existing List\n", items(ShadowAlertDialog.getLatestAlertDialog()));
		// The second dialog lists the existing lists, and choosing Books opens that list.
		choose("Add to Existing List");
		choose("Books");
		assertEquals("Books", started(home).getStringExtra(ListActivity.INTENT_EXTRA_LISTNAME));
		assertEquals(IPAD, titlesIn("Books"));

		// This menu item turns on selection in History; the tapped row is then added through the
		// "Add to List" action.
		clickMenuItem(home, R.id.menu_addtolist);
		click(history, COD);
		tap(home, "Add to List");
		choose("Add to New List");
		enterTitle("Gifts");
		pickIcon("Gifts");
		assertEquals("Gifts", started(home).getStringExtra(ListActivity.INTENT_EXTRA_LISTNAME));
		assertEquals(COD, titlesIn("Gifts"));
		assertTrue(screenText(home).contains("HISTORY")); // the selection mode is over
	}
}
