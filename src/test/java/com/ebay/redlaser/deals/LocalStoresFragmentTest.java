/*
 * Opens the deals screen on its local stores page and checks the nearby stores list, the map above
 * it, and what taps on each of them start. The page fetches the first page of nearby stores around
 * the set location, and both the list rows and the map's markers come from that answer. A row tap
 * starts the store details with that store's parcel. A map tap starts the full map at the camera's
 * position and zoom. A far-away location finds no stores, so the page shows its error text
 * instead.
 */
package com.ebay.redlaser.deals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ebay.redlaser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LocalStoresFragmentTest extends DealsTestSupport {

	@Test
	public void nearbyStoresListUnderAMapWithTheirMarkersOpenTheStoreAndTheFullMap() {
		setLocation();
		// The Deals tab's "more" link of the local stores
		DealsActivity deals = start(DealsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DealsActivity.class).putExtra("which_deals", "local"));
		// The local extra selects pager page 1.
		assertEquals(1, ((ViewPager) deals.findViewById(R.id.pager)).getCurrentItem());
		View page = fragment(deals, LocalStoresFragment.class).getView();
		final ListView list = (ListView) page.findViewById(R.id.list);
		// The adapter holds one row more than the five stores, as 5 + 1 shows.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5 + 1);
		frame();
		String text = screenText(list);
		assertTrue(text, text.startsWith("Bay Electronics\n0.1 miles\n6 deals\nPage Turner Books\n0.3 miles\n1 deal\n"));
		// One page of 20 holds them all, so no second page is asked for
		assertTrue(BackendServer.getRequests().stream().anyMatch(u -> u.contains("/nearbystores?") && u.contains("&pagesize=20&pagenum=1")));
		assertFalse(BackendServer.getRequests().stream().anyMatch(u -> u.contains("&pagesize=20&pagenum=2")));
		final ViewGroup map = mapView(deals, R.id.map);
		// Each of the five stores appears as one child view of the map.
		assertEquals(5, map.getChildCount());

		tapRow(list, "Page Turner Books");
		Intent store = started(deals);
		assertEquals(LocalStoreDetailsActivity.class.getName(), store.getComponent().getClassName());
		// The row tapped belongs to merchant id 1003.
		assertEquals("1003", ((LocationObject) store.getParcelableExtra("localstore")).getMerchantId());

		map.performClick();
		Intent full = started(deals);
		assertEquals(LocalStoresMapActivity.class.getName(), full.getComponent().getClassName());
		// The full map opens at the set location with zoom 13.
		assertEquals(37.33, full.getDoubleExtra("lat", 0), 1e-6);
		assertEquals(-121.89, full.getDoubleExtra("lon", 0), 1e-6);
		assertEquals(13f, full.getFloatExtra("zoom", 0), 0);
	}

	@Test
	public void withNoStoreNearbyTheListSaysSo() {
		// A location far from the test stores, where the nearby search finds nothing.
		setLocation(40.71, -74.0);
		DealsActivity deals = start(DealsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DealsActivity.class).putExtra("which_deals", "local"));
		final TextView error = (TextView) fragment(deals, LocalStoresFragment.class).getView().findViewById(R.id.error_message);
		waitFor(() -> error.getVisibility() == View.VISIBLE);
		assertEquals("No stores with deals were found near you.", error.getText().toString());
	}
}
