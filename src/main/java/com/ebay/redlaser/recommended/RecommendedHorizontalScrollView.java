/*
 * Horizontal scroll view that, on every scroll change, reports its new left offset and the row
 * index given through setPosition to a HorizontalScrollListener. Nothing is reported until both a
 * row index and a listener are set, because position starts at -1 and the listener at null.
 */
package com.ebay.redlaser.recommended;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class RecommendedHorizontalScrollView extends HorizontalScrollView {

  private int position = -1;
  private HorizontalScrollListener mListener = null;

  public RecommendedHorizontalScrollView(Context context) {
    super(context);
  }

  public RecommendedHorizontalScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public RecommendedHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setPosition(int position) {
    this.position = position;
  }

  public void setListener(HorizontalScrollListener listener) {
    this.mListener = listener;
  }

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);
    if (position != -1 && mListener != null) {
      // Only the horizontal offset l is passed on; the vertical values are ignored.
      mListener.onScrolled(position, l);
    }
  }
}
