/*
 * Opens a store's deal categories as the store details would. It checks the listed categories,
 * follows one of them into its deal list and then into a single deal. The data comes from the back
 * end's answers for merchant 1001, location 1.
 */
package com.ebay.redlaser.deals;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.ebay.redlaser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CategoriesFragmentTest extends DealsTestSupport {

	@Test
	public void aStoresCategoriesOpenTheDealsOfTheTappedOne() {
		setLocation();
		// As the store details open the categorized set of Bay Electronics Downtown
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalStoreCategorizedActivity.class)
				.putExtra("merchantId", "1001").putExtra("locationId", "1").putExtra("setName", "instore-deals")
				.putExtra("availability", "INSTORE");
		LocalStoreCategorizedActivity categories = start(LocalStoreCategorizedActivity.class, intent);
		View page = fragment(categories, CategoriesFragment.class).getView();
		final ListView list = (ListView) page.findViewById(R.id.list);
		waitFor(() -> list.getAdapter() != null);
		// waitFor only makes sure the adapter is set; a frame has to pass before the rows exist
		// and their text can be read.
		frame();
		// Each category shows its name on one line and a number on the next.
		assertEquals("Tablets\n1\nCables\n1\n", screenText(list));

		tapRow(list, "Cables");
		Intent cables = started(categories);
		assertEquals(StoreDealsActivity.class.getName(), cables.getComponent().getClassName());
		assertEquals("categorizedDeal", cables.getStringExtra("dealType"));
		assertEquals("cables", cables.getStringExtra("tagId"));

		// Builds the deal list from the intent the row tap recorded; its title is the tapped
		// category.
		StoreDealsActivity deals = StoreDealsActivityTest.open(cables, 1);
		assertEquals("Cables", deals.getSupportActionBar().getTitle());
		tapRow((ListView) deals.findViewById(R.id.list), "HDMI cables buy one get one free");
		assertEquals(LocalStoreDealActivity.class.getName(), started(deals).getComponent().getClassName());
	}
}
