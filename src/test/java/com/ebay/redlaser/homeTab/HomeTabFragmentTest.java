/*
 * Drives the home tab from the app's launch against BackendServer and follows each shortcut it
 * offers. The shortcuts are the popular products row and its full list, the recent scans with
 * related products, the deals chosen from scans and loyalty cards, the trending-deals fallback,
 * the in-store module after a check-in and the empty-history shortcuts. Tests seed history
 * straight into DatabaseHelper with viewed() before launching. clickOpens taps a view and checks
 * which screen was started. opens goes on to build that screen with the intent, so the extras it
 * reads are exercised too.
 */
package com.ebay.redlaser.homeTab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ebay.redlaser.AppTestSupport;
import com.ebay.redlaser.R;
import com.ebay.redlaser.ScanActivity;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.data.DealObject;
import com.ebay.redlaser.deals.DealActivity;
import com.ebay.redlaser.deals.LocalStoreDetailsActivity;
import com.ebay.redlaser.deals.LocationObject;
import com.ebay.redlaser.deals.StoreDealsActivity;
import com.ebay.redlaser.home.HomeActivity;
import com.ebay.redlaser.instore.Aisle411MapActivity;
import com.ebay.redlaser.loyaltycards.CardDetailsActivity;
import com.ebay.redlaser.product.ProductDetailsActivity;
import com.ebay.redlaser.recommended.RecommendedActivity;
import com.ebay.redlaser.recommended.RecommendedAdapter;
import com.ebay.redlaser.search.SearchHistoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;

/** The home tab's rows and shortcuts, from the app's start, against the back-end replacement. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabFragmentTest extends AppTestSupport {

	/**
	 * Barcode and title pairs in the order the back end returns them; tests index into this array
	 * and expect the same position on screen.
	 */
	private static final String[][] PRODUCTS = { { "0885909397945", "iPad 64GB 3G + WiFi" }, { "0047875840041", "Call of Duty: Black Ops PS3" },
			{ "9780743273565", "The Great Gatsby" }, { "0070847811268", "Monster Energy Lo-Carb" }, { "0041333102450", "AA Alkaline Batteries, 8 Pack" },
			{ "0842290000618", "High Speed HDMI Cable 6 ft" } };

	/** A viewed product in the history, as a scan leaves it. */
	private static void viewed(String ean, String title) {
		ContentValues cv = new ContentValues();
		cv.put("barcode", ean);
		cv.put("type", 1);
		cv.put("title", title);
		cv.put("imageurl", "http://images.example/products/" + ean + ".png");
		cv.put("action", "viewed");
		DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insertHistory(cv, true, true);
	}

	/**
	 * Maps a shown title back to its barcode; contentEquals lets it take any CharSequence. An
	 * unknown title throws, so the call doubles as an assertion.
	 */
	private static String ean(CharSequence title) {
		for (String[] p : PRODUCTS) {
			if (p[1].contentEquals(title)) {
				return p[0];
			}
		}
		throw new AssertionError(title);
	}

	private static View tab(HomeActivity home) {
		// Looked up again on each call, so it always returns the fragment's current root view.
		return fragment(home, HomeTabFragment.class).getView();
	}

	private static Intent clickOpens(View view, Class<?> cls) {
		// The click may only post its work, so idle() runs it before the started-activity queue is
		// read.
		view.performClick();
		idle();
		// getNextStartedActivity removes the intent from the queue, so each call checks a
		// different start; the cast assumes the view sits in an Activity.
		Intent intent = shadowOf((Activity) view.getContext()).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// A non-null resolve shows that the started class is declared in the manifest.
		assertNotNull(view.getContext().getPackageManager().resolveActivity(intent, 0));
		return intent;
	}

	/** As clickOpens, then starts that screen with the intent. */
	private static <T extends Activity> Intent opens(View view, Class<T> cls) {
		Intent intent = clickOpens(view, cls);
		// setup() runs create, start and resume, so the opened screen actually reads the extras it
		// was handed.
		Robolectric.buildActivity(cls, intent).setup();
		idle();
		return intent;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void popularProductsRowMoreTapAndLongPress() {
		HomeActivity home = launchAccepted();
		final ViewGroup row = (ViewGroup) tab(home).findViewById(R.id.popular_linear_layout);
		// The popular list arrives asynchronously, so the row is empty until the back end answers.
		waitFor(() -> row.getChildCount() > 0);
		// The row shows five of the six products; the full list is behind the "more" button.
		assertEquals(5, row.getChildCount());
		assertEquals(PRODUCTS[1][1], text(row.getChildAt(1), R.id.result_title));
		assertEquals(PRODUCTS[1][0], clickOpens(row.getChildAt(1), ProductDetailsActivity.class).getStringExtra("barcode"));

		Intent more = clickOpens(tab(home).findViewById(R.id.morePopularButton), PopularProductsActivity.class);
		PopularProductsActivity all = Robolectric.buildActivity(PopularProductsActivity.class, more).setup().get();
		final ListView list = (ListView) all.findViewById(R.id.popular_products_list);
		waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
		// Six products plus one footer make seven adapter entries.
		assertEquals(PRODUCTS.length + 1, list.getAdapter().getCount()); // and the footer
		// The list the home tab fetched less than 12 hours ago comes from its cache.
		assertEquals(1, BackendServer.getRequests().stream().filter(u -> u.contains("/popprod?")).count());
		// Position 5 is the sixth product, the last one before the footer.
		list.performItemClick(null, 5, 0);
		assertEquals(PRODUCTS[5][0], shadowOf(all).getNextStartedActivity().getStringExtra("barcode"));

		longPressPick(list, 2, 0); // details
		assertEquals(PRODUCTS[2][0], shadowOf(all).getNextStartedActivity().getStringExtra("barcode"));
		longPressPick(list, 2, 1); // share
		Intent share = shadowOf(all).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("Product.aspx?b=" + PRODUCTS[2][0]));

		// the footer row below the products has no menu
		AlertDialog shareMenu = ShadowAlertDialog.getLatestAlertDialog();
		// Scrolls to the footer so it is laid out as the last child before it is looked up.
		list.setSelection(PRODUCTS.length);
		idle();
		View footer = list.getChildAt(list.getChildCount() - 1);
		assertEquals(PRODUCTS.length, list.getPositionForView(footer));
		list.showContextMenuForChild(footer);
		idle();
		assertSame(shareMenu, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void recentScansWithRelatedProductsAndMore() {
		// All six products become viewed history, more than the five rows the home tab shows.
		for (String[] p : PRODUCTS) {
			viewed(p[0], p[1]);
		}
		HomeActivity home = launchAccepted();
		final ViewGroup rows = (ViewGroup) tab(home).findViewById(R.id.recommended_layout);
		waitFor(() -> rows.getChildCount() > 0);
		assertEquals(5, rows.getChildCount());
		View row = rows.getChildAt(0);
		// The row's text1 shows a related product, and tapping view1 must open that related
		// product's details.
		String related = text(row, R.id.text1);
		assertEquals(ean(related), clickOpens(row.findViewById(R.id.view1), ProductDetailsActivity.class).getStringExtra("barcode"));

		Intent more = clickOpens(tab(home).findViewById(R.id.more_recommended_view), RecommendedActivity.class);
		RecommendedActivity all = Robolectric.buildActivity(RecommendedActivity.class, more).setup().get();
		final ListView list = (ListView) all.findViewById(R.id.list);
		// Waits until all six history items are in the adapter, with footers left out of the
		// count.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() == PRODUCTS.length);
		View item = list.getAdapter().getView(5, null, list);
		ean(text(item, R.id.history_title)); // the sixth row comes from the second call
		related = text(item, R.id.text1);
		item.findViewById(R.id.view1).performClick();
		assertEquals(ean(related), shadowOf(all).getNextStartedActivity().getStringExtra("barcode"));

		// A row recycled for a product with fewer related products keeps none of the old ones.
		RecommendedAdapter adapter = (RecommendedAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// Index of the item with the most related products and index of the one with the fewest;
		// on ties the earlier index is kept. Example: sizes 3, 1, 2 give most 0 and fewest 1.
		int most = 0;
		int fewest = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			int n = adapter.getItem(i).getRelatedProducts().size();
			most = n > adapter.getItem(most).getRelatedProducts().size() ? i : most;
			fewest = n < adapter.getItem(fewest).getRelatedProducts().size() ? i : fewest;
		}
		// Passing the most-filled row as convertView imitates a ListView recycling it for the item
		// with the fewest.
		View reused = adapter.getView(fewest, adapter.getView(most, null, list), list);
		// text2 was filled for the item with the most related products and must now be hidden.
		assertEquals(View.INVISIBLE, reused.findViewById(R.id.text2).getVisibility());
	}

	/** Recent scans and loyalty cards added within the last day pick the deals; "see all" hands them on. */
	@Test
	public void dealsForYouFromRecentScansAndCards() {
		viewed(PRODUCTS[0][0], PRODUCTS[0][1]);
		// A card for merchant 1003 added within the last day, so its merchant's deals count as
		// recommended.
		loyaltyCard("Page Turner Books", "1003", "4000123", 32);
		HomeActivity home = launchAccepted();
		final View tab = tab(home);
		final ViewGroup deals = (ViewGroup) tab.findViewById(R.id.rec_deals_list);
		waitFor(() -> deals.getChildCount() > 0);
		assertEquals(home.getString(R.string.deals_just_for_you), text(tab, R.id.rec_deals_title));
		assertEquals(4, deals.getChildCount()); // d102, d103, d501 for the iPad, d301 of merchant 1003
		Intent all = opens(tab.findViewById(R.id.more_rec_deals), StoreDealsActivity.class);
		assertEquals("recommended", all.getStringExtra("dealType"));
		// Each barcode travels with its history action, joined by a colon.
		assertEquals(PRODUCTS[0][0] + ":viewed", all.getStringExtra("barcodes"));
		assertEquals("1003", all.getStringExtra("merchIds"));
		// The first deal child opens DealActivity with the whole parcelled deal, and its id is
		// checked.
		DealObject deal = opens(deals.getChildAt(0), DealActivity.class).getParcelableExtra("deal_info");
		assertEquals("d102", deal.getId());
	}

	@Test
	public void topDealsWhenNoRecommendedDealsComeBack() {
		// A barcode the back end has no deals for, so no recommended deals come back.
		viewed("0012345678905", "Unknown");
		HomeActivity home = launchAccepted();
		final View tab = tab(home);
		final ViewGroup deals = (ViewGroup) tab.findViewById(R.id.rec_deals_list);
		waitFor(() -> deals.getChildCount() > 0);
		// With nothing recommended, the section switches its title to trending deals and shows six
		// of them.
		assertEquals(home.getString(R.string.trending_deals), text(tab, R.id.rec_deals_title));
		assertEquals(6, deals.getChildCount());
		assertEquals("topDeal", opens(tab.findViewById(R.id.more_rec_deals), StoreDealsActivity.class).getStringExtra("dealType"));
		DealObject deal = opens(deals.getChildAt(0), DealActivity.class).getParcelableExtra("deal_info");
		assertEquals("d101", deal.getId());
	}

	@Test
	public void inStoreModuleAfterCheckin() {
		setLocation();
		// The returned row id is what the loyalty shortcut must hand on at the end.
		long cardId = loyaltyCard("Bay Electronics", "1001", "4000123", 32);

		HomeActivity home = launchAccepted();
		final View tab = tab(home);
		// The module is filled only after the check-in, so this waits for the store view and a
		// visible coupons shortcut.
		waitFor(() -> tab.findViewById(R.id.store_name) != null && tab.findViewById(R.id.coupons_shortcut).getVisibility() == View.VISIBLE);
		assertEquals("Bay Electronics", text(tab, R.id.store_name));
		assertEquals("Downtown", text(tab, R.id.location_name));
		LocationObject store = opens(tab.findViewById(R.id.title_view), LocalStoreDetailsActivity.class).getParcelableExtra("localstore");
		assertEquals("1001", store.getMerchantId());
		LocationObject mapped = opens(tab.findViewById(R.id.map_shortcut), Aisle411MapActivity.class)
				.getParcelableExtra("com.ebay.redlaser.intent.LOCATION_OBJECT");
		assertEquals("1", mapped.getLocationId());
		assertEquals("instore-coupons", opens(tab.findViewById(R.id.coupons_shortcut), StoreDealsActivity.class).getStringExtra("setName"));
		// The -1 default makes a missing rowId extra fail the comparison.
		assertEquals(cardId, opens(tab.findViewById(R.id.loyalty_shortcut), CardDetailsActivity.class).getLongExtra("rowId", -1));
	}

	@Test
	public void emptyHistoryOffersScanAndSearch() {
		HomeActivity home = launchAccepted();
		View tab = tab(home);
		assertEquals(View.VISIBLE, tab.findViewById(R.id.empty_history_view).getVisibility());
		// The 0 default makes a missing scanRequestCode extra fail the comparison.
		assertEquals(1, clickOpens(tab.findViewById(R.id.empty_scan_view), ScanActivity.class).getIntExtra("scanRequestCode", 0));
		clickOpens(tab.findViewById(R.id.empty_search_view), SearchHistoryActivity.class);
	}
}
