/*
 * Builds cache file names for API responses, keyed by the current default locale and, for most of
 * them, by screen density, so a change of locale or dpi maps to a different file. Example: barcode
 * "0123", dpi 240 and an en_US default locale give "0123-240-en_US-pi.json" from
 * getProdInfoCacheFileName.
 */
package com.ebay.redlaser.utils;

import java.util.Locale;

public class CacheUtils {

	public String getProdInfoCacheFileName(String barcode, int dpi) {
		return barcode + "-" + dpi + "-" + Locale.getDefault().toString() + "-pi.json";
	}

	public String getOffersCacheFileName(String barcode, int dpi) {
		return barcode + "-" + dpi + "-" + Locale.getDefault().toString() + "-of.json";
	}
	
	public String getReviewsCacheFileName(String barcode, int dpi) {
		return barcode + "-" + dpi + "-" + Locale.getDefault().toString() + "-reviews.json";
	}
	
	public String getMerchantDealsFileName(String merchant, int dpi) {
		return merchant + "-" + dpi + "-" + Locale.getDefault().toString() + "-merchDeals.json";
	}
	
	/**
	 * barcodes is one string, placed into the name exactly as given.
	 */
	public String getRelatedCacheFileName(String barcodes, int dpi) {
		return barcodes + "-" + dpi + "-"  + Locale.getDefault().toString() + "-related.json";
	}
	
	/**
	 * Names without a barcode or merchant give one shared file for each dpi and locale pair.
	 */
	public String getHomeRelatedCacheFileName(int dpi) {
		return dpi + "-"  + Locale.getDefault().toString() + "-related-home.json";
	}
	
	public String getSecondaryRelatedCacheFileName1(int dpi) {
		return dpi + "-"  + Locale.getDefault().toString() + "-related-secondary1.json";
	}
	
	public String getSecondaryRelatedCacheFileName2(int dpi) {
		return dpi + "-"  + Locale.getDefault().toString() + "-related-secondary2.json";
	}
	
	// Get the popular product response filename based on the dpi of the display device 
	public String getPopularProdsCacheFileName(int dpi) {
		return dpi + "-"  + Locale.getDefault().toString() + "-popular.json";
	}
	
	// Get top deals filename
	public String getTopDealsCacheFileName(int dpi) {
		return dpi + "-" + Locale.getDefault().toString() + "-topdeals.json";
	}
	
	// Get top brands filename
	public String getTopBrandsCacheFileName(int dpi) {
		return dpi + "-" + Locale.getDefault().toString() + "-topbrands.json";
	}
	
	// Get featured merchants filename
	public String getFeaturedMerchantsCacheFileName(int dpi) {
		// The suffix must stay as written; changing it would leave files already cached under the
		// old name unread.
		return dpi + "-" + Locale.getDefault().toString() + "-featuredbrands.json";
	}
	
	// Get top local stores filename
	public static String getTopLocalStoresCacheFileName(int dpi) {
		return dpi + "-" + Locale.getDefault().toString() + "-topLocalStores.json";
	}
	
	public static String getMoreLocalStoresCacheFileName(int dpi) {
		return dpi + "-" + Locale.getDefault().toString() + "-moreLocalStores.json";
	}
	
	/**
	 * Keyed by locale alone; display density does not change this file name.
	 */
	public static String getRecommendedDealsFileName() {
		return Locale.getDefault().toString() + "-recommendedDeals.json";
	}

	
}
