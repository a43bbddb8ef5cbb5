/*
 * Fills the order confirmation layout from the AddToCartResponse passed in the intent, writing
 * every text field through one helper that finds a TextView by id. The response's online flag
 * chooses between two sections. An online order fills the shipping schedule, name and address and
 * hides the local-store layout. A local order fills the pickup store's address and phone and hides
 * the online layout. The product image loads through the application's shared image worker, but
 * only when one exists.
 */
package com.ebay.redlaser.product.mocha;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.ebay.redlaser.R;
import com.ebay.redlaser.common.BaseActionBarActivity;
import com.ebay.redlaser.common.RedLaserApplication;
import com.ebay.redlaser.history.cache.ImageWorker;

import java.text.DateFormat;
import java.util.Date;

/**
 * Shows a placed order from the "addtocart_response" extra: its confirmation number and date, the
 * product, the store, the totals, and the shipping address for an online order or the pickup
 * store for a local one.
 */
public class IACOrderConfirmActivity extends BaseActionBarActivity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.product_details_iac_order_confirm);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.order_confirmation);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// The caller must put an AddToCartResponse under this key, because every field below is
		// read from it without a null check.
		AddToCartResponse response = (AddToCartResponse) getIntent().getExtras().get("addtocart_response");

		setText(R.id.orderNumTextView, response.getOrderNum());
		// The order date is kept in seconds.
		setText(R.id.orderDateTextView, DateFormat.getDateInstance().format(new Date(response.getOrderDate() * 1000L)));
		setText(R.id.product_title, response.getProductTitle());

		ImageWorker imageWorker = ((RedLaserApplication) getApplication()).getImageWorker();
		// With no image worker, nothing is loaded and the image view keeps what the layout gives
		// it.
		if (imageWorker != null) {
			imageWorker.loadImage(response.getProductImageUrl(), (ImageView) findViewById(R.id.product_image), 0);
		}

		setText(R.id.storeNameTextView, response.getStoreName());
		setText(R.id.iacPriceTextView, response.getItemCost());
		setText(R.id.iacSalesTaxTextView, response.getSalesTax());
		setText(R.id.iacShippingTextView, response.getShippingCost());
		setText(R.id.iacOrderTotalTextView, response.getOrderTotal());

		// Boolean.valueOf(String) is true only for "true", in any letter case, so a null or any
		// other value shows the local-store section.
		if (Boolean.valueOf(response.getOnline())) {
			setText(R.id.shippingScheduleTextView, response.getShippingSchedule());
			setText(R.id.shippingNameTextView, response.getShippingFirstName() + " " + response.getShippingLastName());
			String address = response.getShippingAddress1();
			// The second address line is added only when it has text and is not the literal string
			// "null". For example, "12 Main St" and "Apt 4" become "12 Main St, Apt 4", while "12
			// Main St" with "null" stays "12 Main St".
			if (response.getShippingAddress2() != null && response.getShippingAddress2().length() > 0
					&& !response.getShippingAddress2().equals("null")) {
				address += ", " + response.getShippingAddress2();
			}
			setText(R.id.shippingAddrTextView, address);
			// This gives "City, ST 12345", with no comma before the zip code, unlike the store
			// line below.
			setText(R.id.shippingCityTextView, response.getShippingCity() + ", " + response.getShippingState() + " "
					+ response.getShippingZipcode());
			findViewById(R.id.iacLocalLinearLayout).setVisibility(View.GONE);
		} else {
			setText(R.id.storeAddrTextView, response.getStoreAddress());
			// The store line puts a comma before the postal code as well, giving "City, ST,
			// 12345".
			setText(R.id.storeCityTextView, response.getStoreCity() + ", " + response.getStoreState() + ", "
					+ response.getStorePostal());
			setText(R.id.storePhoneTextView, response.getStorePhone());
			findViewById(R.id.iacOnlineLinearLayout).setVisibility(View.GONE);
		}
	}

	/**
	 * The id must name a TextView in product_details_iac_order_confirm, or the cast or the setText
	 * call fails.
	 */
	private void setText(int viewId, String text) {
		((TextView) findViewById(viewId)).setText(text);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps this screen from showing an options menu.
		return false;
	}
}
