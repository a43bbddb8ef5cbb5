package com.ebay.redlaser.common;

import android.os.Build;
import android.os.Environment;
import android.util.Patterns;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * App-wide constants.
 */
public class Constants {

	/** The app's own folder on the external storage, ending in a separator */
	public static final String CACHEDIR = Environment.getExternalStorageDirectory() + "/redlaser/";

	/** The platform's API level */
	public static final int API_LEVEL = Build.VERSION.SDK_INT;

	/** A scanned QR code with this text opens the admin panel */
	public static final String ADMIN_PANEL_CODE = "app:adminpanel";

	/** The reason_code values of Mocha errors that mean the product is out of stock */
	public static final Collection<String> MOCHA_OUT_OF_STOCK_ERROR_CODES = Collections.unmodifiableList(Arrays.asList(
			"OUT_OF_STOCK", "INSUFFICIENT_QUANTITY"));

	/**
	 * True when email looks like an email address.
	 */
	public static boolean checkEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
