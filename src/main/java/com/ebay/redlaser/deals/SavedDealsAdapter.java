/*
 * Backs a deal list whose rows come from a saved-deals cursor, interleaving section header rows
 * for unexpired and expired deals with the deal rows. calculateSectionHeaders walks the cursor
 * once and fills mSectionsIndexer, keyed by list position, so that bindItemView can map a list
 * position back to its cursor row and build a DealObject for each DealItemLayout. A multiselect
 * mode records chosen list positions in mSelectedPositions. Every selection change calls
 * notifyDataSetChanged so bound rows redraw their checkboxes, and getSelectedRowIds turns the
 * stored positions back into database _id values.
 */
package com.ebay.redlaser.deals;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.ebay.redlaser.R;
import com.ebay.redlaser.data.DealObject;
import com.ebay.redlaser.uicomponents.CheckableAdapterInterface;
import com.ebay.redlaser.uicomponents.SectionsIndexerObject;
import com.ebay.redlaser.uicomponents.SeparatedCursorAdapter;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Adapter for the saved deals list, split into current and expired sections
 */
public class SavedDealsAdapter extends SeparatedCursorAdapter implements CheckableAdapterInterface{
	
    /**
     * When false, bindItemView hides row checkboxes and shows every row unchecked, whatever
     * mSelectedPositions holds.
     */
    protected boolean mIsCheckable = false;
    /**
     * Holds list positions, which include header offsets, not cursor rows, in the order they were
     * selected; header positions are never added.
     */
    private ArrayList<Integer> mSelectedPositions = new ArrayList<Integer>();
	
	public SavedDealsAdapter(Context context, Cursor c) {
		super(context, c);
	}

	/** sets up the layout and references */
	protected View getItemView() {
		
		View v = new DealItemLayout(mContext, mInflater, mImageWorker);
		
		return v;
	}
	
	@Override
	public void calculateSectionHeaders(){
	    // Counts the headers placed so far; each cursor row's list position is its cursor position
	    // plus this counter.
	    int counter = 0;
	    mCursor.moveToFirst();
        int expdateCol = mCursor.getColumnIndex("expiration_date");
	    boolean currentDeals = false;
        while (!mCursor.isAfterLast()){
            boolean prevExpired = false;
            boolean expired = false;
            long expDate = mCursor.getLong(expdateCol);
            // A deal counts as expired when its expiration time is before now plus the raw EST
            // offset, the same cutoff SavedDealsFragment.setupDb uses to put unexpired rows ahead
            // of expired ones.
            expired = expDate < System.currentTimeMillis() + TimeZone.getTimeZone("EST").getRawOffset();
            // The first row always gets a header: "current deals" if it is unexpired, otherwise
            // "expired deals"; since expired rows come last, no later header appears in the second
            // case.
            if (mCursor.isFirst()){  
                currentDeals = !expired ? true:false;
                if (!currentDeals){
                    SectionsIndexerObject indexerObject = new SectionsIndexerObject(mContext);
                    indexerObject.headerCount = counter;
                    indexerObject.headerTitle = mContext.getResources().getString(R.string.expired_deals);
                    indexerObject.headerColor = mContext.getResources().getColor(R.color.black);
                    mSectionsIndexer.put(mCursor.getPosition() + counter, indexerObject);
                }
                else{
                    SectionsIndexerObject indexerObject = new SectionsIndexerObject(mContext);
                    indexerObject.headerCount = counter;
                    indexerObject.headerTitle = mContext.getResources().getString(R.string.current_deals);
                    indexerObject.headerColor = mContext.getResources().getColor(R.color.rl_red);
                    mSectionsIndexer.put(mCursor.getPosition() + counter, indexerObject);
                }
                counter++;
            }
            else if (super.getCursor().isFirst() == false){
    	        // Steps back to read the previous row's date and then returns, so the moveToNext
    	        // at the end of the loop still advances from this row.
    	        super.getCursor().moveToPrevious();
    	        long prevExpDate = mCursor.getLong(expdateCol);
    	        super.getCursor().moveToNext();
                prevExpired = prevExpDate < System.currentTimeMillis() + TimeZone.getTimeZone("EST").getRawOffset();
     	        // Only an unexpired-to-expired change adds a header. For rows current, current,
     	        // expired, headers go at positions 0 and 3, the rows at 1, 2 and 4, and counter
     	        // ends at 2.
     	        if (!prevExpired && expired){
     	            SectionsIndexerObject indexerObject = new SectionsIndexerObject(mContext);
                    indexerObject.headerCount = counter;
                    indexerObject.headerTitle = mContext.getResources().getString(R.string.expired_deals);
                    indexerObject.headerColor = mContext.getResources().getColor(R.color.black);
                    mSectionsIndexer.put(mCursor.getPosition() + counter, indexerObject);
                    counter++;
     	        }
            }
            // Each deal row also gets an entry with an empty title, recording in headerCount how
            // many headers precede it.
            SectionsIndexerObject indexerObject = new SectionsIndexerObject(mContext);
            indexerObject.headerCount = counter;
            indexerObject.headerTitle = "";
            mSectionsIndexer.put(mCursor.getPosition() + counter, indexerObject);
            mCursor.moveToNext();
        }
        // This is zero for an empty cursor, because the loop body never runs; otherwise it is one
        // or two.
        mSeparatorCount = counter;
	}
	
	/** populates the layout with data */
	protected void bindItemView(View view, int position) {

		// calculateSectionHeaders leaves the cursor past the end and getSelectedRowIds moves it,
		// so the row is repositioned on every bind; with two headers above it, position 4 maps to
		// cursor row 2.
		mCursor.moveToPosition(position - getHeaderCount(position));
		
		// set up our DealItemLayout view
		DealItemLayout item = (DealItemLayout) view;
		
        // get all the column indices for the query
        int rowidCol = mCursor.getColumnIndex("_id");
        int addedCol = mCursor.getColumnIndex("added");
        int imgurlCol = mCursor.getColumnIndex("imageurl");
        int titleCol = mCursor.getColumnIndex("title");
        int linkCol = mCursor.getColumnIndex("link");
        int descCol = mCursor.getColumnIndex("description");
        int merchCol = mCursor.getColumnIndex("merchant");
        int expdateCol = mCursor.getColumnIndex("expiration_date");
        int availCol = mCursor.getColumnIndex("avail");
        int typeCol = mCursor.getColumnIndex("type");
        int couponCodeCol = mCursor.getColumnIndex("coupon_code");
        int orderCol = mCursor.getColumnIndex("deal_order");
        int successRateCol = mCursor.getColumnIndex("success_rate");
        int setnameCol = mCursor.getColumnIndex("setname");
        int shortTitleCol = mCursor.getColumnIndex("short_title");
        int merchantIdCol = mCursor.getColumnIndex("merchant_id");
        int sourceCol = mCursor.getColumnIndex("source");
        int printableCol = mCursor.getColumnIndex("printable");

        // retrieve the values from the cursor
        long rowId = mCursor.getLong(rowidCol);
        int added = mCursor.getInt(addedCol);
        String imgurl = mCursor.getString(imgurlCol);
        String title = mCursor.getString(titleCol);
        String link = mCursor.getString(linkCol);
        String description = mCursor.getString(descCol);
        String merchant = mCursor.getString(merchCol);
        long expDate = mCursor.getLong(expdateCol);
        int avail = mCursor.getInt(availCol);
        String type = mCursor.getString(typeCol);
        String couponCode = mCursor.getString(couponCodeCol);
        String order = mCursor.getString(orderCol);
        String successRate = mCursor.getString(successRateCol);
        String setname = mCursor.getString(setnameCol);
        String shortTitle = mCursor.getString(shortTitleCol);
        String merchantId = mCursor.getString(merchantIdCol);
        String source = mCursor.getString(sourceCol);
        // Only a stored 1 counts as printable; any other integer gives false.
        boolean printable = mCursor.getInt(printableCol) == 1 ? true : false;

        // determine whether the deal is expired
        boolean expired = expDate < System.currentTimeMillis() + TimeZone.getTimeZone("EST").getRawOffset();
        // Recomputed from the current time on each bind, independent of which section the row sits
        // under.
        item.setExpired(expired);

        // construct a DealObject from all the values
        DealObject deal = new DealObject();
        deal.setDbRowId(rowId);
        deal.setDateAdded(added);
        deal.setTitle(title);
        deal.setLink(link);
        deal.setImgUrl(imgurl);
        deal.setDescription(description);
        deal.setMerchant(merchant);
        deal.setAvail(avail);
        deal.setType(type);
        deal.setCouponCode(couponCode);
        deal.setExpDate(expDate);
        deal.setOrder(order);
        deal.setSuccessRate(successRate);
        deal.setSetName(setname);
        deal.setShortTitle(shortTitle);
        deal.setMerchantId(merchantId);
        deal.setSource(source);
        deal.setPrintable(printable);
        
        // set the DealObject in the DealItemLayout
        item.setDealItem(deal);
        
        //Update the check boxes
        item.setCheckboxVisible(mIsCheckable);
        //If this item is selected, set the boolean to true, then update UI
        if (mIsCheckable && mSelectedPositions.contains(position)) {
            // Checked state shows only in checkable mode, so leaving that mode unchecks rows on
            // screen without emptying mSelectedPositions.
            item.setChecked(true);
        }else {
            item.setChecked(false);
        }
        
        //If the view above is a section header, hide the divider line(so when going from section header to regular row)
        if (isSectionHeader(position -1)) {
            // A row directly below a header drops its divider, so no line appears between the
            // header and the first row.
            item.showDivider(false);
        } else{
            item.showDivider(true);
        }
        
	} 
	
	    /* Multiselect methods */
	
	public void setCheckableMode(boolean isCheckable) {
        //Set the checking mode, then update all views
        mIsCheckable = isCheckable;
        // Rebinding every visible row applies the new checkbox visibility.
        notifyDataSetChanged();
    }

    @Override
    public void selectAll() {
        
        // Only non-header positions are added and duplicates are skipped, so calling this again
        // leaves the selection unchanged.
        for (int i = 0; i< getCount(); i++) {
           if (!isSectionHeader(i)) {
               //Add everything that is not already selected to the selected list
               if (!mSelectedPositions.contains(i)) {
                   mSelectedPositions.add(i);
               }
           }
        }
        notifyDataSetChanged();
    }
    
    //Empty the mSelecterdPositions list
    @Override
    public void clearAll() {
        for (int i = 0; i < getCount(); i++) {
            if (!isSectionHeader(i)) {
                // Integer.valueOf makes this remove(Object), which deletes by value; a bare int
                // would call remove(int) and drop the element at that index instead.
                mSelectedPositions.remove(Integer.valueOf(i));
           }
        }
        
        notifyDataSetChanged();
    }
    
    /**
     * Select a single item from the list
     * @param position
     */
    public void selectItem(int position) {
        // Header positions are ignored, but the adapter is notified either way.
        if (!isSectionHeader(position)) {
            if (!mSelectedPositions.contains(position)) {
                mSelectedPositions.add(position);
           }
        }
        
        notifyDataSetChanged();
    }
    
    /**
     * Clear a single item from the list
     * @param position
     */
    public void clearItem(int position) {
        if (!isSectionHeader(position)) {
            mSelectedPositions.remove(Integer.valueOf(position));
        }
        
        notifyDataSetChanged();
    }
    
   /*
    * Utility function to be selected, or if it was selected, clear it
    */
   public void toggleItem(int position) {
       // Both branches ignore header positions, so toggling a header only refreshes the list.
       if (mSelectedPositions.contains(position)) {
           clearItem(position);
       }else {
           selectItem(position);
       }
   }
    
    public int getSelectedCount() {
        return mSelectedPositions.size();
    }
    
    public boolean areAllItemsSelected() {
        // selectAll adds only non-header positions, so after selectAll the size matches the
        // cursor's row count.
        return mSelectedPositions.size() == mCursor.getCount();
    }
    
    public boolean areAllItemsCleared() {
        return mSelectedPositions.size() == 0;
    }
    
    public int[] getSelectedPositions() {
        // Copies the positions in selection order, the form the fragment saves in its instance
        // state and later passes back through selectItem.
        int[] positions = new int[mSelectedPositions.size()];
        for (int i =0; i < mSelectedPositions.size(); i++) {
           positions[i] = mSelectedPositions.get(i);
        }
        return positions;
    }
    
    public long[] getSelectedRowIds() {
        long rowIds[] = new long[mSelectedPositions.size()];
        for (int i = 0; i < mSelectedPositions.size(); i++) {
            int selectedPos = mSelectedPositions.get(i);
            // Maps each stored list position back to its cursor row the same way bindItemView does
            // before reading _id; this leaves the cursor on the last selected row.
            mCursor.moveToPosition(selectedPos - getHeaderCount(selectedPos));
            int rowIdCol = mCursor.getColumnIndex("_id");
            long rowId = mCursor.getLong(rowIdCol);
            rowIds[i] = rowId;
        }
        return rowIds;
    }
	
    public void setSelectedPositions(int[] selected) {
        for (int i = 0; i<selected.length; i++) {
            // Each selectItem notifies the adapter, so restoring n positions triggers n refreshes;
            // header positions and duplicates are skipped.
            selectItem(selected[i]); //This will update the adapter as soon as possible
        }
    }

}
