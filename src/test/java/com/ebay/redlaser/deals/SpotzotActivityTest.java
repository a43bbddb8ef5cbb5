/*
 * Saves a partner coupon, opens it from the saved deals, and checks the partner page activity's
 * web view. The page's own links use a redlaser scheme and are passed straight to the view's
 * client. deletedeal removes the saved deal, and savedeal stores it again and shows a dialog. Both
 * return true, and the loaded URL stays the deal's page throughout.
 */
package com.ebay.redlaser.deals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.ebay.redlaser.R;
import com.ebay.redlaser.common.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SpotzotActivityTest extends DealsTestSupport {

	@Test
	public void thePartnerPagesDeleteAndSaveLinksChangeTheSavedDealAndThePageStays() {
		setLocation();
		String page = "http://www.freshmarket.example/spotzot/d9";
		// Saved under the spotzot set name, this deal opens in the partner page activity rather
		// than the deal screen.
		saveDeal("Partner coupon", "Fresh Market", "coupon", "spotzot", page, 5);
		DealsActivity deals = start(DealsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DealsActivity.class).putExtra("which_deals", "saved"));
		tapRow((ListView) fragment(deals, SavedDealsFragment.class).getView().findViewById(R.id.list), "Partner coupon");
		SpotzotActivity spotzot = follow(deals, SpotzotActivity.class).get();
		WebView web = (WebView) spotzot.findViewById(R.id.webview);
		// The page loaded is the deal's saved URL.
		assertEquals(page, shadowOf(web).getLastLoadedUrl());

		// The links of the partner page, as the WebView hands them to its client
		WebViewClient client = shadowOf(web).getWebViewClient();
		DatabaseHelper db = DatabaseHelper.getInstance(spotzot);
		// A true return means the view does not load the link itself.
		assertTrue(client.shouldOverrideUrlLoading(web, "redlaser://deletedeal"));
		assertNull(db.getDeal("Partner coupon", "Fresh Market"));
		assertTrue(client.shouldOverrideUrlLoading(web, "redlaser://savedeal"));
		assertNotNull(db.getDeal("Partner coupon", "Fresh Market"));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// After both links the loaded URL is still the deal's page.
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
	}
}
