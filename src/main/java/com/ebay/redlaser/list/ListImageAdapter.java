/*
 * Supplies one grid cell per list type, each with the icon and title at the same index in
 * ListTypes, and greys the cell at the default position. getItem and getItemId return
 * placeholders, so callers must work with positions.
 */
package com.ebay.redlaser.list;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ebay.redlaser.R;

public class ListImageAdapter extends BaseAdapter {

    private int mDefaultPosition;
    private LayoutInflater mLayoutInflator;

    public ListImageAdapter(Context c, LayoutInflater layoutInflator,
            int defaultPosition) {

        mLayoutInflator = layoutInflator;
        // The position that is drawn with a grey background; a value outside the range greys no
        // cell.
        mDefaultPosition = defaultPosition;
    }

    @Override
    public int getCount() {
        // The icon table sets the count, so the titles table needs at least as many entries.
        return ListTypes.mThumbIds.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    // create a new icon and title view for each item referenced by the Adapter
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        //always inflate a new view, the convert view is not reused
        convertView = mLayoutInflator.inflate(R.layout.list_icon_selection, null);

        // A fresh view is inflated for each call, so only the default cell is greyed and the
        // others keep the layout background.
        ImageView imageView = (ImageView) convertView.findViewById(R.id.list_grid_icon);
        imageView.setImageResource(ListTypes.mThumbIds[position]);

        TextView textView = (TextView) convertView.findViewById(R.id.list_grid_title);
        textView.setText(ListTypes.mTitles[position]);

        if (position == mDefaultPosition) {
            convertView.setBackgroundColor(Color.GRAY);
        }

        return convertView;
    }
}
