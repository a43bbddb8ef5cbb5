package com.ebay.redlaser.deals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreDealActivityTest extends DealsTestSupport {

	@Test
	public void aSaleShowsItsPriceTextAndImageAndIsSavedAndShared() {
		Context app = RuntimeEnvironment.getApplication();
		StoreDealsActivity list = StoreDealsActivityTest.open(new Intent(app, StoreDealsActivity.class).putExtra("dealType", "topDeal"), 6);
		tapRow((ListView) list.findViewById(R.id.list), "55-inch 4K TV");
		final LocalStoreDealActivity deal = start(LocalStoreDealActivity.class, started(list));
		String text = screenText(deal);
		assertTrue(text, text.contains("SALE\n55-inch 4K TV for $399.99\n$399.99\n") && text.contains("55-inch 4K Ultra HD TV at the weekly ad price."));
		final ImageView image = (ImageView) deal.findViewById(R.id.image);
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable);

		View decor = deal.getWindow().getDecorView();
		tapText(decor, "SAVE DEAL");
		DatabaseHelper db = DatabaseHelper.getInstance(app);
		assertNotNull(db.getDeal("55-inch 4K TV for $399.99", "Bay Electronics"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		tapText(decor, "UNSAVE DEAL");
		assertNull(db.getDeal("55-inch 4K TV for $399.99", "Bay Electronics"));

		tapText(decor, "SHARE DEAL");
		Intent share = started(deal).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("A deal from Bay Electronics", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("55-inch 4K TV for $399.99"));
	}
}
