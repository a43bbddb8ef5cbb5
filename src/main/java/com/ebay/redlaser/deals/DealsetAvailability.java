/*
 * Maps a dealset availability code, INSTORE or ONLINE, to its localized category heading.
 */
package com.ebay.redlaser.deals;

import android.content.Context;

import com.ebay.redlaser.R;

/**
 * Class that encapsulates the available availability values for dealsets.
 */
public class DealsetAvailability {
	public static final String INSTORE = "INSTORE";
	public static final String ONLINE = "ONLINE";
	
	/**
	 * The match is exact and case-sensitive. Any other code returns null, and a null availability
	 * throws because equals is called on it.
	 */
	public static String getDealsetCategoryName(Context context, String availability) {
		String categoryName = null;
		
        if (availability.equals(DealsetAvailability.INSTORE)) {
        	categoryName = context.getResources().getString(R.string.in_store_deals);
        } else if (availability.equals(DealsetAvailability.ONLINE)) {
        	categoryName = context.getResources().getString(R.string.online_deals);
        }
        
        return categoryName;
	}
}
