/*
 * Plain holder of one merchant deal's fields, filled one setter at a time from the parsed data. No
 * value is checked or required, so a field left unset keeps Java's default: null, 0 or 0.0.
 */
package com.ebay.redlaser.loyaltycards;

/**
 * One deal of a merchant as read by LoyaltyCardsJsonParser.parseMerchantDeal.
 */
public class MerchantDeal {

	private String mTitle;
	private String mDescription;
	private String mLink;
	private String mImgurl;
	private String mMerchant;
	private String mType;
	private int mAvail;
	private String mCouponCode;
	/**
	 * The price is kept as a number and a separate currency string.
	 */
	private double mPriceValue;
	private String mPriceCurrency;

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public void setLink(String link) {
		mLink = link;
	}

	public void setImgurl(String imgurl) {
		mImgurl = imgurl;
	}

	public void setMerchant(String merchant) {
		mMerchant = merchant;
	}

	public void setType(String type) {
		mType = type;
	}

	public void setAvail(int avail) {
		mAvail = avail;
	}

	public void setCouponCode(String couponCode) {
		mCouponCode = couponCode;
	}

	public void setPriceValue(double priceValue) {
		mPriceValue = priceValue;
	}

	public void setPriceCurrency(String priceCurrency) {
		mPriceCurrency = priceCurrency;
	}
}
