/*
 * Opens an online deal from a brand's deal list and uses each of its actions in turn: copying the
 * coupon, opening the retailer, saving and unsaving, and sharing. Results are read from the
 * clipboard, the latest toast, the recorded started intents and the saved deals in DatabaseHelper.
 */
package com.ebay.redlaser.deals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.ebay.redlaser.R;
import com.ebay.redlaser.common.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DealActivityTest extends DealsTestSupport {

	@Test
	public void aDealCopiesItsCouponOpensTheRetailerSavesAndSharesAShortLink() {
		Context app = RuntimeEnvironment.getApplication();
		// The brand's deal list, as the featured brands open it, and a tap on its deal
		StoreDealsActivity list = StoreDealsActivityTest.open(new Intent(app, StoreDealsActivity.class)
				.putExtra("merchId", "1003").putExtra("merchName", "Page Turner Books").putExtra("dealType", "onlineDeal"), 1);
		tapRow((ListView) list.findViewById(R.id.list), "20% off classics");
		DealActivity deal = follow(list, DealActivity.class).get();
		assertTrue(screenText(deal).contains("Save 20% on classic novels online."));

		deal.findViewById(R.id.coupon_code_button).performClick();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// The coupon button puts the code READ20 on the clipboard and confirms with a toast.
		assertEquals("READ20", clipboard.getPrimaryClip().getItemAt(0).getText());
		assertEquals("Text copied to clipboard", ShadowToast.getTextOfLatestToast());

		deal.findViewById(R.id.deal_link_button).performClick();
		Intent retailer = started(deal);
		assertEquals(Intent.ACTION_VIEW, retailer.getAction());
		// The retailer link opens as ACTION_VIEW with ref=ANDR_OD_DT in its query.
		assertEquals("http://www.pageturner.example/deals/classics?ref=ANDR_OD_DT", retailer.getDataString());

		DatabaseHelper db = DatabaseHelper.getInstance(app);
		clickMenuItem(deal, R.id.menu_save_deal);
		// The deal is already in the database right after the menu tap, before the dialog is
		// answered.
		assertNotNull(db.getDeal("20% off classics", "Page Turner Books"));
		// The dialog's positive button opens the deals screen with the saved deals.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("saved", started(deal).getStringExtra("which_deals"));
		clickMenuItem(deal, R.id.menu_save_deal);
		// A second tap on the same menu item removes the saved deal again.
		assertNull(db.getDeal("20% off classics", "Page Turner Books"));

		shadowOf(deal).clickMenuItem(R.id.menu_share);
		// Sharing does not start its activity during the click, so the test waits until one is
		// recorded.
		waitFor(() -> shadowOf(deal).peekNextStartedActivity() != null);
		// The recorded intent carries the ACTION_SEND intent in its EXTRA_INTENT extra.
		Intent share = started(deal).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("A deal from Page Turner Books", share.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		// The shared text must hold the coupon code and a bit.ly link.
		assertTrue(text, text.contains("READ20") && text.matches("(?s).*http://bit\\.ly/rl\\w+.*"));
	}
}
