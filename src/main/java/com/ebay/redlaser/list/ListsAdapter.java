/*
 * Binds each row of the lists query cursor to a ListsItem row view. newView makes an empty row and
 * bindView fills in its row id, name, type, icon and item-count text. The cursor must carry the
 * name, _id, type and list_item_count columns, as the query in ListsActivity and ListsFragment
 * does.
 */
package com.ebay.redlaser.list;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

public class ListsAdapter extends CursorAdapter {
	
	public static final String TYPE_SEARCH = "type_search";
	public static final String TYPE_SCAN = "type_scan";

	private final Context mContext;
	/**
	 * Public so the screens can build context-menu headers with the same inflater.
	 */
	public final LayoutInflater mInflater;
	
	public ListsAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Column indexes are looked up by name on every bind.
		int listName = cursor.getColumnIndex("name");
		int listId = cursor.getColumnIndex("_id");
		int listType = cursor.getColumnIndex("type");
		int listItemCount = cursor.getColumnIndex("list_item_count");
		
		ListsItem listsItem = (ListsItem) view;
		listsItem.mRowId = cursor.getInt(listId);
		listsItem.setName(cursor.getString(listName));
		int type = cursor.getInt(listType);
		// A type of -1 is shown as type 0. Any other value indexes ListTypes.mThumbIds directly,
		// so it has to be a valid index into that array.
		if (type == -1) type = 0;
		int icon = ListTypes.mThumbIds[type];
		listsItem.setType(type);
		listsItem.setIcon(icon);
		// setCount picks the wording: fixed strings for 0 and 1, otherwise the multiple-count
		// string.
		listsItem.setCount(cursor.getInt(listItemCount));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Uses the context and inflater saved in the constructor rather than the context passed
		// in.
		ListsItem item = new ListsItem(mContext, mInflater);
		return item;
	}

}
