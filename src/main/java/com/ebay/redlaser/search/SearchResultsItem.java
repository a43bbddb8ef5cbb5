/*
 * Inflates the search result row layout into this LinearLayout and keeps its title TextView and
 * ImageView, so a row's text and picture can be set or copied to another row.
 */
package com.ebay.redlaser.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ebay.redlaser.R;

/**
 * Displays a single row in the search results.
 */
public class SearchResultsItem
    extends LinearLayout {

  protected TextView mTitleTextView;

  protected ImageView mImageView;

  public SearchResultsItem(Context context, LayoutInflater inflater) {
    super(context);

    inflater.inflate(R.layout.search_results_item, this);

    mTitleTextView = (TextView) this.findViewById(R.id.result_title);
    mImageView = (ImageView) this.findViewById(R.id.result_image);
  }

  void setTitle(String name) {
    mTitleTextView.setText(name);
  }

  /**
   * A null bitmap is ignored, so the row keeps whatever image it showed before.
   */
  void setImage(Bitmap img) {
    if (img != null) {
      mImageView.setImageBitmap(img);
    }
  }

  /**
   * The target gets the same Drawable object, not a copy.
   */
  void copyTo(SearchResultsItem item) {
    item.mTitleTextView.setText(mTitleTextView.getText());
    item.mImageView.setImageDrawable(mImageView.getDrawable());
  }
}
