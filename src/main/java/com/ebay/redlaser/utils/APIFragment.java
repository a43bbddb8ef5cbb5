/*
 * Abstract fragment base requiring callbacks for tagged API responses and location failure.
 */
package com.ebay.redlaser.utils;

import com.actionbarsherlock.app.SherlockFragment;

public abstract class APIFragment extends SherlockFragment {
	
	public abstract void onResponseReceived(String tag, Object o);

	public abstract void onLocationFailed(String availabilityPage);
	
}
