/*
 * Lays out the activity's sample items as a 24-row list under three section headers and records
 * which rows the user has checked. calculateSectionHeaders fills mSectionsIndexer for every list
 * position. bindItemView maps a position back to an item and draws its check state. The
 * CheckableAdapterInterface methods add or remove positions in mSelectedPositions and redraw
 * through notifyDataSetChanged. Selections are kept as list positions with headers counted, not as
 * item indexes, and header positions are never stored.
 */
package com.ebay.redlaser.settings;

import android.content.Context;
import android.view.View;

import com.ebay.redlaser.settings.SampleUpcItemLayout.SampleUpcItem;
import com.ebay.redlaser.uicomponents.CheckableAdapterInterface;
import com.ebay.redlaser.uicomponents.SectionsIndexerObject;
import com.ebay.redlaser.uicomponents.SeparatedArrayAdapter;

import java.util.ArrayList;

/**
 * Shows the sample UPCs under fixed section headers and keeps track of
 * which rows are selected.
 */
public class SampleUpcsArrayAdapter extends SeparatedArrayAdapter<SampleUpcItem>
        implements CheckableAdapterInterface {

    /**
     * List positions of checked rows, in the order they were picked; it holds no header positions
     * and no duplicates.
     */
    private ArrayList<Integer> mSelectedPositions = new ArrayList<Integer>();

    public SampleUpcsArrayAdapter(Context context, int textViewResourceId,
            ArrayList<SampleUpcItem>objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public void calculateSectionHeaders() {
        // nextHdr counts the headers placed so far. Each position stores it as headerCount before
        // the increment, so an item row records how many headers lie above it: positions 1 to 12
        // get 1, 14 to 17 get 2 and 19 to 23 get 3.
        int nextHdr = 0;
        // 24 is the 21 sample items plus three headers at 0, 13 and 18, matching the 12/4/5 split
        // of the activity's list.
        for (int i = 0; i < 24; i++) {
            if (i == 0) {
                SectionsIndexerObject item = new SectionsIndexerObject(mContext);
                item.headerCount = nextHdr;
                item.headerTitle = "ELECTRONICS";
                mSectionsIndexer.put(i, item);
                nextHdr++;
            } else if (i == 13) {
                SectionsIndexerObject item = new SectionsIndexerObject(mContext);
                item.headerCount = nextHdr;
                item.headerTitle = "FOOD";
                mSectionsIndexer.put(i, item);
                nextHdr++;
            } else if (i == 18) {
                SectionsIndexerObject item = new SectionsIndexerObject(mContext);
                item.headerCount = nextHdr;
                item.headerTitle = "BOOKS";
                mSectionsIndexer.put(i, item);
                nextHdr++;
            } else {
                // Positions that are not headers still get an entry, with an empty title.
                SectionsIndexerObject item = new SectionsIndexerObject(mContext);
                item.headerCount = nextHdr;
                item.headerTitle = "";
                mSectionsIndexer.put(i, item);
            }
        }
        mSeparatorCount = 3;
    }

    @Override
    protected View getItemView() {
        return new SampleUpcItemLayout(mContext);
    }

    @Override
    protected void bindItemView(View v, int position) {
        SampleUpcItemLayout item = (SampleUpcItemLayout)v;
        // Subtracting the headers above turns a list position into an index into mObjects. For
        // example, position 14, below the headers at 0 and 13, maps to index 12, the first food
        // item.
        SampleUpcItem sampleItem = mObjects.get(position - getHeaderCount(position));
        item.setSampleUpcItem(sampleItem);
        
        // A row directly beneath a header hides its divider.
        if (isSectionHeader(position - 1)) {
            item.setDividerVisibility(false);
        } else {
            item.setDividerVisibility(true);
        }
        // The check state is set in both branches, so the view shows only this position's state.
        if (mSelectedPositions.contains(position)) {
            item.setChecked(true);
        } else {
            item.setChecked(false);
        }
    }

    @Override
    public void setCheckableMode(boolean checkable) {
    }

    @Override
    public void selectAll() {
        for (int i = 0; i < getCount(); i++) {
            if (!isSectionHeader(i)) {
                if (!mSelectedPositions.contains(i)) {
                    mSelectedPositions.add(i);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void clearAll() {
        for (int i = 0; i < getCount(); i++) {
            if (!isSectionHeader(i)) {
                // The Integer cast picks remove(Object), which deletes the value i; without it,
                // remove(int) would delete the entry at index i instead.
                mSelectedPositions.remove((Integer) i);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void selectItem(int position) {
        if (!isSectionHeader(position)) {
            if (!mSelectedPositions.contains(position)) {
                mSelectedPositions.add(position);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void clearItem(int position) {
        if (!isSectionHeader(position)) {
            mSelectedPositions.remove((Integer) position);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getSelectedCount() {
        return mSelectedPositions.size();
    }

    @Override
    public void toggleItem(int position) {
        // A header position is never in the list, so it goes to selectItem, which ignores it but
        // still calls notifyDataSetChanged.
        if (mSelectedPositions.contains(position)) {
            clearItem(position);
        } else {
            selectItem(position);
        }
    }

    @Override
    public int[] getSelectedPositions() {
        // Returned in selection order and as list positions; callers must subtract the headers
        // above a position to reach an item index.
        int[] selected = new int[mSelectedPositions.size()];
        for (int i = 0; i < mSelectedPositions.size(); i++) {
            selected[i] = mSelectedPositions.get(i);
        }
        return selected;
    }

    @Override
    public long[] getSelectedRowIds() {
        return null;
    }

    @Override
    public void setSelectedPositions(int[] value) {
        // Each value goes through selectItem, so headers and repeats are dropped and the list is
        // refreshed once per value.
        for (int i = 0; i < value.length; i++) {
            selectItem(value[i]);
        }
    }

    @Override
    public boolean areAllItemsSelected() {
        // Headers and duplicates are never stored, so with 21 objects, 21 stored positions means
        // every item row is selected.
        return mSelectedPositions.size() == mObjects.size();
    }

    @Override
    public boolean areAllItemsCleared() {
        return mSelectedPositions.size() == 0;
    }
}
