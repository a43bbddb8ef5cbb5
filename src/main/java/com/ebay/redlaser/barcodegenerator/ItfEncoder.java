package com.ebay.redlaser.barcodegenerator;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;

/**
 * Draws a loyalty card number as an ITF (Interleaved 2 of 5) barcode.
 */
public class ItfEncoder extends BarcodeEncoder {

	public ItfEncoder(Activity activity, Intent intent) {
		super(activity, intent, BarcodeFormat.ITF);
	}
}
