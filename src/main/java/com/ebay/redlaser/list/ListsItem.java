/*
 * A row view for one saved list. It inflates lists_item into itself and keeps direct references to
 * its name, count and icon views. It also holds the list's type and database row id, which the
 * adapter sets and the screens read back to open, edit or delete the list.
 */
package com.ebay.redlaser.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ebay.redlaser.R;

class ListsItem extends LinearLayout {
	
	protected TextView mListName;
	protected TextView mListCount;
	protected ImageView mListIcon;
	protected int mType;
	/**
	 * The list's _id, set by the adapter and used by openList in its list_mapping query.
	 */
	public int mRowId;
	
	ListsItem(Context context, LayoutInflater inflater) {
		super(context);
		
		
		// Inflating into this row makes the layout's views its children, so the lookups below find
		// them.
		inflater.inflate(R.layout.lists_item, this);
		
		mListName = (TextView) findViewById(R.id.list_name);
		mListCount = (TextView) findViewById(R.id.listCountTextView);
		mListIcon = (ImageView) findViewById(R.id.listIconImageView);
	}
	
	/**
	 * Copies only what is on screen; the target's mType and mRowId stay as they were, and the icon
	 * shares the same drawable.
	 */
	void copyTo(ListsItem item) {
		item.mListName.setText(mListName.getText());
		item.mListCount.setText(mListCount.getText());
		item.mListIcon.setImageDrawable(mListIcon.getDrawable());
	}
	
	String getName() {
		// The displayed name is what deleteList and editList use to identify the list.
		return (String) mListName.getText();
	}
	
	void setName(String query) {
		mListName.setText(query);
	}
	
	void setIcon(int resId) {
		mListIcon.setImageResource(resId);
	}
	
	void setType(int type) {
		mType = type;
	}
	
	int getType() {
		return mType;
	}
	
	/**
	 * For example, 0 and 1 use fixed strings, while 3 replaces "$count" in listCountMultiple with
	 * "3"; any other value also takes that branch.
	 */
	void setCount(int count) {
		if (count == 0) {
			mListCount.setText(getResources().getString(R.string.listCount0));
		} else if (count == 1) {
			mListCount.setText(getResources().getString(R.string.listCount1));
		} else {
			String string = getResources().getString(R.string.listCountMultiple);
			string = string.replace("$count", String.valueOf(count));
			mListCount.setText(string);
		}
	}
	
}
