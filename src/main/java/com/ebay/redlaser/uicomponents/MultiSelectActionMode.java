/*
 * Base callback for a multi-select action bar mode. It adds one action item whose label depends on
 * the mode name, plus a select-all/deselect-all toggle. It forwards create, update and destroy
 * events to an ActionModeListener tagged with that name. Selection state lives in the
 * CheckableAdapterInterface, which this class queries and drives, and subclasses supply
 * performAction for taps on the action item.
 */
package com.ebay.redlaser.uicomponents;

import android.app.Activity;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ebay.redlaser.R;

public abstract class MultiSelectActionMode implements ActionMode.Callback {
	
	public static final String ACTION_MODE_SHARE = "share";
	public static final String ACTION_MODE_DELETE = "delete";
	public static final String ACTION_MODE_LIST = "list";
	public static final String ACTION_MODE_LOAD_SAMPLE = "load_sample";
	
	Activity mActivity;
	ActionModeListener mListener;
	CheckableAdapterInterface mCheckableListener;
	
	MenuItem mActionItem = null;
	MenuItem mSelectItem = null;
	/**
	 * One of the ACTION_MODE_ constants; it picks the action item's label and is passed back with
	 * every listener callback.
	 */
	protected String mActionModeName;
	
	public MultiSelectActionMode(Activity activity, CheckableAdapterInterface checkableListener, 
			ActionModeListener listener, String actionModeName) {
		mActivity = activity;
		mCheckableListener = checkableListener;
		mListener = listener;
		mActionModeName = actionModeName;
	}
	
	/**
	 * Every later selection query and select-all toggle goes to the adapter set here.
	 */
	public void setCheckableAdapter(CheckableAdapterInterface checkableListener) {
		mCheckableListener = checkableListener;
	}
	
	public int[] getSelectedPositions() {
		return mCheckableListener.getSelectedPositions();
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		setSelectClearAllOption();
		mListener.onActionModeCreate(mActionModeName);
		return true;
	}
	
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

		// Menu items are created here rather than in onCreateActionMode. Until this runs,
		// mSelectItem is null, so the setSelectClearAllOption call at creation leaves no title to
		// change.
		mActionItem = setActionMenuItem(menu);		
		
		mSelectItem = menu.add(Menu.NONE, R.id.menu_action_mode_select, Menu.NONE, 
				mActivity.getResources().getString(R.string.action_mode_select_all));
		mSelectItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				
		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_action_mode_select:
			setSelectClearAllOption();
			// The toggle acts on the current state: if every item is selected it clears them all,
			// otherwise it selects all. The relabel afterwards then offers the opposite choice, so
			// after clearAll the item reads select all.
			if (!mCheckableListener.areAllItemsSelected()) {
				mCheckableListener.selectAll();			
			} else {
				mCheckableListener.clearAll();
			}
			setSelectClearAllOption();
			mListener.onActionModeUpdate(mActionModeName);
			break;
		case R.id.menu_action_mode_action:
			// The subclass decides what the action does and whether the mode finishes.
			performAction(mode);
			break;
		default:
			break;
		}
		
		return true;
	}	    

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		mListener.onActionModeDestroy(mActionModeName);
	}
	
	/**
	 * Change the select/deselect all menu item to match 
	 * the current state of select/deselection
	 */
	public void setSelectClearAllOption() {
		if (!mCheckableListener.areAllItemsSelected()) {
			if (mSelectItem != null)
				mSelectItem.setTitle(mActivity.getResources().getString(R.string.action_mode_select_all));
		} else {
			if (mSelectItem != null)
				mSelectItem.setTitle(mActivity.getResources().getString(R.string.action_mode_deselect_all));
		}
	}
	
	/**
	 * Returns null and adds no action item when the mode name is null or matches none of the four
	 * constants. Each known name gets the same item id, so onActionItemClicked routes any of them
	 * to performAction.
	 */
	private MenuItem setActionMenuItem(Menu menu) {
		MenuItem item = null;
		if (mActionModeName != null) {
			if (mActionModeName.equals(ACTION_MODE_SHARE)) {
				item = menu.add(Menu.NONE, R.id.menu_action_mode_action, Menu.NONE, 
						mActivity.getResources().getString(R.string.history_option_share_items));
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			} else if (mActionModeName.equals(ACTION_MODE_DELETE)) {
				item = menu.add(Menu.NONE, R.id.menu_action_mode_action, Menu.NONE, 
						mActivity.getResources().getString(R.string.delete_items_menu));
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			} else if (mActionModeName.equals(ACTION_MODE_LIST)) {
				item = menu.add(Menu.NONE, R.id.menu_action_mode_action, Menu.NONE, 
						mActivity.getResources().getString(R.string.add_to_list));
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			} else if (mActionModeName.equals(ACTION_MODE_LOAD_SAMPLE)) {
				item = menu.add(Menu.NONE, R.id.menu_action_mode_action, Menu.NONE, 
						mActivity.getResources().getString(R.string.add_items));
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}
		}
		return item;
	}
	
	abstract void performAction(ActionMode mode);
}
