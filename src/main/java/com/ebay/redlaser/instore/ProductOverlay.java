/*
 * Minimal map overlay item that only carries a position; it supplies no title and no drawable.
 */
package com.ebay.redlaser.instore;

import android.graphics.drawable.Drawable;

import com.lornelix.mapsdk.map.MapPoint;
import com.lornelix.mapsdk.map.OverlayItem;

public class ProductOverlay implements OverlayItem{
	private MapPoint point; 
	
	public ProductOverlay(MapPoint point){
		this.point = point;
	}

	@Override
	public CharSequence getTitle() {
		return null;
	}

	@Override
	public MapPoint getPoint() {
		return point;
	}

	@Override
	public Drawable getDrawable() {
		return null;
	}
}
