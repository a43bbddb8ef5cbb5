package com.ebay.redlaser.tasks;

/**
 * Receives the progress of a download.
 */
public interface OnProgressUpdateListener {

	/**
	 * @param percent 0 to 100
	 */
	public void onProgressUpdate(int percent);
}
