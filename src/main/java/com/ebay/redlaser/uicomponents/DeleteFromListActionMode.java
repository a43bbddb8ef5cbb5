/*
 * Removes each selected history row from the list identified by mHistoryListId, and clears that
 * row's selection right after removing it.
 */
package com.ebay.redlaser.uicomponents;

import android.app.Activity;

import com.ebay.redlaser.common.DatabaseHelper;

public class DeleteFromListActionMode extends DeleteActionMode {

	long mHistoryListId;
	
	public DeleteFromListActionMode(Activity activity, CheckableAdapterInterface checkableListener, ActionModeListener listener, long listRowId) {
		super(activity, checkableListener, listener);
		this.mHistoryListId = listRowId;
	}

	@Override
	protected void deleteItems() {			
		long[] rowIds = mCheckableListener.getSelectedRowIds();
		// Both arrays are taken before the loop, in the same selection order, so index i pairs a
		// row id with its position. Clearing items inside the loop does not shift these arrays.
		int[] positions = mCheckableListener.getSelectedPositions();
		
		for(int i = 0; i < rowIds.length; i++) {
			DatabaseHelper.getInstance(mActivity).deleteItemFromList(mHistoryListId, rowIds[i]);
			mCheckableListener.clearItem(positions[i]);
		}
	}
}
