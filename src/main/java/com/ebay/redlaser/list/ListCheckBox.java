package com.ebay.redlaser.list;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * Check box for list rows. Its state is set by the adapter, so it takes neither focus nor clicks
 * and a tap on the row reaches the list's item click listener.
 */
public class ListCheckBox extends CheckBox {

	public ListCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(false);
		setClickable(false);
	}
}
