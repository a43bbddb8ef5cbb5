package com.ebay.redlaser.loyaltycards;

/**
 * A merchant row of the merchants or featured_merchants table, as read from the merchantinfo
 * service. A merchant the user typed in has merchant id "-1".
 */
public class Merchant {

	private String mMerchant;
	private String mMerchantId;
	private String mLogoUrl;
	private int mFeatured;
	private boolean mLoyalty;
	private int mDealCount;

	public String getMerchant() {
		return mMerchant;
	}

	public void setMerchant(String merchant) {
		mMerchant = merchant;
	}

	public String getMerchantId() {
		return mMerchantId;
	}

	public void setMerchantId(String merchantId) {
		mMerchantId = merchantId;
	}

	public String getLogoUrl() {
		return mLogoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		mLogoUrl = logoUrl;
	}

	public void setFeatured(int featured) {
		mFeatured = featured;
	}

	public void setLoyalty(boolean loyalty) {
		mLoyalty = loyalty;
	}

	public int getDealCount() {
		return mDealCount;
	}

	public void setDealCount(int dealCount) {
		mDealCount = dealCount;
	}
}
