package com.ebay.redlaser.uicomponents;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Array adapter that seperates based on headers
 *
 * @param <T>
 */
public abstract class SeparatedArrayAdapter<T> extends ArrayAdapter<T> implements SeparatedAdapterInterface {

	/**
	 * Header rows that getCount adds to the element count; calculateSectionHeaders must keep it
	 * equal to the header entries.
	 */
	protected int mSeparatorCount = 0;
	/**
	 * Keys are list positions counting header rows; a position is a header only if its entry has a
	 * non-empty title.
	 */
	protected LinkedHashMap<Integer, SectionsIndexerObject> mSectionsIndexer = new LinkedHashMap<Integer, SectionsIndexerObject>();
	protected ArrayList<T> mObjects = new ArrayList<T>();
	protected Context mContext;
	
	public SeparatedArrayAdapter(Context context, int resource, ArrayList<T> elements) {
		super(context, resource, elements);
		mContext = context;
		// getCount counts this list, so it must hold data elements only, never header rows.
		mObjects = elements;		
		// This runs before the subclass constructor body and field initialisers, so an override
		// cannot rely on subclass fields here.
		calculateSectionHeaders();
	}
	
	@Override
	public int getCount() {
		// For example, 10 elements and 3 headers give 13 rows.
		return mObjects.size() + mSeparatorCount;
	}
	
	/**
	 * Returns a view to be used as a section header
	 */
	public View getHeaderView() {
		return new ListSectionHeaderView(mContext);
	}
	
	public int getItemViewType(int position) {		
		return isSectionHeader(position) ? 
			SeparatedAdapterInterface.VIEW_TYPE_HEADER : 
				SeparatedAdapterInterface.VIEW_TYPE_NORMAL;
	}
	
	@Override
	public int getViewTypeCount() {
		return SeparatedAdapterInterface.VIEW_TYPE_COUNT;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return !isSectionHeader(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		if (getItemViewType(position) == SeparatedAdapterInterface.VIEW_TYPE_HEADER) {
			// A recycled view of the other kind is replaced, so a header view is never bound as an
			// item or the reverse.
			if (convertView == null || !(convertView instanceof ListSectionHeaderView))
				convertView = getHeaderView();
			bindHeaderView(convertView, position);
		} else {
			if (convertView == null || convertView instanceof ListSectionHeaderView)
				convertView = getItemView();			
			bindItemView(convertView, position);
		}
		return convertView;
	}
	
	/**
	 * Returns whether or not an item at a given position
	 * is a section header.
	 */
	public boolean isSectionHeader(int position) {
		boolean isHeader = false;
		try {
			SectionsIndexerObject indexerObject;
			indexerObject = mSectionsIndexer.get(position);
			if (indexerObject != null) {	
				// An entry whose title is empty counts as a normal row.
				if (!indexerObject.headerTitle.equals("")) {
					isHeader = true;	
				}
			}
		} catch (IndexOutOfBoundsException e) {
			isHeader = false;
		}
		return isHeader;
	}
	
	/**
	 * Returns the number of elements in a section.
	 * This excludes section separators.
	 */
	public int getHeaderCount(int position) {
		SectionsIndexerObject indexerObject;
		indexerObject = mSectionsIndexer.get(position);
		// Only valid for positions with an indexer entry; any other position throws
		// NullPointerException.
		return indexerObject.headerCount;
	}
	
	
	/**
	 * Binds a header view for a specific position
	 * 
	 * @param v The view to bind
	 * @param position The position of the view
	 */
	public void bindHeaderView(View v, int position) {
		ListSectionHeaderView headerView = (ListSectionHeaderView)v; 
		SectionsIndexerObject indexerObject;
		indexerObject = mSectionsIndexer.get(position);
		headerView.setTitle(indexerObject.headerTitle);
		headerView.setColor(indexerObject.headerColor);
		// The view is disabled too, matching its header role.
		headerView.setEnabled(false);
	}
	
	/**
	 * Generates a view to use for the list
	 * 
	 * @return The view
	 */
	protected abstract View getItemView();
	
	/**
	 * Binds view for a particular item
	 * 
	 * @param v The view to bind
	 * @param position The position of the view
	 */
	protected abstract void bindItemView(View v, int position);

}
