package com.ebay.redlaser.barcodegenerator;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;

/**
 * Draws a loyalty card number as a Code 128 barcode.
 */
public class Code128Encoder extends BarcodeEncoder {

	public Code128Encoder(Activity activity, Intent intent) {
		super(activity, intent, BarcodeFormat.CODE_128);
	}
}
