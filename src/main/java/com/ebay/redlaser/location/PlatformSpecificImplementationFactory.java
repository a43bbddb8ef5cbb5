package com.ebay.redlaser.location;

import android.content.Context;
import android.os.Build;

import com.ebay.redlaser.location.base.ILastLocationFinder;

/**
 * Picks the implementation that fits the platform's API level.
 */
public class PlatformSpecificImplementationFactory {

    /**
     * @param context Context
     * @return a finder using single update pending intents from Gingerbread on, else the legacy one
     */
    public static ILastLocationFinder getLastLocationFinder(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
                ? new GingerbreadLastLocationFinder(context) : new LegacyLastLocationFinder(context);
    }
}
