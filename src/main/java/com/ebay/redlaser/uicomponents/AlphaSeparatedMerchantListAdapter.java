/*
 * Lists merchants from a cursor, grouped under single-letter headers. calculateSectionHeaders
 * walks the cursor once and, keyed by adapter position, adds one index entry per header and one
 * per row, each holding the number of headers above it. bindItemView uses that count to turn an
 * adapter position back into a cursor row.
 */
package com.ebay.redlaser.uicomponents;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.ebay.redlaser.loyaltycards.LoyaltyCardsMerchantsItem;

public class AlphaSeparatedMerchantListAdapter extends SeparatedCursorAdapter {

	public AlphaSeparatedMerchantListAdapter(Context context, Cursor c) {
		super(context, c);
	}
	
	@Override
	protected View getItemView() {
		return new LoyaltyCardsMerchantsItem(mContext, mInflater);
	}

	@Override
	public void calculateSectionHeaders() {
		
		String label;
		String merchantName;
		String lastLabel = null;
		int seps = 0;
		// With an empty cursor, isAfterLast is true at once, so no entries are added and the
		// separator count is 0.
		mCursor.moveToFirst();		
		final int merchCol = mCursor.getColumnIndex("merchant");		
		
		while (!mCursor.isAfterLast()) {				
			merchantName = mCursor.getString(merchCol);
			// Each merchant name must be non-empty, since its first character becomes the header
			// label.
			label = merchantName.substring(0, 1).toUpperCase();		
				
			if ((lastLabel == null) || (!label.equals(lastLabel))) {
				SectionsIndexerObject indexerObject = new SectionsIndexerObject(mContext);
				indexerObject.headerCount = seps;
				indexerObject.headerTitle = label;
				// Rows are compared only with the previous one, so the cursor must be sorted by
				// name. For example, with "Apple", "Best" and "Bolt", the entries are: A header at
				// 0, Apple at 1, B header at 2, Best at 3, Bolt at 4. Bolt has headerCount 2, so 4
				// - 2 gives cursor row 2.
				mSectionsIndexer.put(mCursor.getPosition() + seps, indexerObject);
				seps++;
			} 
			SectionsIndexerObject indexerObject = new SectionsIndexerObject(mContext);
			indexerObject.headerCount = seps;
			indexerObject.headerTitle = "";
			// Row entries have an empty title; only header entries carry a label.
			mSectionsIndexer.put(mCursor.getPosition() + seps, indexerObject);
			lastLabel = label;
			mCursor.moveToNext();			
		}	
		mSeparatorCount = seps;
	}

	@Override
	protected void bindItemView(View view, int position) {

		mCursor.moveToPosition(position - getHeaderCount(position));
		
		final int merchantNameCol = mCursor.getColumnIndex("merchant");		
		LoyaltyCardsMerchantsItem item = (LoyaltyCardsMerchantsItem) view;		
		item.setMerchantName(mCursor.getString(merchantNameCol));
		item.setDealsGleamVisible(false);
	}
}
