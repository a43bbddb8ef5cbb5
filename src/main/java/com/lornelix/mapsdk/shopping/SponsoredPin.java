/*
 * Holds a map item for a sponsored place: its products, callout title and image, its point, and a
 * pin icon drawn over a background bubble. getDrawable builds a two-layer drawable from new
 * instances of the background and the pin. It caches the result until either one is replaced.
 * SponsoredPinsOverlay sets the background through the package-private setter, and both background
 * and pin must be set before getDrawable runs.
 */
package com.lornelix.mapsdk.shopping;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.lornelix.mapsdk.map.MapPoint;
import com.lornelix.mapsdk.map.OverlayItem;

import java.util.LinkedList;
import java.util.List;

/**
 * An adapter class for displaying sponsored point on the map.
 */
public class SponsoredPin implements OverlayItem {
	private final List<Product> products = new LinkedList<Product>();
	private Drawable pinDrawable;
	private Drawable calloutImage;
	private String calloutTitle;
	private MapPoint point;
	private Drawable backgroundDrawable;
	private Drawable composedDrawable;
	
	public void addProduct(Product product) {
		products.add(product);
	}
	
	public List<Product> getProducts() {
		return products;
	}

	public Drawable getPinDrawable() {
		return pinDrawable;
	}

	public void setPinDrawable(Drawable pinDrawable) {
		this.pinDrawable = pinDrawable;
		// Dropping the cache makes the next getDrawable rebuild with the new pin; title and image
		// changes don't need this.
		composedDrawable = null;
	}

	public Drawable getCalloutImage() {
		return calloutImage;
	}

	public void setCalloutImage(Drawable calloutImage) {
		this.calloutImage = calloutImage;
	}

	public String getCalloutTitle() {
		return calloutTitle;
	}

	public void setCalloutTitle(String calloutTitle) {
		this.calloutTitle = calloutTitle;
	}

	public void setPoint(MapPoint point) {
		this.point = point;		
	}

	@Override
	public CharSequence getTitle() {
		return calloutTitle;
	}	
	
	@Override
	public MapPoint getPoint() {
		return point;
	}

	@Override
	public Drawable getDrawable() {
		if (composedDrawable == null) {
			buildComposedDrawable();
		}		
		return composedDrawable;		
	}

	void setBackgroundDrawable(Drawable backgroundDrawable) {
		this.backgroundDrawable = backgroundDrawable;
		composedDrawable = null;
	}

	private void buildComposedDrawable() {	
		final Rect padding = new Rect();
		// The background's padding is read first so the pin layer can be inset into the bubble's
		// content area.
		backgroundDrawable.getPadding(padding);
		// newDrawable gives this pin its own layer instances, so bounds set on them don't move
		// other pins built from the same source drawables.
		final LayerDrawable layerDrawable = 
			new LayerDrawable(new Drawable[] {backgroundDrawable.getConstantState().newDrawable(),
				pinDrawable.getConstantState().newDrawable()}) {
			// fix padding of the combined drawable
			@Override
			public boolean getPadding(Rect padding) {
				// Padding and intrinsic size come from the background layer alone, so the inset
				// pin doesn't change the reported size.
				return getDrawable(0).getPadding(padding);
			}			
			@Override
			public int getIntrinsicWidth() {
				return getDrawable(0).getIntrinsicWidth();
			}
			@Override
			public int getIntrinsicHeight() {
				return getDrawable(0).getIntrinsicHeight();
			}
		};
		composedDrawable = layerDrawable;
		// Layer 1 is the pin. With a bubble padding of 4, 4, 4, 10, it sits 4 pixels in from the
		// left, top and right edges and 10 pixels up from the bottom.
		layerDrawable.setLayerInset(1, 
				padding.left, 
				padding.top,
				padding.right,
				padding.bottom);
	}

}
