package com.ebay.redlaser.barcodegenerator;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;

/**
 * Draws a loyalty card number as an EAN-13 barcode.
 */
public class Ean13Encoder extends BarcodeEncoder {

	public Ean13Encoder(Activity activity, Intent intent) {
		super(activity, intent, BarcodeFormat.EAN_13);
	}
}
