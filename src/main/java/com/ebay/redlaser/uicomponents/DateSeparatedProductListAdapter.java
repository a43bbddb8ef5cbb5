/*
 * Lists history rows from a cursor, grouped under date headers, with multi-select support.
 * calculateSectionHeaders builds the header index from the "added" column. Binding, the QR check
 * and row-id lookup all turn adapter positions into cursor rows by subtracting getHeaderCount. The
 * selection is kept as adapter positions, so it is only valid while the cursor and headers stay
 * the same. When mIsQREnabled is false, rows of type 16 are disabled, greyed out, and left out of
 * select-all and the active-item count.
 */
package com.ebay.redlaser.uicomponents;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.ebay.redlaser.history.HistoryItem;
import com.ebay.redlaser.history.HistoryItemLayout;
import com.ebay.redlaser.utils.DateTimeUtils;

import java.util.ArrayList;

public class DateSeparatedProductListAdapter extends SeparatedCursorAdapter implements CheckableAdapterInterface {
	
	private boolean mIsCheckable = false;
	private boolean mIsQREnabled = true;
	/**
	 * Holds adapter positions, which include header offsets, not cursor rows. The contains checks
	 * before each add keep out duplicates.
	 */
	private ArrayList<Integer> mSelectedPositions = new ArrayList<Integer>();
	
	/**
	 * Column indices are read once, in the constructor, from the cursor passed in.
	 */
	int imageUrlCol;
	int barcodeCol;
	int titleCol;
	int subtitleCol;
	int typeCol;
	int addedCol;
	int idCol;
	
	public DateSeparatedProductListAdapter(Context context, Cursor c) {
		super(context, c);
		
		getCursorColumns();
	}
		
	private void getCursorColumns() {
		imageUrlCol = mCursor.getColumnIndex("imageurl");
		barcodeCol = mCursor.getColumnIndex("barcode");
		titleCol = mCursor.getColumnIndex("title");
		subtitleCol = mCursor.getColumnIndex("subtitle");
		typeCol =  mCursor.getColumnIndex("type");
		addedCol = mCursor.getColumnIndex("added");
		idCol = mCursor.getColumnIndex("_id");
	}
	
	@Override
	protected void bindItemView(View view, int position) {
		// Moves the shared cursor; any method that reads a row repositions the cursor first.
		mCursor.moveToPosition(position - getHeaderCount(position));
		
		HistoryItemLayout mainView = (HistoryItemLayout)view;
		HistoryItem historyItem = new HistoryItem();
		historyItem.setDbRowId(mCursor.getLong(idCol));
		historyItem.setBarcode(mCursor.getString(barcodeCol));
		historyItem.setBarcodeType(mCursor.getInt(typeCol));
		historyItem.setSubtitle(mCursor.getString(subtitleCol));
		historyItem.setDateAdded(mCursor.getInt(addedCol));
		historyItem.setImgUrl(mCursor.getString(imageUrlCol));
		final String title = mCursor.getString(titleCol);
		// A row with no title shows its barcode instead.
		if(title != null) {
			historyItem.setTitle(mCursor.getString(titleCol));
		} else {
			historyItem.setTitle(mCursor.getString(barcodeCol));
		}
		mainView.setHistoryItem(historyItem);
	
		// if QR codes are off, disable and grey out QR items
		if(!mIsQREnabled && mainView.getHistoryItem().getBarcodeType() == 16) {
			mainView.setEnabled(false);
			mainView.setBackgroundColor(true);				
		} else {
			// otherwise enable and make sure all items are the same color
			mainView.setEnabled(true);
			mainView.setBackgroundColor(false);
		}
		
		// set the item to checkable/checked
		mainView.setCheckable(mIsCheckable);
		
		// The checked state is set on every bind, in both directions, because list views reuse row
		// views.
		if(mIsCheckable && mSelectedPositions.contains(position))
			mainView.setChecked(true);
		else
			mainView.setChecked(false);		
		
		// hide the header divider based on position of separator
		if (isSectionHeader(position - 1)) {
			mainView.setDividerVisibility(View.GONE);
		} else {
			mainView.setDividerVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void calculateSectionHeaders() {	
		String dateString;
		String lastDateString = null;
		long dateInMilliseconds;
		int seps = 0;
		
		mCursor.moveToFirst();
		
		final int dateCol = mCursor.getColumnIndex("added");
		
	    while (!mCursor.isAfterLast()) {		    	
			dateInMilliseconds = mCursor.getLong(dateCol);									
			// Timestamps that format to the same date string share a header. Since each row is
			// compared only with the previous one, the cursor must be sorted by date, or a date
			// will get repeated headers.
			dateString = DateTimeUtils.getDateFromMillisec(mContext, dateInMilliseconds);
			if ((lastDateString == null) || (!dateString.equals(lastDateString))) {
				SectionsIndexerObject indexerObject = new SectionsIndexerObject(mContext);
				indexerObject.headerCount = seps;
				indexerObject.headerTitle = dateString.toUpperCase();
				// A header goes in at the row's cursor position plus the headers already placed,
				// and the row itself goes in one slot after it.
				mSectionsIndexer.put(mCursor.getPosition() + seps, indexerObject);
				seps++;
			} 
			SectionsIndexerObject indexerObject = new SectionsIndexerObject(mContext);
			indexerObject.headerCount = seps;
			indexerObject.headerTitle = "";
			mSectionsIndexer.put(mCursor.getPosition() + seps, indexerObject);
			lastDateString = dateString;
			mCursor.moveToNext();
		}
		
		mSeparatorCount = seps;
	}
	
	@Override
	protected View getItemView() {
		return new HistoryItemLayout(mContext, mInflater, mImageWorker);
	}
	
	@Override
	public boolean isEnabled(int position) {
		Cursor c = (Cursor) getItem(position - getHeaderCount(position));
		int type = c.getInt(c.getColumnIndex("type"));
		// Type 16 rows follow the QR toggle; all other rows use the base class's rule.
		if(type == 16) {
			return mIsQREnabled;
		}
		return super.isEnabled(position);
	}

	@Override
	public void setCheckableMode(boolean isCheckable) {
		this.mIsCheckable = isCheckable;
		this.notifyDataSetChanged();
	}
	
	public void setQREnabled(boolean isEnabled) {
		this.mIsQREnabled = isEnabled;
		this.notifyDataSetChanged();
	}
	
	@Override
	public void selectAll() {
		// Walks every adapter position, headers included, so getCount() covers headers as well as
		// rows.
		for(int i = 0; i < this.getCount(); i++) {
			// don't add separators
			if(!this.isSectionHeader(i)) {
				if(!this.mSelectedPositions.contains(i)) {											
					// While QR is off, QR rows are skipped.
					if(!mIsQREnabled && !this.isQRItem(i))
						this.mSelectedPositions.add(i);						
					else if(mIsQREnabled)
						this.mSelectedPositions.add(i);
				}
			}
		}
		this.notifyDataSetChanged();
	}

	@Override
	public void clearAll() {
		this.mSelectedPositions.clear();
		this.notifyDataSetChanged();
	}

	// this selects a SINGLE item
	@Override
	public void selectItem(int position) {
		// don't let user select separators
		if(!this.isSectionHeader(position) && !this.mSelectedPositions.contains(position))
			this.mSelectedPositions.add(position);
		// Notifies even when nothing changed, for example for a header or a position already
		// selected.
		this.notifyDataSetChanged();
	}

	@Override
	public void clearItem(int position) {
		// separators are never selected
		if(!this.isSectionHeader(position))
			this.mSelectedPositions.remove(Integer.valueOf(position));
		this.notifyDataSetChanged();
	}

	@Override
	public int getSelectedCount() {
		return mSelectedPositions.size();
	}

	@Override
	public void toggleItem(int position) {
		if(this.mSelectedPositions.contains(position))
			this.clearItem(position);
		else
			this.selectItem(position);
	}	

	// convert the Integer list to int[]
	@Override
	public int[] getSelectedPositions() {
		int[] selectedPositions = new int[mSelectedPositions.size()];
		for(int i = 0; i < mSelectedPositions.size(); i++)
			selectedPositions[i] = mSelectedPositions.get(i);
		return selectedPositions;
	}

	@Override
	public long[] getSelectedRowIds() {
		long[] selectedRowIds = new long[mSelectedPositions.size()];
		for(int i = 0; i < mSelectedPositions.size(); i++) {
			int adapterPosition = (int)mSelectedPositions.get(i);
			// Leaves the cursor on the last selected row. An empty selection returns an empty
			// array without moving the cursor.
			mCursor.moveToPosition(adapterPosition - this.getHeaderCount(adapterPosition));
			final int idCol = mCursor.getColumnIndex("_id");
			selectedRowIds[i] = mCursor.getLong(idCol);
		}
		return selectedRowIds;
	}

	@Override
	public void setSelectedPositions(int[] selectedPositions) {
		// Adds to the current selection without clearing it first; headers and duplicates are
		// filtered out by selectItem.
		for(int i = 0; i < selectedPositions.length; i++)
			this.selectItem(selectedPositions[i]);
	}

	@Override
	public boolean areAllItemsSelected() {
		// With QR off and 10 rows, 2 of them QR, this is true once 8 positions are selected.
		return (mSelectedPositions.size() == this.getTotalActiveItemCount());
	}
	
	// while QR is off, QR rows are not counted
	// e.g. so if QR codes are disabled and there are 10 items with 2 QR codes, active selections would be 8
	private int getTotalActiveItemCount() {
		if(mIsQREnabled)
			return this.mCursor.getCount();
		int count = 0;
		for(int i = 0; i < this.mCursor.getCount(); i++) {
			// Walks the whole cursor and leaves it on the last row.
			this.mCursor.moveToPosition(i);
			if(this.mCursor.getInt(typeCol) != 16)
				count++;
		}
		return count;
	}
	
	private boolean isQRItem(int position) {
		mCursor.moveToPosition(position - getHeaderCount(position));
		// Type 16 is the value this adapter treats as a QR code everywhere it checks.
		return mCursor.getInt(typeCol) == 16;
	}
	
	@Override
	public boolean areAllItemsCleared() {
		return (mSelectedPositions.size() == 0);
	}
}
