/*
 * Holds one cursor row's values, each with a getter and setter that store and return it unchanged,
 * with no checks or conversions.
 */
package com.ebay.redlaser.history;

/**
 * One row of a history or list cursor as shown by HistoryItemLayout. dateAdded is the "added"
 * column in seconds.
 */
public class HistoryItem {

	private long mDbRowId;
	private String mBarcode;
	private int mBarcodeType;
	private String mTitle;
	private String mSubtitle;
	private String mImgUrl;
	private long mDateAdded;

	public long getDbRowId() {
		return mDbRowId;
	}

	public void setDbRowId(long dbRowId) {
		mDbRowId = dbRowId;
	}

	public String getBarcode() {
		return mBarcode;
	}

	public void setBarcode(String barcode) {
		mBarcode = barcode;
	}

	public int getBarcodeType() {
		return mBarcodeType;
	}

	public void setBarcodeType(int barcodeType) {
		mBarcodeType = barcodeType;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getSubtitle() {
		return mSubtitle;
	}

	public void setSubtitle(String subtitle) {
		mSubtitle = subtitle;
	}

	public String getImgUrl() {
		return mImgUrl;
	}

	public void setImgUrl(String imgUrl) {
		mImgUrl = imgUrl;
	}

	public long getDateAdded() {
		return mDateAdded;
	}

	/**
	 * Stored exactly as given, so the value must already be in seconds. To build a Java Date it
	 * has to be multiplied by 1000; for example, 1500000000 seconds becomes 1500000000000
	 * milliseconds.
	 */
	public void setDateAdded(long dateAdded) {
		mDateAdded = dateAdded;
	}
}
