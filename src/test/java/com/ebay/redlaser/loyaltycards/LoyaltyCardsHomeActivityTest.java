/*
 * Covers the loyalty cards list screen: opening it from the History tab's menu, adding cards for a
 * listed merchant or one the user names, editing and deleting through the long-press menu,
 * merchant logos and deal counts from the back end, and importing a card from a shared link.
 * Results are checked on screen and also in the loyalty_cards table through cardsOf. After changes
 * made in other activities, the tests pause and resume the cards screen before they read its rows.
 */
package com.ebay.redlaser.loyaltycards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.ebay.redlaser.R;
import com.ebay.redlaser.home.HomeActivity;
import com.ebay.redlaser.list.ListsTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoyaltyCardsHomeActivityTest extends ListsTestSupport {

	/** The cards screen from the History tab's menu, once the merchant data has come. */
	static ActivityController<LoyaltyCardsHomeActivity> openCards(HomeActivity home) {
		// The loyalty cards menu item is reached from the History tab, so that tab is tapped
		// first.
		tap(home, "HISTORY");
		shadowOf(home).clickMenuItem(R.id.menu_loyalty_cards);
		final ActivityController<LoyaltyCardsHomeActivity> cards = follow(home, LoyaltyCardsHomeActivity.class);
		// The preference holds the time of the last merchant info call, so a non-zero value means
		// the request was made; the idle that follows lets queued main-thread work run.
		waitFor(() -> cards.get().getSharedPreferences("redlaser_prefs", 0).getLong("pref_loyalty_merchantinfo_lastcalled", 0) > 0);
		idle();
		return cards;
	}

	static ListView list(LoyaltyCardsHomeActivity cards) {
		return (ListView) cards.findViewById(R.id.list_view);
	}

	/** number|merchant_id|barcode_type of the merchant's cards. */
	static String cardsOf(String merchant) {
		// The merchant name is bound as a query parameter, so names with spaces or quotes need no
		// escaping.
		Cursor c = db().getReadableDatabase().rawQuery("SELECT card_number, merchant_id, barcode_type FROM loyalty_cards WHERE merchant = ?",
				new String[] { merchant });
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			// merchant_id is read as text and barcode_type as an int, and every row ends in a
			// newline: two cards give two lines, no card gives an empty string.
			sb.append(c.getString(0)).append('|').append(c.getString(1)).append('|').append(c.getInt(2)).append('\n');
		}
		c.close();
		return sb.toString();
	}

	/** Fills in the add (or edit) screen and saves. */
	static void save(AddCardActivity add, String number, int typeIndex) {
		((EditText) add.findViewById(R.id.card_number_edit)).setText(number);
		((Spinner) add.findViewById(R.id.barcode_type_spinner)).setSelection(typeIndex);
		// The type argument is a spinner position, not the stored value: in these tests position 1
		// is stored as 1, position 3 as 64 and position 4 as 256.
		add.findViewById(R.id.button_save).performClick();
		idle();
	}

	@Test
	public void addCardForAListedOrANewMerchant() {
		ActivityController<LoyaltyCardsHomeActivity> cards = openCards(start());
		tap(cards.get(), "Add a New Card");
		LoyaltyCardsMerchantActivity picker = follow(cards.get(), LoyaltyCardsMerchantActivity.class).get();
		ListView merchants = (ListView) picker.findViewById(R.id.list);
		// The picker lists merchants alphabetically, with a one-letter header row before each
		// initial.
		assertEquals("B\nBay Electronics\nF\nFresh Market\nL\nLevel Up Games\n", rows(merchants));
		click(merchants, "Fresh Market");
		AddCardActivity add = follow(picker, AddCardActivity.class).get();
		save(add, "600123456789", 1); // EAN-13
		// Saving a new card returns to the cards screen by starting it.
		assertEquals(LoyaltyCardsHomeActivity.class.getName(), started(add).getComponent().getClassName());
		// The cards screen was in the background, so it is paused and resumed before its rows are
		// read.
		cards.pause().resume();
		assertTrue(rows(list(cards.get())).contains("Fresh Market"));
		// The picked merchant keeps its id 1002, and spinner position 1 is stored as type 1.
		assertEquals("600123456789|1002|1\n", cardsOf("Fresh Market"));

		tap(cards.get(), "ADD A NEW CARD");
		picker = follow(cards.get(), LoyaltyCardsMerchantActivity.class).get();
		// A merchant missing from the picker is added through the picker's menu and named on its
		// own screen before the card form opens.
		shadowOf(picker).clickMenuItem(R.id.menu_add_new_merchant);
		NewMerchantActivity named = follow(picker, NewMerchantActivity.class).get();
		((EditText) named.findViewById(R.id.edittext_merchant_name)).setText("Corner Pharmacy");
		named.findViewById(R.id.button_next).performClick();
		add = follow(named, AddCardActivity.class).get();
		save(add, "CP-7781", 3); // Code 39
		cards.pause().resume();
		// Only the merchant known to the back end shows a deal count; the one the user named shows
		// none.
		assertEquals("Corner Pharmacy\nFresh Market 2 deals\n", rows(list(cards.get())));
		// A merchant named by the user is stored with merchant id -1, and spinner position 3 is
		// stored as type 64.
		assertEquals("CP-7781|-1|64\n", cardsOf("Corner Pharmacy"));
	}

	@Test
	public void merchantDataFromTheBackEndGivesLogoAndDealCount() {
		loyaltyCard("Bay Electronics", "1001", "4006381333931", 1);
		final LoyaltyCardsHomeActivity cards = openCards(start()).get();
		// the preference is stamped before the answer reaches the screen, which then lists it again
		waitFor(() -> rows(list(cards)).contains(" deals"));
		// One stored card gives one row, showing the merchant's name and the deal count from the
		// merchant data, six here.
		assertEquals("Bay Electronics 6 deals\n", rows(list(cards)));
		final ImageView logo = (ImageView) list(cards).getChildAt(0).findViewById(R.id.merchant_image);
		// The logo arrives later than the row, so the test polls until the ImageView holds a
		// BitmapDrawable.
		waitFor(() -> logo.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void longPressEditsAndDeletesACard() {
		loyaltyCard("Fresh Market", "1002", "1111", 32);
		ActivityController<LoyaltyCardsHomeActivity> cards = openCards(start());
		ListView list = list(cards.get());
		// The long-press menu offers its three actions one per line, in menu order.
		assertEquals("Share\nEdit\nDelete\n", longPress(list, "Fresh Market"));
		choose("Edit");
		EditCardActivity edit = follow(cards.get(), EditCardActivity.class).get();
		assertEquals("1111", ((EditText) edit.findViewById(R.id.card_number_edit)).getText().toString());
		// Position 4 is stored as type 256, the value that the details test scans back as ITF.
		save(edit, "2222", 4); // ITF
		// The edit screen finishes itself after saving, whereas the add screen starts the cards
		// screen.
		assertTrue(edit.isFinishing());
		cards.pause().resume();
		// Editing updates the same row: number and type change, and the merchant id stays.
		assertEquals("2222|1002|256\n", cardsOf("Fresh Market"));

		longPress(list, "Fresh Market");
		choose("Delete");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", cardsOf("Fresh Market"));
		// With the last card gone, the empty view is shown.
		assertTrue(cards.get().findViewById(R.id.empty_view).isShown());
	}

	@Test
	public void sharedLinkImportsTheCard() {
		loyaltyCard("Fresh Market", "1002", "600123456789", 1);
		ActivityController<LoyaltyCardsHomeActivity> cards = openCards(start());
		longPress(list(cards.get()), "Fresh Market");
		choose("Share");
		// The share is wrapped in a chooser, and the send intent is its EXTRA_INTENT.
		Intent chooser = started(cards.get());
		Intent share = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("My Fresh Market loyalty card", share.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		// The link is everything from the first http prefix to the end, so any text before it is
		// dropped.
		String link = text.substring(text.indexOf("http://"));
		assertEquals("http://share.example/loyalty/?m=Fresh+Market&b=600123456789&t=1", link);

		// The card is deleted first, so only the import below can put it back.
		db().deleteLoyaltyCard("600123456789", "Fresh Market");
		// With ACTION_VIEW and the browsable category, the link resolves through the app's intent
		// filters to the cards screen, the way a browser would open it.
		Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		assertEquals(LoyaltyCardsHomeActivity.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(open, 0).activityInfo.name);
		// Resolving does not start anything, so the class is set explicitly and the screen is
		// built with the same data.
		open.setClass(RuntimeEnvironment.getApplication(), LoyaltyCardsHomeActivity.class);
		LoyaltyCardsHomeActivity imported = Robolectric.buildActivity(LoyaltyCardsHomeActivity.class, open).setup().get();
		idle();
		// The import restores merchant id 1002 even though the link carries only the name, number
		// and type.
		assertEquals("600123456789|1002|1\n", cardsOf("Fresh Market"));
		assertTrue(rows(list(imported)).contains("Fresh Market"));
		assertFalse(imported.findViewById(R.id.empty_view).isShown());
	}

	@Test
	public void aSharedLinkWithoutValuesOpensTheScreenAndImportsNothing() {
		// A link with the expected path but no query values.
		Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("http://share.example/loyalty/")).addCategory(Intent.CATEGORY_BROWSABLE);
		open.setClass(RuntimeEnvironment.getApplication(), LoyaltyCardsHomeActivity.class);
		LoyaltyCardsHomeActivity cards = Robolectric.buildActivity(LoyaltyCardsHomeActivity.class, open).setup().get();
		idle();
		// Nothing is inserted, yet the screen still opens and shows its empty view.
		assertEquals(0, DatabaseUtils.queryNumEntries(db().getReadableDatabase(), "loyalty_cards"));
		assertTrue(cards.findViewById(R.id.empty_view).isShown());
	}
}
