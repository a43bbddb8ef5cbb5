/*
 * The shared delete action. With nothing selected, it shows a no-selection dialog and keeps the
 * mode open. Otherwise it runs the subclass's deleteItems, tells the listener under the name
 * "delete" that the data changed, and finishes the mode.
 */
package com.ebay.redlaser.uicomponents;

import android.app.Activity;

import com.actionbarsherlock.view.ActionMode;
import com.ebay.redlaser.utils.DialogUtils;

public abstract class DeleteActionMode extends MultiSelectActionMode {

	public DeleteActionMode(Activity activity, CheckableAdapterInterface checkableListener, ActionModeListener listener) {
		super(activity, checkableListener, listener, "delete");
	}

	@Override
	void performAction(ActionMode mode) {
		if(mCheckableListener.getSelectedCount() == 0) {
			DialogUtils.showNoSelectedItemsDialog(mActivity).show();
		} else {
			deleteItems();
			// This runs after deleteItems, so the listener reacts to data that has already been
			// deleted.
			mListener.onActionModeUpdate(mActionModeName);
			mode.finish();
		}
	}
	
	protected abstract void deleteItems();
}
