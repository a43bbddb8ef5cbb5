package com.ebay.redlaser.search;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

/**
 * Populate items in the search history list.
 * 
 */
public class SearchHistoryAdapter extends CursorAdapter {
	
	/**
	 * Same cursor the base class was given. getItem positions it directly.
	 */
	private Cursor mCursor;
	/** Context used to create list items. **/
	private final Context mContext;
	/** Layout inflater. **/
    public final LayoutInflater mInflater;
	
	public SearchHistoryAdapter(Context context, Cursor c) {
		super(context, c);
		
		mCursor = c;
		mContext = context;
        mInflater = LayoutInflater.from(mContext);
	}
	
	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		bindSearchView(view, context, cursor);
	}

	/**
	 * Fill a search history item in the list with values from a Cursor.
	 * @param view list item where the value will be added.
	 * @param context	context.
	 * @param cursor	Cursor containing search item data.
	 */
	private void bindSearchView(View view, Context context, Cursor cursor) {
		// Both query and _id must exist, or getColumnIndex returns -1.
		int queryCol = cursor.getColumnIndex("query");
		int idCol = cursor.getColumnIndex("_id");

		SearchHistoryItem item = (SearchHistoryItem) view;
		
		item.mRowId = cursor.getInt(idCol);
		item.setQuery(cursor.getString(queryCol));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Rows are always SearchHistoryItem, which bindSearchView and the activity's context menu
		// cast to.
		SearchHistoryItem item = new SearchHistoryItem(mContext, mInflater);

		return item;
	}

	@Override
	public Object getItem(int position) {
		// Move the cursor to the current position
		// This allows us to extract data for a specific list item
		mCursor.moveToPosition(position);
	
		return mCursor;
	}
}
