package com.ebay.redlaser.barcodegenerator;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;

/**
 * Draws a loyalty card number as an EAN-8 barcode.
 */
public class Ean8Encoder extends BarcodeEncoder {

	public Ean8Encoder(Activity activity, Intent intent) {
		super(activity, intent, BarcodeFormat.EAN_8);
	}
}
