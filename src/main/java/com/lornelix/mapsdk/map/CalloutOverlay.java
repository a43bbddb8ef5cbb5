/*
 * Shows a popup callout for a tapped item, anchored at the centre of the item's inset screen
 * bounds, and moves it back there on each redraw. A tap goes through onTap to showCallout, which
 * replaces any old popup, fills it via populateCallout, pans the map to the item and opens the
 * popup. Subclasses extend populateCallout to add content. selectedItem and mapView are shared by
 * showCallout, drawLevel and closeCallout, and drawLevel only repositions the popup while it is
 * showing.
 */
package com.lornelix.mapsdk.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

public class CalloutOverlay<T extends OverlayItem> extends ItemizedOverlay<T> {
  private Drawable chevronDrawable;
  private Drawable backgroundDrawable;
  /**
   * Set by showCallout and onTapGeoPoint; CalloutCheckableOptionOverlay invalidates it after a
   * check change.
   */
  MapView mapView;
  int checkBoxDrawable;
  private T selectedItem;
  private MapPopup callout;

  protected void onCalloutTap(int index) {}

  @Override
  protected boolean onTap(int index) {
    super.onTap(index);
    showCallout(mapView, index);
    return true;
  }

  public void showCallout(MapView mapView, final int index) {
    this.mapView = mapView;
    final T item = get(index);

    // Each overlay keeps one popup at a time, so the old one is dismissed before a new one is
    // built.
    if (null != callout) {
      callout.dismiss();
      callout = null;
    }
    callout = new MapPopup(mapView, backgroundDrawable, chevronDrawable);
    callout.setCheckDrawable(checkBoxDrawable);

    populateCallout(callout, index);

    mapView.getMapContoller().animateTo(item.getPoint());

    Point anchorPoint = anchorPoint(item);
    if (callout.isShowing()) {
      callout.dismiss();
    }
    callout.showAt(anchorPoint.x, anchorPoint.y);
    selectedItem = item;
  }

  // centre of the item's bounds on screen
  private Point anchorPoint(T item) {
    Rect rect = getInsetBounds(mapView.getProjection(), item);
    // Integer midpoint; for example, left 10 and right 31 gives x 20.
    return new Point((rect.left + rect.right) / 2, (rect.top + rect.bottom) / 2);
  }

  @Override
  boolean onTapGeoPoint(GeoPoint point, int floorLevel, MapView parent) {
    mapView = parent;
    return super.onTapGeoPoint(point, floorLevel, parent);
  }

  @Override
  void drawLevel(Canvas canvas, int level, MapView parent) {
    super.drawLevel(canvas, level, parent);

    if (null != callout && callout.isShowing()) {
      Point anchorPoint = anchorPoint(selectedItem);
      callout.updatePosition(anchorPoint.x, anchorPoint.y);
    }
  }

  /**
   * Returns whether the popup was visible before the dismiss, and false when no popup exists. The
   * popup reference is kept, so isCalloutShowing afterwards depends on the popup's own state.
   */
  public boolean closeCallout(final int index) {
    boolean result = false;
    if (null != callout) {
      result = callout.isShowing();
      callout.dismissWithAnimation(index);
      selectedItem = null;
    }
    return result;
  }

  void populateCallout(MapPopup callout, final int index) {
    callout.setTitle(get(index).getTitle());
    callout.setCloseListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onCalloutTap(index);
      }
    });

    Drawable imageDrawable = getImageDrawable(index);
    if (null != imageDrawable)
      callout.setIcon(imageDrawable);
    else
      callout.hideIcon();

    CharSequence note = getNote(index);
    if (null != note)
      callout.setFooter(note);
    else
      callout.hideFooter();

    callout.setCloseVisible(isChevronVisible(index));
  }

  protected Drawable getImageDrawable(int index) {
    return null;
  }

  protected CharSequence getNote(int index) {
    return null;
  }

  protected boolean isChevronVisible(int index) {
    return true;
  }

  public void setBackgroundDrawable(Drawable drawable) {
    backgroundDrawable = drawable;
  }

  public void setChevronDrawable(Drawable drawable) {
    chevronDrawable = drawable;
  }

  public boolean isCalloutShowing() {
    return null != callout && callout.isShowing();
  }
}
