/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (Play services cannot be had): the
 * stand-in services are always there.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

	/**
	 * @return {@link ConnectionResult#SUCCESS}: the stand-in services are always available
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/**
	 * @return null: there is no error to show a dialog for
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return null;
	}
}
