/*
 * Deletes each selected row by id from the table named in mTable, and clears that row's selection
 * right after deleting it.
 */
package com.ebay.redlaser.uicomponents;

import android.app.Activity;

import com.ebay.redlaser.common.DatabaseHelper;

public class DeleteFromTableActionMode extends DeleteActionMode {

	String mTable;
	
	public DeleteFromTableActionMode(Activity activity, CheckableAdapterInterface checkableListener, ActionModeListener listener, String table) {
		super(activity, checkableListener, listener);
		mTable = table;
	}

	@Override
	protected void deleteItems() {
		// get row ids of items and delete them all		
		long[] rowIds = mCheckableListener.getSelectedRowIds();
		// Both arrays are taken before the loop, in the same selection order, so index i pairs a
		// row id with its adapter position even as clearItem changes the live selection.
		int[] positions = mCheckableListener.getSelectedPositions();
		
		for(int i = 0; i < rowIds.length; i++) {
			DatabaseHelper.getInstance(mActivity).delete(mTable, rowIds[i]);
			mCheckableListener.clearItem(positions[i]);
		}		
	}
}
