package com.ebay.redlaser.qrcode;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Binds our Cursor to our ListView. Each row in the ListView
 * represents a QR Code.
 *
 */
public class QRListAdapter extends CursorAdapter {
	private final LayoutInflater mInflater;
	    
	/**
	 * autoRequery is passed straight to CursorAdapter.
	 */
	public QRListAdapter(Context context, Cursor c, boolean autoRequery) {
	    super(context, c, autoRequery);
	    mInflater = LayoutInflater.from(context);
	}
	
	@Override
    public void bindView(View view, Context context, Cursor cursor) {
		// Get values from cursor
        int index = cursor.getColumnIndex("_id");
        // The cursor must supply "_id", "title" and "subtitle"; getColumnIndex returns -1 for a
        // missing column.
        int titleIndex = cursor.getColumnIndex("title");
        int subtitleIndex = cursor.getColumnIndex("subtitle");
        
        // Get individual row layout and set values
        QRListItem qrListItem = (QRListItem)view;
        // mRowId carries the row's _id. The cast above holds because newView only creates
        // QRListItem views.
        qrListItem.mRowId = cursor.getInt(index);
        qrListItem.setTitle(cursor.getString(titleIndex));
        qrListItem.setDetails(cursor.getString(subtitleIndex));
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
	    QRListItem item = new QRListItem(context, mInflater);
	    return item;
	}
}
