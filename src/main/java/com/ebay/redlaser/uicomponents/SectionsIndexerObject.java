/*
 * Holds one section header's item count, title and color, with the color starting as the rl_red
 * resource.
 */
package com.ebay.redlaser.uicomponents;

import android.content.Context;

import com.ebay.redlaser.R;

public class SectionsIndexerObject {
	public int headerCount;
	public String headerTitle;
	public int headerColor;
	
	private Context mContext;
	
	public SectionsIndexerObject(Context context) {
		mContext = context;
		headerColor = mContext.getResources().getColor(R.color.rl_red);
	}
}
