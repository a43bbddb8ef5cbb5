package com.ebay.redlaser.barcodegenerator;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;

/**
 * Draws a loyalty card number as a Code 39 barcode.
 */
public class Code39Encoder extends BarcodeEncoder {

	public Code39Encoder(Activity activity, Intent intent) {
		super(activity, intent, BarcodeFormat.CODE_39);
	}
}
