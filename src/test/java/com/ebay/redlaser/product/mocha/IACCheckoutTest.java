/*
 * Robolectric tests of the in-app checkout. Tapping a price row opens the store step, its pay
 * button opens the contact form, that form starts a payment web page, and the page's result brings
 * up the order review, which submits and confirms the order. The helpers build on one another:
 * store opens the store step, contact drives it to a filled form for the local offer, and pay
 * carries that form through the payment page to the review. The two review tests differ only in
 * BackendServer.setPaid. The unpaid test expects the app's error and an empty purchase history.
 * The paid test expects a stored and confirmed order.
 */
package com.ebay.redlaser.product.mocha;

import static com.ebay.redlaser.product.ProductDetailsActivityTest.open;
import static com.ebay.redlaser.product.ProductDetailsActivityTest.tab;
import static com.ebay.redlaser.product.ProductDetailsActivityTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.ebay.redlaser.AppTestSupport;
import com.ebay.redlaser.R;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.product.ProductDetailsActivity;
import com.ebay.redlaser.product.ProductDetailsLocalPricesFragment;
import com.ebay.redlaser.product.ProductDetailsOnlinePricesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class IACCheckoutTest extends AppTestSupport {

	/** Opens the product, taps the offer in the given prices tab and waits for the cart. */
	static IACStoreDetailsActivity store(String ean, Class<? extends Fragment> tab, String offer) {
		ProductDetailsActivity a = open(ean);
		tapRow((ListView) tab(a, tab).findViewById(android.R.id.list), offer);
		// follow picks up the store activity that the product screen started and builds it.
		final IACStoreDetailsActivity s = follow(a, IACStoreDetailsActivity.class).get();
		// The store step is returned only once its pay button is visible, so callers can click it
		// at once.
		waitFor(() -> s.findViewById(R.id.paypalBtn).getVisibility() == View.VISIBLE);
		return s;
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The pick-up checkout of the game at its store, up to the filled-in contact details. */
	static IACContactDetailsActivity contact() {
		// The local offer at $37.99 is the base of the paid test's totals: 37.99 plus 3.51 gives
		// the $41.50 that the review and confirmation show.
		IACStoreDetailsActivity s = store("0047875840041", ProductDetailsLocalPricesFragment.class, "Level Up Games $37.99");
		s.findViewById(R.id.paypalBtn).performClick();
		IACContactDetailsActivity c = follow(s, IACContactDetailsActivity.class).get();
		type(c, R.id.iacFirstNameTextView, "Ann");
		type(c, R.id.iacLastNameTextView, "Lee");
		type(c, R.id.iacEmailAddress2TextView, "ann@example.com");
		type(c, R.id.iacAddress1TextView, "1 Market St");
		type(c, R.id.iacCityTextView, "San Jose");
		type(c, R.id.iacStateTextView, "CA");
		type(c, R.id.iacZipCodeTextView, "95113");
		type(c, R.id.iacPhoneTextView, "4085550199");
		return c;
	}

	/**
	 * Done on the contact details, then the payment page as a web view would go through it: a
	 * redirect is followed, otherwise the user taps its link back to the merchant. The page's
	 * result goes back to the contact details, which open the order review.
	 */
	static IACSubmitOrderActivity pay(IACContactDetailsActivity c) throws Exception {
		// The payment screen starts asynchronously after the button is clicked, so the test waits
		// until an intent is queued.
		c.findViewById(R.id.create_button).performClick();
		waitFor(() -> shadowOf(c).peekNextStartedActivity() != null);
		// The intent is peeked, not taken, so follow can still build the payment screen from it.
		// It is also kept so the payment result can be handed back to c as the reply to that
		// request.
		Intent payIntent = shadowOf(c).peekNextStartedActivity();
		IACPaypalActivity pay = follow(c, IACPaypalActivity.class).get();
		WebView web = (WebView) pay.findViewById(R.id.webview);
		// The test itself fetches the URL that the web view was last asked to load, over a real
		// HTTP connection.
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// With redirects off, a 3xx answer leaves its target in the Location header instead of
		// being followed; on a 200 that header is null.
		page.setInstanceFollowRedirects(false);
		String next = page.getHeaderField("Location");
		// A 200 must be the unpaid page. Its first href is the link back to the merchant, with
		// &amp; turned back into & as a browser would.
		if (page.getResponseCode() == 200) {
			try (InputStream in = page.getInputStream()) {
				String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				assertTrue(html, html.contains("Payment not completed"));
				Matcher link = Pattern.compile("href=\"([^\"]*)\"").matcher(html);
				assertTrue(link.find());
				next = link.group(1).replace("&amp;", "&");
			}
		}
		// The next URL goes to the app's own WebViewClient as if the web view were navigating
		// there, and the client must finish the payment screen.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next);
		assertTrue(pay.isFinishing());
		// The result is not delivered by itself here, so the payment screen's result code and
		// intent are passed to the contact screen by hand.
		shadowOf(c).receiveResult(payIntent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
		// On that result the contact screen starts the order review.
		return follow(c, IACSubmitOrderActivity.class).get();
	}

	@Test
	public void storeStepShowsProductPriceAndStoreWhoseDetailsOpenMapDialerAndBrowser() {
		// The online offer at $39.99 must show product, price and store, with the local-store
		// section gone.
		IACStoreDetailsActivity online = store("0047875840041", ProductDetailsOnlinePricesFragment.class, "Level Up Games $39.99");
		String text = screenText(online.findViewById(android.R.id.content));
		assertTrue(text, text.contains("Call of Duty: Black Ops PS3") && text.contains("$39.99") && text.contains("Level Up Games"));
		assertEquals(View.GONE, online.findViewById(R.id.iacLocalLinearLayout).getVisibility());

		IACStoreDetailsActivity local = store("0047875840041", ProductDetailsLocalPricesFragment.class, "Level Up Games $37.99");
		text = screenText(local.findViewById(android.R.id.content));
		assertTrue(text, text.contains("$37.99") && text.contains("San Jose, CA, 95110") && text.contains("miles"));
		// rows and opened are parallel arrays: each store detail row must start an intent whose
		// data begins with the matching URI.
		int[] rows = { R.id.storeAddrLinearLayout, R.id.storePhoneLinearLayout, R.id.storeUrlLinearLayout };
		String[] opened = { "geo:37.3262,-121.8970?q=300", "tel:408-555-0401", "http://www.levelupgames.example/stores/1/cod-black-ops-ps3" };
		for (int i = 0; i < rows.length; i++) {
			local.findViewById(rows[i]).performClick();
			// getNextStartedActivity takes the intent off the queue, so each pass of the loop sees
			// only the one its click started.
			String uri = shadowOf(local).getNextStartedActivity().getDataString();
			assertTrue(uri, uri.startsWith(opened[i]));
		}
	}

	@Test
	public void contactDetailsRefuseAWrongEmailAndAreSavedForNextTime() {
		IACContactDetailsActivity c = contact();
		// The pick-up order (flow FOUR) asks for the shipping form.
		assertEquals(View.VISIBLE, c.findViewById(R.id.iacContactDetails2LinearLayout).getVisibility());
		// An address with no dot after the @ is refused with a toast, and no activity is started.
		type(c, R.id.iacEmailAddress2TextView, "ann@example");
		c.findViewById(R.id.create_button).performClick();
		assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
		assertFalse(shadowOf(c).peekNextStartedActivity() != null);

		type(c, R.id.iacEmailAddress2TextView, "ann@example.com");
		((CheckBox) c.findViewById(R.id.saveAddressCheckBox)).setChecked(true);
		c.findViewById(R.id.create_button).performClick();
		waitFor(() -> shadowOf(c).peekNextStartedActivity() != null);
		assertEquals(IACPaypalActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
		assertEquals("1 Market St", c.getSharedPreferences("redlaser_prefs", Context.MODE_PRIVATE).getString("pref_address1", null));

		// A fresh contact screen built from the same intent must come up prefilled from those
		// saved values.
		IACContactDetailsActivity again = Robolectric.buildActivity(IACContactDetailsActivity.class, c.getIntent()).setup().get();
		assertEquals("ann@example.com", ((EditText) again.findViewById(R.id.iacEmailAddress2TextView)).getText().toString());
		assertEquals("4085550199", ((EditText) again.findViewById(R.id.iacPhoneTextView)).getText().toString());
	}

	@Test
	public void theEmailOnlyFlowTakesAValidEmailAlone() {
		// This offer takes the email-only flow, in which the shipping form is hidden.
		IACStoreDetailsActivity s = store("0041333102450", ProductDetailsLocalPricesFragment.class, "Bay Electronics $8.49");
		s.findViewById(R.id.paypalBtn).performClick();
		IACContactDetailsActivity c = follow(s, IACContactDetailsActivity.class).get();
		assertEquals(View.GONE, c.findViewById(R.id.iacContactDetails2LinearLayout).getVisibility());
		type(c, R.id.iacEmailAddressTextView, "pat@");
		// The create button follows the email's validity as it is typed: disabled for "pat@" and
		// enabled for a full address.
		assertFalse(c.findViewById(R.id.create_button).isEnabled());
		type(c, R.id.iacEmailAddressTextView, "pat@example.com");
		assertTrue(c.findViewById(R.id.create_button).isEnabled());
		((CheckBox) c.findViewById(R.id.saveEmailCheckBox)).setChecked(true);
		c.findViewById(R.id.create_button).performClick();
		waitFor(() -> shadowOf(c).peekNextStartedActivity() != null);
		assertEquals(IACPaypalActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
		// The saved email is checked under its own key, pref_email_address.
		assertEquals("pat@example.com", c.getSharedPreferences("redlaser_prefs", Context.MODE_PRIVATE).getString("pref_email_address", null));
	}

	@Test
	public void unpaidTheOrderStopsAtPaymentWithTheAppsMessage() throws Exception {
		final IACSubmitOrderActivity review = pay(contact());
		// The review's error dialog must carry the app's error_iac text, and submitting stays
		// hidden.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& review.getString(R.string.error_iac).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertEquals(View.GONE, review.findViewById(R.id.submitOrderBtn).getVisibility());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(review.isFinishing());
		// Leaving the unpaid review must have written no purchase.
		assertEquals(0, DatabaseHelper.getInstance(review).getPurchaseHistoryCursor().getCount());
	}

	@Test
	public void paidTheOrderIsReviewedSubmittedStoredAndConfirmed() throws Exception {
		BackendServer.setPaid(true);
		final IACSubmitOrderActivity review = pay(contact());
		// A paid order shows the submit button once the review has loaded.
		waitFor(() -> review.findViewById(R.id.submitOrderBtn).getVisibility() == View.VISIBLE);
		String text = screenText(review.findViewById(android.R.id.content));
		assertTrue(text, text.contains("$37.99") && text.contains("$3.51") && text.contains("$41.50"));
		assertTrue(text, text.contains("Pick Up In-Store Location\nLevel Up Games") && text.contains("300 W San Carlos St"));

		review.findViewById(R.id.submitOrderBtn).performClick();
		waitFor(() -> shadowOf(review).peekNextStartedActivity() != null);
		// The order row is read straight from purchase_history after submitting; its order number
		// is checked later on the confirmation.
		Cursor row = DatabaseHelper.getInstance(review).getReadableDatabase().rawQuery(
				"select order_num, title, order_total, purchase_type from purchase_history", null);
		assertTrue(row.moveToFirst());
		String order = row.getString(0);
		// The purchase_type column of this pick-up order holds false.
		assertEquals("Call of Duty: Black Ops PS3|$41.50|false", row.getString(1) + "|" + row.getString(2) + "|" + row.getString(3));
		row.close();
		IACOrderConfirmActivity confirm = follow(review, IACOrderConfirmActivity.class).get();
		text = screenText(confirm.findViewById(android.R.id.content));
		assertTrue(text, text.contains(order) && text.contains("$41.50") && text.contains("300 W San Carlos St"));
	}
}
