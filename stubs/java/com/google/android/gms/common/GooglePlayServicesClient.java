/*
 * Stand-in for Google Play services' GooglePlayServicesClient (Play services cannot be had): the
 * callbacks of a client's connection.
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

	/**
	 * Told when the client has connected (on the main thread) and when the connection is lost.
	 */
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	/**
	 * Told when the client could not connect.
	 */
	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
