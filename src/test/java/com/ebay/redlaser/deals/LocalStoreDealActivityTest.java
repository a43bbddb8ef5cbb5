/*
 * Drives the trending-deals list into one local sale and checks that sale's screen end to end. The
 * list opens with six rows, and a tap on the named sale starts the deal activity with a partner
 * reference. The followed activity shows the title, the price and the description, and it loads
 * its image. Saving writes the deal into the app database, where it is found by title and store.
 * Unsaving removes it again, and sharing starts a chooser whose wrapped intent carries a subject
 * and text.
 */
package com.ebay.redlaser.deals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.ebay.redlaser.R;
import com.ebay.redlaser.common.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreDealActivityTest extends DealsTestSupport {

	@Test
	public void aSaleShowsItsPriceTextAndImageAndIsSavedAndShared() {
		Context app = RuntimeEnvironment.getApplication();
		// As the home tab's daily deals open the trending deals, and a tap on its sale
		StoreDealsActivity list = StoreDealsActivityTest.open(new Intent(app, StoreDealsActivity.class).putExtra("dealType", "topDeal"), 6);
		assertEquals("Trending Deals", list.getSupportActionBar().getTitle());
		tapRow((ListView) list.findViewById(R.id.list), "55-inch 4K TV");
		// peekNextStartedActivity reads the intent without removing it, so it stays queued for the
		// follow on the next line.
		assertEquals("ANDR_TD", shadowOf(list).peekNextStartedActivity().getStringExtra("partnerRef"));
		final LocalStoreDealActivity deal = follow(list, LocalStoreDealActivity.class).get();
		String text = screenText(deal);
		assertTrue(text, text.contains("SALE\n55-inch 4K TV for $399.99\n$399.99\n") && text.contains("55-inch 4K Ultra HD TV at the weekly ad price."));
		final ImageView image = (ImageView) deal.findViewById(R.id.image);
		// The image arrives asynchronously, so the test polls until the view holds a bitmap.
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable);

		View decor = deal.getWindow().getDecorView();
		tapText(decor, "SAVE DEAL");
		DatabaseHelper db = DatabaseHelper.getInstance(app);
		assertNotNull(db.getDeal("55-inch 4K TV for $399.99", "Bay Electronics"));
		// Saving shows a dialog. Dismissing it with the negative button lets the next tap reach
		// the button, whose label now reads UNSAVE DEAL.
		press(DialogInterface.BUTTON_NEGATIVE);
		tapText(decor, "UNSAVE DEAL");
		assertNull(db.getDeal("55-inch 4K TV for $399.99", "Bay Electronics"));

		tapText(decor, "SHARE DEAL");
		// The started intent is a chooser, so the actual send intent sits in its EXTRA_INTENT.
		Intent share = started(deal).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("A deal from Bay Electronics", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("55-inch 4K TV for $399.99"));
	}
}
