/*
 * Opens the full deals-by-brand list as the Deals tab's "more" link does. It checks which
 * merchants the list shows and the intent a tapped merchant starts.
 */
package com.ebay.redlaser.deals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.ebay.redlaser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeaturedBrandsFragmentTest extends DealsTestSupport {

	@Test
	public void featuredBrandsListsEveryFeaturedMerchantAndOpensItsDeals() {
		setLocation();
		// The Deals tab's "more" link of the deals by brand
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DealsActivity.class).putExtra("which_deals", "online");
		DealsActivity deals = start(DealsActivity.class, intent);
		// which_deals "online" selects the pager's first page.
		assertEquals(0, ((ViewPager) deals.findViewById(R.id.pager)).getCurrentItem());
		final ListView list = (ListView) fragment(deals, FeaturedBrandsFragment.class).getView().findViewById(R.id.list);
		// The adapter counts six rows: the five merchants plus the footer.
		waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null && list.getAdapter().getCount() == 5 + 1);
		// five merchants and the footer
		frame();
		String text = screenText(deals);
		assertTrue(text, text.contains("Bay Electronics") && text.contains("Page Turner Books") && text.contains("ShopDirect"));

		// The ShopDirect row starts StoreDealsActivity for merchant 1005 as an online deal list.
		tapRow(list, "ShopDirect");
		Intent store = started(deals);
		assertEquals(StoreDealsActivity.class.getName(), store.getComponent().getClassName());
		assertEquals("1005", store.getStringExtra("merchId"));
		assertEquals("ShopDirect", store.getStringExtra("merchName"));
		assertEquals("onlineDeal", store.getStringExtra("dealType"));
	}
}
