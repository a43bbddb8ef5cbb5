/*
 * Share variant of the multi-select mode. Tapping the action shares the selected rows and closes
 * the mode. If the mode closes without the share being handed off, onShareFinish is still
 * reported.
 */
package com.ebay.redlaser.uicomponents;

import android.app.Activity;

import com.actionbarsherlock.view.ActionMode;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.DialogUtils;
import com.ebay.redlaser.utils.ShareUtils;

public class ShareActionMode extends MultiSelectActionMode {
	
	ShareUtils.Callback mCallback;
	APITaskExecutor mTaskExecutor;		
	/**
	 * Set once sharing is handed to ShareUtils or finish is reported; while false, destroying the mode reports
	 * onShareFinish itself.
	 */
	private boolean mActionPerformed = false;
	
	public ShareActionMode(Activity activity, ShareUtils.Callback callback, APITaskExecutor taskExecutor,
			CheckableAdapterInterface checkableListener, ActionModeListener listener) {
		super(activity, checkableListener, listener, ACTION_MODE_SHARE);
		mTaskExecutor = taskExecutor;
		mCallback = callback;			
	}
	
	@Override
	void performAction(ActionMode mode) {
		// With nothing selected, only a dialog is shown and the mode stays open.
		if (mCheckableListener.getSelectedCount() == 0) {
			DialogUtils.showNoSelectedItemsDialog(mActivity).show();
		} else {
			long[] rowIds = mCheckableListener.getSelectedRowIds();			
			ShareUtils.ShareData shareData = ShareUtils.generateShareData(mActivity, rowIds);
			if (mTaskExecutor != null) {
				// The flag is set before mode.finish because finishing runs onDestroyActionMode,
				// which would otherwise report onShareFinish as well.
				mActionPerformed = true;
				ShareUtils.shareItem(mActivity, mCallback, mTaskExecutor, shareData.titles, shareData.barcodes, "multi_history", null);
			} else {
				mActionPerformed = true;
				mCallback.onShareFinish();
			}
			mode.finish();
		}
	}
	
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		super.onDestroyActionMode(mode);
		if (!mActionPerformed) {
			mCallback.onShareFinish();
		}
	}
}
