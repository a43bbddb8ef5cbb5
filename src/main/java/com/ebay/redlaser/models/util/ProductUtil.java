/*
 * Loads the offers for one barcode from the disk cache and parses them into an Offers object;
 * AdmarvelUtil uses it to collect merchant names for ad targeting.
 */
package com.ebay.redlaser.models.util;

import android.content.Context;

import com.ebay.redlaser.common.DensityMetricAccessor;
import com.ebay.redlaser.network.DiskCache;
import com.ebay.redlaser.product.Offers;
import com.ebay.redlaser.product.OffersResultsParser;
import com.ebay.redlaser.utils.CacheUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

public class ProductUtil {
    
    public static Offers getCachedOffer(Context context, String barcode) {
        
        // Try to load the results from disk
        int densityDpi = DensityMetricAccessor.getInstance().getDensityDpi( context );
        // The key combines barcode and screen density, so offers cached under another density are
        // not found here.
        String cacheKey = new CacheUtils().getOffersCacheFileName( barcode, densityDpi );
        DiskCache diskCache = new DiskCache( context );
        InputStream is = diskCache.getFromDisk( cacheKey );
        // No cached entry means null is returned before any parsing.
        if(is == null) {
            return null;
        }

        // Parse the results
        Offers offers = null;
        // A JSONException or IOException is only logged, leaving offers null, and the stream is
        // closed in finally whatever the outcome.
        try {
            OffersResultsParser parser = new OffersResultsParser();
            offers = parser.parseOffersResult( is, context );
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        return offers;

    }

}
