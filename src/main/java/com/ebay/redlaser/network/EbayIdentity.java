package com.ebay.redlaser.network;

import android.content.Context;
import android.provider.Settings;

import com.ebay.redlaser.settings.SettingsActivity;

import java.util.UUID;

/**
 * The device id ("udid") sent with every call to the app's services and with the tracking data.
 */
public class EbayIdentity {

	private static final String PREF_DEVICE_ID = "pref_device_id";

	/**
	 * Returns the device's ANDROID_ID; a device without one gets a random id, kept in
	 * redlaser_prefs so that it stays the same.
	 */
	public static String getDeviceIdString(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null || id.length() == 0) {
			id = SettingsActivity.getStringPref(context, PREF_DEVICE_ID);
			if (id == null) {
				id = UUID.randomUUID().toString();
				SettingsActivity.changePrefs(context, PREF_DEVICE_ID, id);
			}
		}
		return id;
	}
}
