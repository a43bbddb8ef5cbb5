/*
 * Stand-in for Google Play services' ConnectionResult (Play services cannot be had): the outcome
 * of connecting a client. The stand-in clients always connect, so no failure is ever made.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

	/** The code of a successful connection or check. */
	public static final int SUCCESS = 0;

	/**
	 * @return false: the stand-in has no resolution to offer for a failure
	 */
	public boolean hasResolution() {
		return false;
	}

	/**
	 * Does nothing, as there is never a resolution to start.
	 */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
	}
}
