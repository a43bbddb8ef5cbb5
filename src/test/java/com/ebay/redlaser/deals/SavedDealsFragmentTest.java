/*
 * Saves two current deals and one expired deal, opens the saved page, and checks that they are
 * grouped under current and expired headings. An expired row starts nothing, while a current row
 * starts the deal screen with the saved-deals partner reference. Deletion is tested two ways. The
 * long-press menu removes a single row, and the delete mode removes all checked rows at once,
 * after which the empty-text view shows.
 */
package com.ebay.redlaser.deals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.ebay.redlaser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SavedDealsFragmentTest extends DealsTestSupport {

	@Test
	public void savedDealsShowCurrentAndExpiredOpenOnlyCurrentAndDelete() {
		setLocation();
		// The last argument is positive for the two current deals and negative for the one the
		// screen lists as expired.
		saveDeal("Current one", "Page Turner Books", "coupon", "online-deals", "http://www.pageturner.example/1", 3);
		saveDeal("Current two", "Fresh Market", "coupon", "instore-coupons", "http://www.freshmarket.example/2", 5);
		saveDeal("Expired one", "Level Up Games", "coupon", "instore-coupons", "http://www.levelupgames.example/3", -2);
		// The Deals tab's "more" link of the saved deals
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DealsActivity.class).putExtra("which_deals", "saved");
		DealsActivity deals = start(DealsActivity.class, intent);
		// The saved extra selects pager page 2.
		assertEquals(2, ((ViewPager) deals.findViewById(R.id.pager)).getCurrentItem());
		View page = fragment(deals, SavedDealsFragment.class).getView();
		ListView list = (ListView) page.findViewById(R.id.list);
		frame();
		String text = screenText(page);
		assertTrue(text, text.matches("(?s).*Current Deals.*Current one.*Current two.*Expired Deals.*Expired one.*"));

		tapRow(list, "Expired one");
		assertNull(started(deals));
		tapRow(list, "Current one");
		Intent open = started(deals);
		assertEquals(DealActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("ANDR_SD", open.getStringExtra("partnerRef"));

		// One by its long-press menu
		View row = withText(list, "Current two");
		// The found text view is nested inside the row. Climbing to the list's direct child gets
		// the row view that takes the long press.
		while (row.getParent() != list) {
			row = (View) row.getParent();
		}
		row.performLongClick();
		// idle lets the long press show its menu dialog before it is read.
		idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		tapRow(menu.getListView(), "Delete");
		frame();
		text = screenText(page);
		assertTrue(text, !text.contains("Current two") && text.contains("Current one"));

		// The rest through the delete mode
		clickMenuItem(deals, R.id.menu_delete);
		// In delete mode a row tap checks the row instead of opening it, so both remaining deals
		// are picked.
		tapRow(list, "Current one");
		tapRow(list, "Expired one");
		tapText(deals.getWindow().getDecorView(), "Delete Items");
		frame();
		// With every deal gone, the empty message is shown.
		assertEquals(View.VISIBLE, page.findViewById(R.id.empty_saved_deals_text).getVisibility());
	}
}
