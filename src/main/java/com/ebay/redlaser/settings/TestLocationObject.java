package com.ebay.redlaser.settings;

import com.ebay.redlaser.deals.LocationObject;

/**
 * One merchant of the test-locations answer with its test store locations, for the admin panel.
 */
public class TestLocationObject {

	private String mMerchantName;
	private LocationObject[] mLocations;

	public String getMerchantName() {
		return mMerchantName;
	}

	public void setMerchantName(String merchantName) {
		mMerchantName = merchantName;
	}

	public LocationObject[] getLocations() {
		return mLocations;
	}

	public void setLocations(LocationObject[] locations) {
		mLocations = locations;
	}
}
