/*
 * Checks the store deals list opened three ways: a brand's online deals, one store's deal set, and
 * recommended deals from scanned barcodes. The open helper starts the activity, waits until the
 * adapter holds the given rows plus one more, and then draws a frame. The local sale test also
 * uses it to get a ready list. Each case checks the rows, and two cases also check that a tap
 * starts the deal screen with the partner reference for that deal type.
 */
package com.ebay.redlaser.deals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.ebay.redlaser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class StoreDealsActivityTest extends DealsTestSupport {

	/** Starts the list as the screen named in the comment starts it, and waits for its first rows. */
	static StoreDealsActivity open(Intent intent, int rows) {
		StoreDealsActivity activity = start(StoreDealsActivity.class, intent);
		final ListView list = (ListView) activity.findViewById(R.id.list);
		// The adapter counts one row beyond the deals, so 10 deals give a count of 11.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows + 1);
		frame();
		return activity;
	}

	@Test
	public void brandDealsComeTenAPageAndOpenTheDealScreen() {
		// As the featured brands list opens a brand
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreDealsActivity.class)
				.putExtra("merchId", "1005").putExtra("merchName", "ShopDirect").putExtra("dealType", "onlineDeal");
		StoreDealsActivity deals = open(intent, 10);
		final ListView list = (ListView) deals.findViewById(R.id.list);
		assertEquals("ShopDirect", deals.getSupportActionBar().getTitle());

		// Scrolling to the end of the first page fetches the second and last one
		list.setSelection(list.getCount() - 1);
		frame();
		// The second page brings two more deals, 12 in all, plus the extra row.
		waitFor(() -> list.getAdapter().getCount() == 12 + 1);
		// Scrolling to the end again must not change the count, so no third page is added.
		list.setSelection(list.getCount() - 1);
		frame();
		idle();
		assertEquals(12 + 1, list.getAdapter().getCount());
		// Each merchantdeals URL is cut down to pagenum/pagesize and the results are joined with
		// trailing spaces. Two pages of 10 therefore give "1/10 2/10 ".
		String pages = BackendServer.getRequests().stream().filter(u -> u.contains("/merchantdeals?"))
				.map(u -> u.replaceAll(".*&pagenum=(\\d+)&pagesize=(\\d+).*", "$1/$2")).reduce("", (a, b) -> a + b + " ");
		assertEquals("1/10 2/10 ", pages);

		tapRow(list, "20% off smart watches");
		Intent deal = started(deals);
		assertEquals(DealActivity.class.getName(), deal.getComponent().getClassName());
		assertEquals("ANDR_OD_DT", deal.getStringExtra("partnerRef"));
		// The deal parcel carries the tapped deal's coupon code.
		assertEquals("SD512", ((com.ebay.redlaser.data.DealObject) deal.getParcelableExtra("deal_info")).getCouponCode());
	}

	@Test
	public void aStoresDealSetListsItsDealsAndOpensThemForTheStore() {
		setLocation();
		// As the store details open the coupons of Bay Electronics Downtown
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreDealsActivity.class)
				.putExtra("merchId", "1001").putExtra("merchName", "Bay Electronics").putExtra("dealType", "simpleListDeal")
				.putExtra("locationId", "1").putExtra("setName", "instore-coupons").putExtra("availability", "INSTORE");
		StoreDealsActivity deals = open(intent, 1);
		tapRow((ListView) deals.findViewById(R.id.list), "$10 off a $50 purchase");
		Intent deal = started(deals);
		assertEquals(DealActivity.class.getName(), deal.getComponent().getClassName());
		// This is the partner reference for a store's in-store coupon set.
		assertEquals("ANDR_ISC_SLD_LD", deal.getStringExtra("partnerRef"));
	}

	@Test
	public void recommendedDealsFollowTheScannedBarcodes() {
		// As the home tab's recommended deals "more" link opens them
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreDealsActivity.class).putExtra("dealType", "recommended")
				.putExtra("merchIds", "").putExtra("barcodes", "0842290000618").putExtra("recentDeals", "");
		StoreDealsActivity deals = open(intent, 2);
		String text = screenText(deals);
		assertTrue(text, text.contains("HDMI cables buy one get one free") && text.contains("15% off electronics"));
	}
}
