/*
 * Wraps the AdMarvel ad SDK: start, resume, pause and stop forward an activity's lifecycle to
 * AdMarvelView with an empty publisher-id map and catch any exception so it does not reach the
 * caller. requestAd builds a targeting map and asks the given view for a new ad with the fixed
 * partner and site ids. The map draws on the package version, the network carrier name, merchants
 * of stored loyalty cards and of local offers cached for scanned barcodes, and the current
 * in-store location.
 */
package com.ebay.redlaser.models.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.telephony.TelephonyManager;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.common.RedLaserApplication;
import com.ebay.redlaser.deals.LocationObject;
import com.ebay.redlaser.product.Offers;
import com.ebay.redlaser.product.OffersCategory;
import com.ebay.redlaser.product.OffersPrice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AdmarvelUtil {
	
    private static final String SITEID = "YOUR_SITE_ID";
    private static final String PARTNERID = "YOUR_PARTNER_ID";

    /**
     * Keys of the targeting map sent with each ad request; APP_VERSION and INSTORE are left out
     * when their values are unavailable.
     */
    private static final String TARGET_PARAM_CARRIER = "CARRIER";
    private static final String TARGET_PARAM_INSTORE = "INSTORE";
    private static final String TARGET_PARAM_APPVERSION = "APP_VERSION";
    private static final String TARGET_PARAM_KEYWORDS = "KEYWORDS";
    
	public static void start (Activity activity) {
		// Unlike the other lifecycle wrappers, an exception here is discarded without printing a
		// stack trace.
		try {
			HashMap<AdMarvelUtils.SDKAdNetwork, String> publisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
			AdMarvelView.initialize( activity, publisherIds );
		} catch (Exception e) {}
	}
	
	public static void resume (Activity activity, AdMarvelView adMarvelView) {
		try {
			HashMap<AdMarvelUtils.SDKAdNetwork, String> publisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
			AdMarvelView.resume(activity, publisherIds, adMarvelView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void pause (Activity activity, AdMarvelView adMarvelView) {
		try {
			HashMap<AdMarvelUtils.SDKAdNetwork, String> publisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
			AdMarvelView.pause(activity, publisherIds, adMarvelView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void stop (Activity activity) {
		try {
			Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
			AdMarvelView.uninitialize( activity, publisherIds );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void requestAd(Context context, AdMarvelView adMarvelView) {
	    // Marks the view as displayed before requesting; the targeting map is rebuilt on every
	    // call, so the databases and disk cache are read each time.
	    adMarvelView.adMarvelViewDisplayed();
        adMarvelView.requestNewAd( getTargetParams(context), PARTNERID, SITEID );
	}
	
	private static Map<String, Object> getTargetParams(Context context) {
	    HashMap<String, Object> targetParams = new HashMap<String, Object>();

        // App Version
        try {
            // If the package lookup fails, APP_VERSION is simply left out of the map.
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            String version = pi.versionName;
            targetParams.put( TARGET_PARAM_APPVERSION, version );
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Carrier
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String carrier = tm.getNetworkOperatorName();
        targetParams.put( TARGET_PARAM_CARRIER, carrier );
        
        // Keywords
        ArrayList<String> keywordsList = new ArrayList<String>();
        // Stays null when no merchant is found, so KEYWORDS is then put with a null value rather
        // than omitted.
        String keywords = null;
        
        // Loyalty card merchants
        Cursor loyaltyCursor = DatabaseHelper.getInstance(context).getLoyaltyCardsCursor();
        // moveToFirst returns false on an empty cursor, so an empty table adds nothing; the cursor
        // is closed either way below.
        if (loyaltyCursor != null && loyaltyCursor.moveToFirst()) {
            int columnIndex = loyaltyCursor.getColumnIndex("merchant");
            while (!loyaltyCursor.isAfterLast()) {
                keywordsList.add(loyaltyCursor.getString(columnIndex));
                loyaltyCursor.moveToNext();
            }
        }
        if (loyaltyCursor != null) {
            loyaltyCursor.close();
        }
        
        // Merchants of the cached offers for scanned barcodes
        Cursor historyCursor = DatabaseHelper.getInstance(context).getHistoryCursor();
        if (historyCursor != null && historyCursor.moveToFirst()) {
            int columnIndex = historyCursor.getColumnIndex( "barcode" );
            
            while (!historyCursor.isAfterLast()) {
                String barcode = historyCursor.getString(columnIndex);
                // Offers are read only from the disk cache; a barcode with nothing cached yields
                // null and is skipped.
                Offers mOffers = ProductUtil.getCachedOffer(context, barcode);

                if (mOffers != null) {
                    ArrayList<Object> result = mOffers.items;
                    if (result != null) {
                        for (int i = 0; i < result.size(); i++) {
                            // Exact class match, so subclasses of OffersCategory are not treated
                            // as headers.
                            if(result.get(i).getClass().equals(OffersCategory.class)) {
                                OffersCategory category = (OffersCategory) result.get(i);
                                // Only the item right after a local category header is read and
                                // cast to OffersPrice, so one merchant per local category is
                                // collected.
                                if(category.type == OffersCategory.TYPE_LOCAL) {
                                    OffersPrice offerPrice = (OffersPrice) result.get(i + 1);
                                    if (offerPrice != null) {
                                        keywordsList.add(offerPrice.merchantName);
                                    }
                                }
                            }
                        }
                    }
                }
                historyCursor.moveToNext();
            }
        }

        if (historyCursor != null) {
            historyCursor.close();
        }
        
        // build the string for keywords
        for(String keyword : keywordsList) {
            if (keywords == null) {
                keywords = keyword;
            } else {
                keywords += "," + keyword;
            }
        }
        
        // Keywords
        targetParams.put( TARGET_PARAM_KEYWORDS, keywords );
        
        // In-store
        LocationObject locationObj = RedLaserApplication.getInStoreLocation();
        // INSTORE is added only when the application holds a current in-store location.
        if (locationObj != null) {
            String storeName = locationObj.getMerchantName();
            targetParams.put( TARGET_PARAM_INSTORE, storeName );
        }

        return targetParams;
	}

}
