/*
 * Screen that takes a merchant id, a location id and a set name from the launching intent's
 * extras, then shows the categorized local store layout.
 */
package com.ebay.redlaser.deals;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ebay.redlaser.R;

public class LocalStoreCategorizedActivity extends SherlockFragmentActivity {

	public static final String INTENT_EXTRA_MERCHANT_ID = "merchantId";
	public static final String INTENT_EXTRA_LOCATION_ID = "locationId";
	public static final String INTENT_EXTRA_SETNAME = "setName";
	private String mMerchantId, mLocationId, mSetName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When the intent has no extras, all three fields stay null. A missing key also gives null
		// from getString.
		Bundle data = getIntent().getExtras();
		if (data != null) {
			mMerchantId = data.getString(INTENT_EXTRA_MERCHANT_ID);
			mLocationId = data.getString(INTENT_EXTRA_LOCATION_ID);
			mSetName = data.getString(INTENT_EXTRA_SETNAME);
		}
		setContentView(R.layout.localstore_categories_layout);
	}

}
