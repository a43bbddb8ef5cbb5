package com.ebay.redlaser.common;

import android.content.Context;

/**
 * The screen density, which picks the size of the images the services send and is part of the
 * cache file names.
 */
public class DensityMetricAccessor {

	private static DensityMetricAccessor sInstance;

	public static synchronized DensityMetricAccessor getInstance() {
		if (sInstance == null) {
			sInstance = new DensityMetricAccessor();
		}
		return sInstance;
	}

	/**
	 * @return the density in dots per inch, e.g. 160 or 240
	 */
	public int getDensityDpi(Context context) {
		return context.getResources().getDisplayMetrics().densityDpi;
	}
}
