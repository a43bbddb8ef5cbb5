package com.ebay.redlaser.utils;

import android.util.Log;

/**
 * This exception is similar in spirit to IllegalStateException or
 * IllegalArgumentException, except its aim is to specifically separate
 * Logic-Related errors from API-Usage errors. This particular exception
 * should be thrown whenever logic issues arise in our code, as a signal
 * to the development team.
 *
 */
public class DevLogicException extends RuntimeException {
	public static final String TAG = "DevLogicException";

	/**
	 * A fixed id keeps serialized forms compatible.
	 */
	private static final long serialVersionUID = 1;
	
	/**
	 * Pass a String message indicating what logic problem has occurred.
	 * Will also be logged.
	 * 
	 * @param string the problem description
	 */
	public DevLogicException(String string) {
		super(string);
		// Logging happens at construction, so an instance that is created but never thrown is
		// still logged.
		Log.e(TAG, "DevLogicException: " + string);
	}

	/**
	 * Pass a Exception e to be wrapped. Will also be logged.
	 * 
	 * @param e the exception to wrap
	 */
	public DevLogicException(Exception e) {
		super(e);
		// Only the class and message are logged here. The wrapped cause keeps the full stack
		// trace.
		Log.e(TAG, e.getClass() + ": " + e.getMessage());
	}

	
}
