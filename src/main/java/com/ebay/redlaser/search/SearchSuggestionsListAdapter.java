/*
 * Feeds a fixed JSONArray of suggestion strings to a list, building each row from a layout and
 * splitting the text around the typed search term so the matched part sits in its own TextView.
 * The array and term are set once in the constructor; observers are not kept, so changes are not
 * announced to the list.
 */
package com.ebay.redlaser.search;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ebay.redlaser.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Class used to fill the search suggestions list.
 */
public class SearchSuggestionsListAdapter
    implements ListAdapter {

  private Activity       mActivity;
  private JSONArray      mSearchSuggestions;
  private CharSequence   mSearchTerm;
  
  public SearchSuggestionsListAdapter(Activity context, JSONArray searchSuggestions, CharSequence searchTerm) {
    mActivity = context;
    mSearchSuggestions = searchSuggestions;
    mSearchTerm = searchTerm;
  }

  @Override
  public boolean areAllItemsEnabled() {
    return true;
  }

  public int getCount() {
    // A null array counts as zero rows.
    return (mSearchSuggestions == null) ? 0 : mSearchSuggestions.length();
  }

  /**
   * Returns null when the array has no value at the position, since the JSONException is
   * swallowed.
   */
  public Object getItem(int position) {
    Object obj = null;
    try {
      obj = mSearchSuggestions.get(position);
    } catch (JSONException e) {
    }
    return obj;
  }

  public long getItemId(int position) {
    return 0;
  }

  @Override
  public int getItemViewType(int position) {
    return 0;
  }

  /**
   * Inflates a fresh row on every call without using convertView; the item is cast to String, so
   * the array must hold strings.
   */
  public View getView(int position, View convertView, ViewGroup parent) {

    // Get search suggestion at this position
    String searchSuggestion = (String) getItem(position);

    // Get layout for suggestion and fill with suggestion text
    View result = mActivity.getLayoutInflater().inflate(R.layout.search_suggestion_item, null);
    TextView queryTextView = (TextView) result.findViewById(R.id.query);
    queryTextView.setText(searchSuggestion);

    // Split the suggestion around the search term so it can be highlighted
    int inx = searchSuggestion.indexOf(mSearchTerm.toString());
    // The match is case-sensitive and finds the first occurrence only; e.g. suggestion "red laser"
    // with term "laser" gives inx 4, start "red ", highlight "laser" and an empty end.
    if (inx > -1) {
      String start = searchSuggestion.substring(0, inx);
      String highlight = searchSuggestion.substring(inx, inx + mSearchTerm.length());
      String end = searchSuggestion.substring(inx + mSearchTerm.length(), searchSuggestion.length());
      TextView startSSText = (TextView) result.findViewById(R.id.searchSuggestionTextView1);
      TextView highlightSSText = (TextView) result.findViewById(R.id.searchSuggestionTextView2);
      TextView endSSText = (TextView) result.findViewById(R.id.searchSuggestionTextView3);
      startSSText.setText(start);
      highlightSSText.setText(highlight);
      endSSText.setText(end);
      // Hide the regular text since we filled in the highlighted text
      queryTextView.setVisibility(View.GONE);
    } else {
      // With no match the three-part layout is hidden and the plain query text is shown instead.
      result.findViewById(R.id.searchSuggestionLinearLayout).setVisibility(View.GONE);
    }
    return result;
  }

  public int getViewTypeCount() {
    return 2;
  }

  public boolean hasStableIds() {
    return true;
  }

  public boolean isEmpty() {
    return false;
  }

  @Override
  public boolean isEnabled(int position) {
    return true;
  }

  public void registerDataSetObserver(DataSetObserver observer) {
  }

  public void unregisterDataSetObserver(DataSetObserver observer) {
  }
}
