/*
 * Places sponsored pins on the map and picks each pin's bubble by how many items already sit on
 * its point, so pins sharing a point get different bubbles. setPins clears the items and resets
 * the per-point counts. For each pin it then sets the background and, if needed, the default pin
 * image before adding the pin. Pins without a point get no drawable and are not added. Bubble
 * drawables are registered by type through setDrawable before setPins.
 */
package com.lornelix.mapsdk.shopping;

import android.graphics.drawable.Drawable;

import com.lornelix.mapsdk.map.CalloutOptionOverlay;
import com.lornelix.mapsdk.map.ItemizedOverlay;
import com.lornelix.mapsdk.map.MapPoint;
import com.lornelix.mapsdk.map.MapView;
import com.lornelix.mapsdk.map.Overlay;
import com.lornelix.mapsdk.map.OverlayItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maintains list of sponsored pins on the map.
 */
public class SponsoredPinsOverlay extends CalloutOptionOverlay<SponsoredPin> {


	private Map<String, Drawable> pinDrawables = new HashMap<String, Drawable>();
	private Drawable defaultPinImage;
	public static final String STRAIGHT_PIN = "straight",
			LEFT_PIN = "left", RIGHT_PIN = "right";
	/**
	 * Counts items per point: the pins placed here plus, the first time a point is seen, the items
	 * found on it in other overlays.
	 */
	private Map<MapPoint, Integer> pinCounts;
	
	private MapView mapView;
	
	public SponsoredPinsOverlay(MapView mapView){
		this.mapView = mapView;
	}
	
	/**
	 * Set points to overlay to display them as pins on the map.
	 * @param pins Points to display on the map.
	 */
	public void setPins(List<SponsoredPin> pins) {
		clear();
		pinCounts = new HashMap<MapPoint, Integer>();
		for (SponsoredPin pin : pins) {
			// add pin
			assignPinDrawable(pin);
			add(pin);			
		}
	}

	
	@Override
	public void add(SponsoredPin object) {
		if (object != null && object.getPoint() != null) {
			super.add(object);
		}
	}
	
	private void assignPinDrawable(SponsoredPin pin) {
		MapPoint point = pin.getPoint();
		if (point != null) {
			int count = 0;
			// The first time a point is seen, counts items at it in the other itemized overlays,
			// skipping NotAffectPosition ones. Later pins at that point reuse the stored count, so
			// the overlays are not scanned again.
			if(pinCounts.containsKey(point)){
				count = pinCounts.get(point);
			}
			else {
				// scan all overlays for including point
				for (int i = 0; i < mapView.getOverlayCount(); i++) {
					Overlay o = mapView.getOverlay(i);
					if(o != this && o instanceof ItemizedOverlay && !(o instanceof NotAffectPosition)) {
						ItemizedOverlay<OverlayItem> itemizedOverlay = 
							(ItemizedOverlay<OverlayItem>)o;
						for (OverlayItem oi : itemizedOverlay) {
							if (oi.getPoint().equals(point)) {
								count++;
							}
						}
					}
				}
			}
			
			// create bubble image
			String type = LEFT_PIN;
			// For example, a point with no other items gives straight, then left, then right for
			// every further pin. A point with one item elsewhere starts at left.
			if(count==0) {
				type = STRAIGHT_PIN;
			} else if(count == 1) {
				type = LEFT_PIN;
			} else {
				type = RIGHT_PIN;
			}
			// A type with no registered drawable gives the pin a null background.
			pin.setBackgroundDrawable(pinDrawables.get(type));
			pinCounts.put(point, count+1);
			
			// A pin keeps its own image; the default is used only when it has none.
			if (pin.getPinDrawable() == null) {
				pin.setPinDrawable(defaultPinImage);				
			}
		}
	}

	@Override
	public void setDrawable(Drawable straightPinDrawable) {
		super.setDrawable(straightPinDrawable);
		// The single-argument form also registers the drawable as the straight bubble.
		setDrawable(straightPinDrawable, STRAIGHT_PIN);
	}
	
	public void setDrawable(Drawable pinDrawable, String type) {
		pinDrawables.put(type,  pinDrawable);
	}

	@Override
	protected CharSequence getOptionText(int groupIndex, int optionIndex) {
		return get(groupIndex).getProducts().get(optionIndex).getName();
	}

	@Override
	protected int getOptionCount(int groupIndex) {
		return get(groupIndex).getProducts().size();
	}

	public void setDefaultPinImage(Drawable defaultPinImage) {
		this.defaultPinImage = defaultPinImage;		
	}
	
	@Override
	protected Drawable getImageDrawable(int index) {
		return get(index).getCalloutImage();
	}

	@Override
	protected CharSequence getNote(int index) {
		// Every callout gets the same fixed note.
		return "Sponsored item";
	}
}
