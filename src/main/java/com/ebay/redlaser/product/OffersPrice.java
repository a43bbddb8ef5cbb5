/*
 * Builds one row of an offers list, which may be an online price, a local store price or a review.
 * The raw price and condition codes are turned into display text at construction. Three shorter
 * constructors fill the fields they don't use with null or false and delegate to the full one,
 * where all the formatting happens. The raw price string stays in price for numeric use by
 * Offers.setLowPrices, while priceDisplay holds the formatted text.
 */
package com.ebay.redlaser.product;

import android.graphics.drawable.Drawable;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class OffersPrice {
	public static String TAG = OffersPrice.class.getSimpleName();
	public String name;
	public String subtitle;
	public boolean isFirstInCategory;
	public String merchantId;

	public String itemDetail;

	public String price;
	public String priceDisplay;
	public String currency;
	public String condition;
	public int iac;
	
	public String merchantName;
	public String merchantUrl;

	public String locationName;
	public String locationAddress;
	public String locationCity;
	public String locationState;
	public String locationPostal;
	public String locationPhone;
	public String locationLatlon;
	public String locationInternalStoreID;

	public String trackingId;

	public String detailUrl;
	public Drawable reviewSource;
	public Drawable reviewScore;

	public Boolean takeover;
	public String takeoverLoadingText;
	
	public int overallPosition;
	public int sectionPosition;

	public String sectionHeader;

	/**
	 * merchantName, trackingId and takeoverLoadingText are not set by any constructor and stay
	 * null until assigned directly.
	 */
	public OffersPrice(String name, String subtitle, String merchant_id, String merchant_url, String detail_url, String price, String currency, String item_detail, String condition,
			Drawable review_source, Drawable review_score, boolean takeover, String location_name,
			String location_address, String location_city, String location_state, String location_postal,
			String location_phone, String location_latlon, String location_internalstoreid, boolean isFirstInCategory, String sectionHeader, int overallPosition, int sectionPosition, int iac) {
		this.name = name;
		this.subtitle = subtitle;
		this.merchantId = merchant_id;
		this.merchantUrl = merchant_url;
		this.detailUrl = detail_url;
		this.price = price;
		this.locationName = location_name;
		this.locationAddress = location_address;
		this.locationCity = location_city;
		this.locationState = location_state;
		this.locationPostal = location_postal;
		this.locationPhone = location_phone;
		this.locationLatlon = location_latlon;
		this.locationInternalStoreID = location_internalstoreid;
		this.currency = currency;
		this.itemDetail = item_detail;
		this.reviewSource = review_source;
		this.reviewScore = review_score;
		this.takeover = takeover;
		this.isFirstInCategory = isFirstInCategory;
		
		this.sectionHeader = sectionHeader;
		this.overallPosition = overallPosition;
		this.sectionPosition = sectionPosition;
		
		// Only the exact string "0.0" counts as no price, so "0" or "0.00" is still formatted. A
		// null price also leaves priceDisplay null.
		if ((price != null) && !price.equals("0.0")) {
			// This reassigns the parameter only, so the field set above keeps a null currency
			// while formatting uses US dollars.
			if (currency == null) currency = "USD";
			// A points currency shows the whole part plus "pts": "1500.75" gives "1500 pts", and
			// "200" gives "200 pts".
			if (currency.equals("_AX")) {
				if (price.contains("."))
					this.priceDisplay = price.substring(0, price.indexOf(".")) + " pts";
				else
					this.priceDisplay = price + " pts";
			} else {
				// Called outside the try, so an unknown currency code throws
				// IllegalArgumentException out of the constructor.
				Currency curr = Currency.getInstance(currency);
				Locale loc = Locale.getDefault();
	
				try {
					Double pricePretty = new Double(price);
					// Formats with the device locale's symbols and separators but the row's
					// currency; for "9.5" in USD under a US locale the result is "$9.50".
					NumberFormat df = DecimalFormat.getCurrencyInstance(loc);
					df.setCurrency(curr);
					// Overwrites the local parameter, not the field, so the price field keeps the
					// raw number string.
					price = df.format(pricePretty);
				} catch (NumberFormatException e) {
				} catch (Exception e) {
					Log.e("ResultsPrice", "Exception", e);
				}
				// If the price did not parse, the raw string is shown as it came.
				this.priceDisplay = price;
			}
		} else {
			this.priceDisplay = null;
		}
		
		// Upper-case condition codes map to readable words; any other value, null included, is
		// stored unchanged.
		if ("NEW".equals(condition)) this.condition = "New";
		else if ("USED".equals(condition)) this.condition = "Used";
		else if ("LIKENEW".equals(condition)) this.condition = "Like New";
		else this.condition = condition;
		
		this.iac = iac;
	}

	public OffersPrice(String name, String subtitle, String merchant_id, String merchant_url, String detail_url, String price, String currency, String item_detail, String condition,
			String location_name, String location_address, String location_city, String location_state,
			String location_postal, String location_phone, String location_latlon, String location_internalstoreid, boolean isFirstInCategory, String sectionHeader, int overallPosition, int sectionPosition, int iac) {
		this(name, subtitle, merchant_id, merchant_url, detail_url, price, currency, item_detail, condition, null, null, false,
				location_name, location_address, location_city, location_state, location_postal, location_phone,
				location_latlon, location_internalstoreid, isFirstInCategory, sectionHeader, overallPosition, sectionPosition, iac);
	}

	// constructor for online prices
	public OffersPrice(String name, String subtitle, String merchant_id, String merchant_url, String detail_url, String price, String currency, String condition, boolean isFirstInCategory, String sectionHeader, int overallPosition, int sectionPosition, int iac) {
		// Passes null for item detail and every location field, and reaches the full constructor
		// through the one without review images, which also sets takeover to false.
		this(name, subtitle, merchant_id, merchant_url, detail_url, price, currency, null, condition, null, null, null, null,
				null, null, null, null, isFirstInCategory, sectionHeader, overallPosition, sectionPosition, iac);
	}
	
	// constructor for reviews
	public OffersPrice(String name, String subtitle, String merchant_id, String merchant_url, String detail_url, String item_detail, Drawable review_source,
			Drawable review_score, boolean isFirstInCategory, String sectionHeader, int overallPosition, int sectionPosition, int iac) {
		// A null price makes priceDisplay null, and the location fields, currency and condition
		// are left null with takeover false.
		this(name, subtitle, merchant_id, merchant_url, detail_url, null, null, item_detail, null, review_source,
				review_score, false, null, null, null, null, null, null, null, null, isFirstInCategory, sectionHeader, overallPosition, sectionPosition, iac);
	}
}
