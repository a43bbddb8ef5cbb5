package com.ebay.redlaser.uicomponents;

/**
 * Listener told when swiping is switched on or off.
 */
public interface OnSwipeChangeListener {
	/**
	 * Called when swipe is enabled
	 */
	public void onSwipeEnabled();
	/**
	 * Called when swipe is disabled
	 */
	public void onSwipeDisabled();
}
