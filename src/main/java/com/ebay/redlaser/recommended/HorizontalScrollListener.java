/*
 * Contract for passing horizontal and vertical scroll offsets to a listener.
 */
package com.ebay.redlaser.recommended;

public interface HorizontalScrollListener {
	public void onScrolled(int scrolledX, int scrolledY);
}
