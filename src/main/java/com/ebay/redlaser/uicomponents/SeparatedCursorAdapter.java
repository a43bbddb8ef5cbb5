/*
 * Cursor adapter that mixes section header rows with cursor rows. Subclasses fill mSectionsIndexer
 * and mSeparatorCount in calculateSectionHeaders, and every position-based method reads that map
 * to decide whether a row is a header. getView builds and binds header rows itself and hands other
 * rows to the subclass's getItemView and bindItemView.
 */
package com.ebay.redlaser.uicomponents;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ebay.redlaser.common.RedLaserApplication;
import com.ebay.redlaser.history.cache.ImageWorker;

import java.util.LinkedHashMap;

/**
 * Cursor adapter that separates items based on headers
 */
public abstract class SeparatedCursorAdapter extends CursorAdapter implements SeparatedAdapterInterface {

	protected int mSeparatorCount = 0;
	/**
	 * Keyed by list position, counting header rows. A position is a header only if it has an entry
	 * with a non-empty title.
	 */
	protected LinkedHashMap<Integer, SectionsIndexerObject> mSectionsIndexer = new LinkedHashMap<Integer, SectionsIndexerObject>();

	protected LayoutInflater mInflater;
	protected ImageWorker mImageWorker;
	
	public SeparatedCursorAdapter(Context context, Cursor cursor) {
		super(context, cursor, true);
		calculateSectionHeaders();

		// A non-null context must be an Activity whose application is RedLaserApplication. With a
		// null context, the inflater and image worker stay null.
		if (context != null) {
			RedLaserApplication app = (RedLaserApplication) ((Activity) context).getApplication();
			mImageWorker = app.getImageWorker();
			mInflater = LayoutInflater.from(mContext);
		}
	}

	public boolean isSectionHeader(int position) {
		SectionsIndexerObject indexerObject;
		indexerObject = mSectionsIndexer.get(position);
		return (indexerObject != null && !indexerObject.headerTitle.equals(""));
	}

	public int getHeaderCount(int position) {
		SectionsIndexerObject indexerObject;
		indexerObject = mSectionsIndexer.get(position);
		return indexerObject.headerCount;
	}

	/**
	 * Headers are recomputed before observers are told, so the count and header positions they
	 * query already match the new data.
	 */
	@Override
	public void notifyDataSetChanged() {
		calculateSectionHeaders();
		super.notifyDataSetChanged();
	}

	/**
	 * Cursor rows plus header rows; for example, 10 rows and 3 headers give 13 list positions.
	 */
	@Override
	public int getCount() {
		return (mCursor.getCount() + mSeparatorCount);
	}

	@Override
	public int getViewTypeCount() {
		return SeparatedAdapterInterface.VIEW_TYPE_COUNT;
	}

	@Override
	public boolean isEnabled(int position) {
		return (isSectionHeader(position))? false : super.isEnabled(position);
	}

	@Override
	public int getItemViewType(int position) {
		return isSectionHeader(position)? SeparatedAdapterInterface.VIEW_TYPE_HEADER : SeparatedAdapterInterface.VIEW_TYPE_NORMAL;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (getItemViewType(position) == SeparatedAdapterInterface.VIEW_TYPE_HEADER) {
			if (convertView == null || !(convertView instanceof ListSectionHeaderView)) {
				convertView = getHeaderView();
			}
			bindHeaderView(convertView, position);
		} else {
			if (convertView == null || convertView instanceof ListSectionHeaderView) {
				convertView = getItemView();
			}
			bindItemView(convertView, position);
		} 

		return convertView;
	}

	/**
	 * getView never calls the CursorAdapter version, so neither this method nor newView is used by
	 * it; item views come from getItemView instead.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}

	public void bindHeaderView(View v, int position) {
		ListSectionHeaderView headerView = (ListSectionHeaderView)v; 
		SectionsIndexerObject indexerObject;
		indexerObject = mSectionsIndexer.get(position);
		headerView.setTitle(indexerObject.headerTitle);
		headerView.setColor(indexerObject.headerColor);
		headerView.setEnabled(false);
	}

	public View getHeaderView() {
		return new ListSectionHeaderView(mContext);
	}

	protected abstract View getItemView();

	protected abstract void bindItemView(View v, int position);

}
