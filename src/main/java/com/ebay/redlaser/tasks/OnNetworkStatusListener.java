package com.ebay.redlaser.tasks;

/**
 * Told when a task found no network and showed the no-internet dialog.
 */
public interface OnNetworkStatusListener {

	public void onNetworkFailed();
}
