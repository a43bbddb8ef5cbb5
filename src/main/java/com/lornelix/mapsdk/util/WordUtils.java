package com.lornelix.mapsdk.util;

/**
 * Word case helpers for callout texts, backed by commons-lang3.
 */
public final class WordUtils {

    private WordUtils() {
    }

    /**
     * Lower-cases the text and upper-cases the first letter of each word; null gives null.
     */
    @SuppressWarnings("deprecation")
    public static String capitalizeFully(String str) {
        return org.apache.commons.lang3.text.WordUtils.capitalizeFully(str);
    }
}
