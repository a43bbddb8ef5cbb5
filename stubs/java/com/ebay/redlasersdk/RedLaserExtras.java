/*
 * Stand-in for the barcode-scanning SDK's RedLaserExtras (the SDK itself cannot be had): the
 * device id and the SDK version that the app sends to its back end.
 */
package com.ebay.redlasersdk;

import android.content.ContentResolver;
import android.provider.Settings;

public class RedLaserExtras {

	/** Version of this stand-in; it goes unencoded into URLs, so it holds no spaces. */
	private static final String SDK_VERSION = "1.0-standin";

	/**
	 * @return the device's ANDROID_ID
	 */
	public static String getDeviceID(ContentResolver resolver) {
		return Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
	}

	public static String getRedLaserSDKVersion() {
		return SDK_VERSION;
	}
}
