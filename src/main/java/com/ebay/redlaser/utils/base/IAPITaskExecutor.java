package com.ebay.redlaser.utils.base;

/**
 * The owner of an APITaskExecutor: receives the results of its calls.
 */
public interface IAPITaskExecutor {

	/** The result of a finished call, delivered only while isActive() */
	public void onResponseReceived(Object result);

	/** Whether results are still wanted, e.g. between onResume and onPause */
	public boolean isActive();

	/** No location at all could be had for calls that need one */
	public void onLocationFailed();
}
