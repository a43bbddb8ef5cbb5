/*
 * Inflates the search history row layout into this LinearLayout and keeps a handle to its query
 * TextView, through which the query text is read, written and copied to another row.
 */
package com.ebay.redlaser.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ebay.redlaser.R;

/**
 * Displays a single search history entry.
 */
public class SearchHistoryItem
    extends LinearLayout {

  public int mRowId;

  public TextView mQueryView;

  public SearchHistoryItem(Context context, LayoutInflater inflater) {
    super(context);

    inflater.inflate(R.layout.search_history_item, this);

    mQueryView = (TextView) this.findViewById(R.id.query);
  }

  /**
   * Copies only the query text; the target's mRowId is left as it is.
   */
  public void copyTo(SearchHistoryItem searchHistoryItem) {
    searchHistoryItem.mQueryView.setText(mQueryView.getText());
  }

  public String getQuery() {
    return (String) mQueryView.getText();
  }

  public void setQuery(String query) {
    mQueryView.setText(query);
  }
}
