package com.ebay.redlaser.product;

import java.io.Serializable;

/**
 * Basic product data as the prodinfo and relatedprod answers give it. A field that was never set
 * stays null.
 */
public class ProductInfo implements Serializable {

	/**
	 * serialVersionUID needed for Serializable
	 */
	private static final long serialVersionUID = 1L;

	private String mEan;
	private String mTitle;
	private String mSubTitle;
	private String mImageUrl;
	private String mDesc;
	private String mSource;

	public String getEan() {
		return mEan;
	}

	public void setEan(String ean) {
		mEan = ean;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setSubTitle(String subTitle) {
		mSubTitle = subTitle;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		mImageUrl = imageUrl;
	}

	public void setDesc(String desc) {
		mDesc = desc;
	}

	public void setSource(String source) {
		mSource = source;
	}
}
