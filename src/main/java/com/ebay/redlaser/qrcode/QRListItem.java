/*
 * Serves as one list row for a saved QR code, inflating its layout into itself and showing a title
 * and a detail line. QRListAdapter creates these rows, sets mRowId from the cursor's _id column
 * and fills both texts through the setters.
 */
package com.ebay.redlaser.qrcode;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ebay.redlaser.R;

/**
 * Individual row in the Listview. Each row represents a QR Code.
 *
 */
class QRListItem extends LinearLayout {
	
	public int mRowId;

	protected TextView mQRCodeTitle;
	protected TextView mQRCodeDetail;
	protected int mType;

	QRListItem(Context context, LayoutInflater inflater) {
		super(context);
		// Passing this as the root attaches the inflated children directly, so the findViewById
		// calls below resolve within this row.
		inflater.inflate(R.layout.qr_list_item, this);

		mQRCodeTitle = (TextView) findViewById(R.id.qr_code);
		mQRCodeDetail = (TextView) findViewById(R.id.qr_type);
	}

	/*
	 * Helper methods 
	 */
	
	void copyTo(QRListItem dest) {
		dest.mQRCodeTitle.setText(mQRCodeTitle.getText());
		dest.mQRCodeDetail.setText(mQRCodeDetail.getText());
	}

	void setTitle(String title) {
		mQRCodeTitle.setText(title);
	}
	
	void setDetails(String detail) {
		mQRCodeDetail.setText(detail);
	}
	
	String getTitle() {
		return (String)mQRCodeTitle.getText();
	}
	
	String getDetail() {
		return (String)mQRCodeDetail.getText(); 
	}
	
}
