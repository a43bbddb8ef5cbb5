/*
 * Stand-in for Google Play services' GoogleCloudMessaging (Play services and Google's push
 * servers cannot be had). register() makes a registration id for this device and app and, as the
 * push service would, also sends it in a com.google.android.c2dm.intent.REGISTRATION broadcast
 * (extra "registration_id") to the app's own package. A push message is the
 * com.google.android.c2dm.intent.RECEIVE broadcast, which a test or a person sends by hand.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.io.IOException;
import java.util.Arrays;

public class GoogleCloudMessaging {

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	/**
	 * @return the registration id, the same on every call for this device, app and senders
	 */
	public String register(String... senderIds) throws IOException {
		String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		String key = mContext.getPackageName() + "/" + androidId + "/" + Arrays.toString(senderIds);
		String registrationId = "standin-" + Integer.toHexString(key.hashCode());

		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		intent.setPackage(mContext.getPackageName());
		intent.putExtra("registration_id", registrationId);
		mContext.sendBroadcast(intent);
		return registrationId;
	}
}
