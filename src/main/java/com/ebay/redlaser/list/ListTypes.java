/*
 * Holds parallel tables of list-type icons and title strings, matched by index. ListImageAdapter
 * reads both tables by position and takes its count from the icon table, so the two must keep the
 * same order and length; each has 14 entries.
 */
package com.ebay.redlaser.list;

import com.ebay.redlaser.R;

public class ListTypes {

    // references to our images
    public static Integer[] mThumbIds = {
        R.drawable.list_cat1, R.drawable.list_cat2,
        R.drawable.list_cat3, R.drawable.list_cat4, R.drawable.list_cat5,
        R.drawable.list_cat6, R.drawable.list_cat7, R.drawable.list_cat8,
        R.drawable.list_cat9, R.drawable.list_cat10, R.drawable.list_cat11,
        R.drawable.list_cat12, R.drawable.list_cat13, R.drawable.list_cat14
    };

    /**
     * mTitles[i] names the icon in mThumbIds[i]; reordering one table without the other mismatches
     * the grid cells.
     */
    public static int[] mTitles = {
        R.string.list_type_general, R.string.list_type_beauty, R.string.list_type_books, R.string.list_type_fun,
        R.string.list_type_fashion, R.string.list_type_films, R.string.list_type_gadgets, R.string.list_type_gifts,
        R.string.list_type_groceries, R.string.list_type_hardware, R.string.list_type_home, R.string.list_type_jewelry,
        R.string.list_type_motors, R.string.list_type_sports
    };

}
