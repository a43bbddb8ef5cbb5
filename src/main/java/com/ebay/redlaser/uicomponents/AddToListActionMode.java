package com.ebay.redlaser.uicomponents;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.view.ActionMode;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.list.ListActivity;
import com.ebay.redlaser.list.ListDialogFragment;
import com.ebay.redlaser.utils.DialogUtils;

/**
 * Adds checked items to the given list, or asks which list to use when none was given.
 */
public class AddToListActionMode extends MultiSelectActionMode {
	
	String mListName = null;
	Fragment mFragment = null;
	
	public AddToListActionMode(Activity activity, CheckableAdapterInterface checkableListener, ActionModeListener listener, String listName, Fragment fragment) {
		super(activity, checkableListener, listener, "list");
		this.mListName = listName;
		this.mFragment = fragment;
	}

	@Override
	void performAction(ActionMode mode) {
		
		// With nothing checked, only a notice is shown and the mode stays open.
		if(mCheckableListener.getSelectedCount() == 0) {
			DialogUtils.showNoSelectedItemsDialog(mActivity).show();
		} else {
			// if the user is adding to an existing list, just add the items to the list
			if(mListName != null) {
				long[] rowIds = mCheckableListener.getSelectedRowIds();
				DatabaseHelper.getInstance(mActivity).addItemsToList(null, rowIds, mListName, true);
				// refresh the listfragment if in the listactivity
				if(mActivity.getClass().equals(ListActivity.class)) {
					((ListActivity)mActivity).hideHistoryFragment();
					((ListActivity)mActivity).showListFragment();
					// The exact class is compared, so subclasses of ListActivity and other hosts
					// leave the mode open after adding.
					mode.finish();
				}
			// otherwise show a dialog for list selection
			} else {
				showListDialog();
			}
		}
	}

	// shows dialog for adding items to lists
		private void showListDialog() {							
			SherlockDialogFragment dialogFragment = ListDialogFragment.getInstance();
			
			Bundle b = new Bundle();
			
			// pass the selected item rowIds to the dialog
			b.putInt("dialogType", ListDialogFragment.DIALOG_ADD_ITEMS_TO);
			// Database row ids are passed rather than adapter positions, so the dialog does not
			// depend on header offsets.
			b.putSerializable("selectedItems", mCheckableListener.getSelectedRowIds());
			
			dialogFragment.setArguments(b);
			// mFragment must be attached, or it has no fragment manager to show the dialog with.
			dialogFragment.show(mFragment.getFragmentManager(), "addItemsTo");
		}
}
