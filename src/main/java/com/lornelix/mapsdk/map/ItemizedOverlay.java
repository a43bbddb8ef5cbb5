/*
 * Holds a list of items, created on first add, that are drawn on the map at their projected
 * positions and can be tapped. Drawing and hit testing only look at items on the requested level,
 * each with its own drawable or else the overlay's default. A tap picks the item whose inset
 * bounds have their centre nearest the tap, and reports it through onTap only if the tap falls
 * inside those bounds. Items with transition drawables keep the map redrawing while they are
 * drawn, and startTransition starts the transitions for one level.
 */
package com.lornelix.mapsdk.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

import com.lornelix.mapsdk.Log;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ItemizedOverlay<T extends OverlayItem> extends Overlay implements Iterable<T> {

	private static float TAP_RADIUS = 40;

	/**
	 * Null until the first add; the accessors treat null as empty.
	 */
	private List<T> items;

	private Drawable defaultDrawable;
	private boolean clickable = true;

	public void setDrawable (Drawable d) {
		this.defaultDrawable = d;

	}

	public void add(T item) {
		if (items == null) {
			items = new LinkedList<T>();
		}
		items.add(item);
	}

	public T get(int index) {
		return items != null ? items.get(index) : null;
	}

	public void remove(T item) {
		if(items != null) {
			items.remove(item);
		}
	}

	public void clear() {
		if(items != null) {
			items.clear();
		}
	}

	public int size() {
		return items != null ? items.size() : 0;
	}

	/**
	 * Hook for subclasses that receives the item's index in the list; returning true marks the tap
	 * as handled.
	 */
	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public Iterator<T> iterator() {
		return items != null ? items.iterator() : Collections.<T>emptyList().iterator();
	}

	@Override
	void drawLevel(Canvas canvas, int level, MapView mapView) {
		if(items != null) {
			MapProjection projection = mapView.getProjection();

			for (T item : items) {
				if(item.getPoint().getLevel() == level) {

					Drawable drawable = drawableFor(item);

					if(drawable != null) {
						drawable.setBounds(createBounds(projection, item));

						// After drawing a transition drawable, asks for another redraw so the
						// animation keeps advancing.
						if(drawable instanceof TransitionDrawable) {
							drawable.draw(canvas);

							mapView.postInvalidate();
						} else {

							drawable.draw(canvas);
						}
					}

				}
			}
		}
	}

	/**
	 * Centres the drawable's intrinsic size on the projected point; odd sizes lose a pixel, so a
	 * width of 21 gives half 10 and a rect 20 pixels wide.
	 */
	private Rect createBounds(MapProjection projection, OverlayItem item) {
		Drawable drawable = drawableFor(item);
		Point point = projection.geoToPoint(item.getPoint(), null);
		int width = drawable.getIntrinsicWidth() / 2;
		int height = drawable.getIntrinsicHeight() / 2;
		Rect bounds = new Rect(point.x - width, point.y - height, point.x + width, point.y + height);
		return bounds;
	}

	private Drawable drawableFor(OverlayItem item) {
		return item.getDrawable() != null ? item.getDrawable() : defaultDrawable;
	}

	/**
	 * Shrinks the bounds by the drawable's padding when it reports any, so taps on the margins
	 * miss; otherwise logs a warning and keeps the full rect.
	 */
	Rect getInsetBounds(MapProjection projection, OverlayItem item) {
		Rect rect = createBounds(projection, item);
		Drawable drawable = drawableFor(item);
		Rect padding = new Rect();
		if (drawable.getPadding(padding)) {
			rect.left += padding.left;
			rect.right -= padding.right;
			rect.top += padding.top;
			rect.bottom -= padding.bottom;
		} else {
			Log.warn("Map", "Cleint code does not use insets padding in provided drawable, we use original Rect from drawable");
		}

		return rect;
	}

	@Override
	boolean onGeoTap(GeoPoint point, int level, MapView mapView) {
		// Returns false when the overlay is not clickable, when no item on the level has a
		// drawable, or when the tap lies outside the nearest item's inset bounds.
		boolean handled = false;

		if(clickable) {

			MapProjection projection = mapView.getProjection();
			T item = findNearestItem(point, projection, level);

			if(item != null) {
				Rect bounds = getInsetBounds(projection, item);
				Point tapPoint = projection.geoToPoint(point, null);

				if(bounds.contains(tapPoint.x, tapPoint.y)) {
					// indexOf gives the first equal item, so a duplicated item reports the earlier
					// index.
					handled = onTap(items.indexOf(item));
				}
			}
		}

		return handled;
	}

	static float distance (float x1, float y1, float x2, float y2) {
		return (float)Math.sqrt((float)Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
	}

	/**
	 * poiPopupPosition works out to the centre of the inset bounds, so distance is measured from
	 * that centre. Items on other levels, and items with no drawable to draw, are ignored, and ties
	 * keep the earlier item.
	 */
	private T findNearestItem(GeoPoint point, MapProjection projection, int level) {
		// Example: inset bounds from 10 to 30 across and 20 to 40 down have their centre at (20,
		// 30), so a tap at (23, 34) is 5 away.
		float weight = Float.POSITIVE_INFINITY;
		T item = null;

		if(items != null && !items.isEmpty()) {

			/* created once and reused for every item in the loop */
			Point poiLocation = projection.geoToPoint(items.get(0).getPoint(), null);
			Point tapPoint = projection.geoToPoint(point, null);

			for (T i : items) {

				if(i.getPoint().getLevel() == level && drawableFor(i) != null) {
					Rect bounds = getInsetBounds(projection, i);					
					int centerX = (bounds.left + bounds.right) / 2;
					int centerY = (bounds.top + bounds.bottom) / 2;

					// Fills the reused point in place for this item.
					projection.geoToPoint(i.getPoint(), poiLocation);

					int xOffset = poiLocation.x - centerX;
					int yOffset = poiLocation.y - centerY;

					Point poiPopupPosition = new Point(poiLocation.x - xOffset, poiLocation.y - yOffset);

					float distance = distance(poiPopupPosition.x, poiPopupPosition.y, tapPoint.x, tapPoint.y);

					if(distance < weight) {
						weight = distance;
						item = i;
					}
				}

			}
		}

		return item;
	}

	public boolean isClickable() {
		return clickable;
	}

	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}

	/**
	 * time is passed straight to the transition; drawables that are not TransitionDrawable are
	 * left alone.
	 */
	public void startTransition(int level, int time) {

		if(items != null) {

			for (T item : items) {

				if(item.getPoint().getLevel() == level) {

					Drawable drawable = drawableFor(item);

					if(drawable != null && drawable instanceof TransitionDrawable) {
						((TransitionDrawable) drawable).startTransition(time);
					}
				}
			}
		}
	}

}
