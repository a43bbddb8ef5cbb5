package com.ebay.redlaser.utils;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.TimeZone;

public class DateTimeUtils {

	public static long convertEstTime(long utcTime) {

	    // The raw EST offset is a fixed minus five hours with no daylight saving, so 0 becomes
	    // -18000000.
	    int estOffset = TimeZone.getTimeZone("EST").getRawOffset();

	    return estOffset + utcTime;
	}
	
	
	
	/**
	 * Gets the date (weekday, date and year) from seconds.
	 * 
	 * @param ms
	 *            time in seconds
	 * @return the formatted date
	 */
	public static String getDateFromMillisec(Context c, long ms) {
		// size is 0, so OR-ing it into the flags changes nothing.
		int size = 0;
		int flags = DateUtils.FORMAT_SHOW_WEEKDAY;
		flags |= size;
		flags |= DateUtils.FORMAT_SHOW_DATE;
		flags |= DateUtils.FORMAT_SHOW_YEAR;

		// The input is in seconds, so 1 becomes 1000 ms before formatting.
		ms = ms * 1000;

		return DateUtils.formatDateTime(c, ms, flags);
	}

}
