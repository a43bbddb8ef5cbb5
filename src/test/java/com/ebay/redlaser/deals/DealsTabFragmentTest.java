/*
 * Checks the Deals tab of the home screen. It covers the deals-by-brand, nearby-store and
 * saved-deal sections, the "more" links and the rows they open, and what the tab does with no
 * store nearby or after a move. The location is set through setLocation before launch or refresh.
 * waitFor polls until the back end's answers have filled the lists. Runs under the en-rUS
 * qualifier.
 */
package com.ebay.redlaser.deals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ebay.redlaser.R;
import com.ebay.redlaser.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class DealsTabFragmentTest extends DealsTestSupport {

	@Test
	public void dealsTabShowsBrandsStoresAndSavedDealsAndOpensEach() {
		setLocation();
		// One saved deal expires in 10 days and the other expired a day ago; only the first may be
		// shown.
		saveDeal("Saved coupon", "Page Turner Books", "coupon", "online-deals", "http://www.pageturner.example/deals/classics", 10);
		saveDeal("Old coupon", "Page Turner Books", "coupon", "online-deals", "http://www.pageturner.example/x", -1);
		HomeActivity home = launchAccepted();
		View tab = fragment(home, DealsTabFragment.class).getView();
		final LinearLayout brands = (LinearLayout) tab.findViewById(R.id.online_deals_list);
		final LinearLayout stores = (LinearLayout) tab.findViewById(R.id.local_deals_list);
		LinearLayout saved = (LinearLayout) tab.findViewById(R.id.saved_deals_layout);
		// Two brands and five stores come back for the location setLocation() sets.
		waitFor(() -> brands.getChildCount() == 2 && stores.getChildCount() == 5);
		assertEquals(1, saved.getChildCount());
		String text = screenText(home);
		assertTrue(text, text.contains("Saved coupon") && !text.contains("Old coupon"));

		tab.findViewById(R.id.more_deals_by_brand).performClick();
		// Each "more" link opens the deals screen with which_deals naming its section: online,
		// local or saved.
		assertEquals("online", started(home).getStringExtra("which_deals"));
		tab.findViewById(R.id.more_local_deals).performClick();
		assertEquals("local", started(home).getStringExtra("which_deals"));
		tab.findViewById(R.id.more_saved_deals).performClick();
		assertEquals("saved", started(home).getStringExtra("which_deals"));

		// The first brand row opens an online deal list for merchant 1001.
		brands.getChildAt(0).performClick();
		Intent brand = started(home);
		assertEquals(StoreDealsActivity.class.getName(), brand.getComponent().getClassName());
		assertEquals("1001", brand.getStringExtra("merchId"));
		assertEquals("onlineDeal", brand.getStringExtra("dealType"));

		stores.getChildAt(0).performClick();
		Intent store = started(home);
		assertEquals(LocalStoreDetailsActivity.class.getName(), store.getComponent().getClassName());
		// The store row passes the whole LocationObject as the "localstore" extra.
		LocationObject first = store.getParcelableExtra("localstore");
		assertEquals("1001", first.getMerchantId());

		saved.getChildAt(0).performClick();
		assertEquals(DealActivity.class.getName(), started(home).getComponent().getClassName());
	}

	@Test
	public void withNoStoreNearbyTheTabSaysSoInsteadOfLoading() {
		// A location for which the back end lists no store.
		setLocation(40.71, -74.0);
		HomeActivity home = launchAccepted();
		final View tab = fragment(home, DealsTabFragment.class).getView();
		// The brands still load, so waiting for them shows that the tab has had its answers before
		// the error is checked.
		waitFor(() -> ((LinearLayout) tab.findViewById(R.id.online_deals_list)).getChildCount() == 2);
		waitFor(() -> tab.findViewById(R.id.local_error_message).getVisibility() == View.VISIBLE);
		assertEquals("No stores with deals were found near you.", ((TextView) tab.findViewById(R.id.local_error_message)).getText().toString());
		// The loading text must be gone once the error message shows.
		assertFalse(screenText(tab.findViewById(R.id.local_deals_view)).contains("Loading"));
	}

	@Test
	public void refreshAfterAMoveShowsTheStoresNearTheNewPlace() {
		setLocation();
		HomeActivity home = launchAccepted();
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(2);
		final LinearLayout stores = (LinearLayout) fragment(home, DealsTabFragment.class).getView().findViewById(R.id.local_deals_list);
		waitFor(() -> stores.getChildCount() == 5);

		// After a new location and a refresh, the list is rebuilt with a single store, location 2.
		setLocation(37.78, -122.42);
		clickMenuItem(home, R.id.menu_refresh);
		waitFor(() -> stores.getChildCount() == 1);
		stores.getChildAt(0).performClick();
		assertEquals("2", ((LocationObject) started(home).getParcelableExtra("localstore")).getLocationId());
	}
}
