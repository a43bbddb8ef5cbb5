/*
 * A fragment form of the lists screen. It uses the same query, adapter, context menu and
 * create/edit dialog as ListsActivity, but finds its views in mListsView and edits the options
 * menu the host activity supplies. onCreate opens the database and the first cursor, and
 * onCreateView inflates the layout and reads the saved scroll position. Each onResume requeries
 * and then rebuilds the list. The dialog gets this fragment as its target, and when empty the
 * title switches to a get-started string and the ListView is hidden.
 */
package com.ebay.redlaser.list;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ebay.redlaser.R;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;

public class ListsFragment extends SherlockFragment {
	
	private SQLiteDatabase mDb = null;
	private Cursor mCursor = null;
	private ListsItem mSelectedItem = null;
	private LinearLayout mCreateListView;
	private ListView mListView;
	ListsAdapter mAdapter;
	private int listIndex = -1;
	private int listTop = 0;
	private ListsItem mContextHeader;
	/**
	 * Static, so it keeps the dialog most recently shown by showBuilderDialog.
	 */
	static SherlockDialogFragment mDialogFragment;
	/**
	 * The root view from onCreateView; every view lookup goes through it, so setupList depends on
	 * onCreateView having run first.
	 */
	View mListsView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Needed for onPrepareOptionsMenu and onOptionsItemSelected to be called on this fragment.
		setHasOptionsMenu(true);
		
		// getActivity() in setupDb is already set by the time onCreate runs.
		setupDb();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mListsView = inflater.inflate(R.layout.lists_view, container, false);
		
		// The restored values are applied in setupList once the adapter exists.
		if (savedInstanceState != null) {
			listIndex = savedInstanceState.getInt("listIndex");
			listTop = savedInstanceState.getInt("listTop");
		}
		
		return mListsView;
	}
	

	
	@Override
	public void onResume() {
		super.onResume();
		requery();
		setupList();
	}
	
	@Override
	public void onDestroy() {
		// Closes whichever cursor requery left in place last.
		if (mCursor != null) {
			mCursor.close();
		}
		super.onDestroy();
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// Remove menu options that don't apply to lists
		menu.removeItem(R.id.menu_refresh);
		// The menu comes from the host activity, so items that belong to other screens are removed
		// here.
		menu.removeItem(R.id.menu_delete);
		menu.removeItem(R.id.menu_share);
		menu.removeItem(R.id.menu_add_new_card);
		menu.removeItem(R.id.menu_add_new_merchant);
		menu.removeItem(R.id.menu_edit_loyalty_card);
		menu.removeGroup(R.id.group_deal_coupon);
		menu.removeItem(R.id.menu_lists);
		
		// The first remaining item gets the scan icon: scan_red when SDK_INT is 17 or higher, and
		// the white variant with text at 16 and below.
		if(menu.getItem(0) != null && this.getActivity() != null
		   && getActivity().getResources() != null) {
			// Red scan button on API levels above 16 only
			if(android.os.Build.VERSION.SDK_INT > 16) {
				menu.getItem(0).setIcon(getActivity().getResources().getDrawable(R.drawable.scan_red));
			} else {
				menu.getItem(0).setIcon(getActivity().getResources().getDrawable(R.drawable.scan_with_text_white));
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		// Tracked as CREATE_LIST_ICON, apart from the empty-state cell, which records
		// CREATE_LIST_CELL.
		case R.id.menu_addtolist:
			TrackingUtils.TrackingEvent event = (new TrackingUtils(getActivity())).new TrackingEvent();
			event.eventType = "ANDR.TAPPED_CREATE_LIST_ICON";
			TrackingService.trackEvent(event);
			
			showBuilderDialog(null);
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu,
			View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Set the header
		mSelectedItem = (ListsItem)((AdapterView.AdapterContextMenuInfo)menuInfo).targetView;
		// The header is built once and reused; if an earlier menu left it attached, it is detached
		// first because a view can belong to only one parent.
		if (mContextHeader == null) {
			mContextHeader = new ListsItem(getActivity(), mAdapter.mInflater);
		} else {
			if (mContextHeader.getParent() != null) {
				((ViewGroup) mContextHeader.getParent()).removeView(mContextHeader);
			}
		}
		mSelectedItem.copyTo(mContextHeader);
		menu.setHeaderView(mContextHeader);
		
		// Uses the activity's platform inflater, since the context menu is a platform menu, not a
		// Sherlock one.
		android.view.MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.listscontext, menu);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		
		TrackingUtils.TrackingEvent event = (new TrackingUtils(getActivity())).new TrackingEvent();
		
		// Exact class match, so only list rows act on the choice; any other target view falls
		// through to the superclass.
		if (info.targetView.getClass().equals(ListsItem.class)) {
			ListsItem listsItem = (ListsItem) info.targetView;
			switch(item.getItemId()) {
			case R.id.delete_context_menu_id:
				event.eventType = "ANDR.TAPPED_DELETE_LISTS";
				event.addEventData("count",String.valueOf(1));
				TrackingService.trackEvent(event);
				
				deleteList(mSelectedItem);
				break;
			case R.id.edit_context_menu_id:
				event.eventType = "ANDR.TAPPED_EDIT_LISTS";
				TrackingService.trackEvent(event);
				editList(listsItem);
				break;
			}
		}
		
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		try {
			// The catch covers mListView still being null before setupList has run; the field
			// values held at that point are saved instead.
			listIndex = mListView.getFirstVisiblePosition();
			View v = mListView.getChildAt(0);
			listTop = (v == null) ? 0 : v.getTop();
		} catch (Throwable t) { t.printStackTrace(); }
		outState.putInt("listIndex", listIndex);
		outState.putInt("listTop", listTop);
		
		super.onSaveInstanceState(outState);
	}
	
	private void deleteList(ListsItem listsItem) {
		String listName = listsItem.getName();
		// Deletes by list name, then requery rebuilds the adapter and the empty-state view.
		DatabaseHelper.getInstance(getActivity()).deleteList(listName);
		requery();
	}
	
	private void editList(ListsItem listsItem) {
		Bundle args = new Bundle();
		args.putString("listTitle", listsItem.getName());
		args.putInt("listType", listsItem.getType());
		showBuilderDialog(args);
	}
	
	private void setupDb() {
		mDb = DatabaseHelper.getInstance(getActivity()).getReadableDatabase();
		// Same query as the activity: lists with no mappings count 0, History is left out, and
		// rows come newest first.
		String sql = "SELECT lists.*, COUNT(fk_listid) AS list_item_count " +
			"FROM lists " +
			"LEFT OUTER JOIN list_mapping ON lists._id = list_mapping.fk_listid " +
			"WHERE name != 'History' " +
			"GROUP BY lists._id " +
			"ORDER BY lists.added DESC";
		mCursor = mDb.rawQuery(sql, null);
	}
	
	public void requery() {
		mCursor.close(); // Close the old cursor before running the query again.
		String sql = "SELECT lists.*, COUNT(fk_listid) AS list_item_count " +
			"FROM lists " +
			"LEFT OUTER JOIN list_mapping ON lists._id = list_mapping.fk_listid " +
			"WHERE name != 'History' " +
			"GROUP BY lists._id " +
			"ORDER BY lists.added DESC";
		mCursor = mDb.rawQuery(sql, null);
		// Before setupList has run there is no adapter or ListView, so only the cursor is
		// replaced. After that a new adapter replaces the one holding the closed cursor.
		if (mAdapter != null) {
			mAdapter = new ListsAdapter(getActivity(), mCursor, true);
	        mListView.setAdapter(mAdapter);
	        setupEmptyView();
		}
	}
	
	private void setupList() {
		mListView = (ListView)mListsView.findViewById(R.id.list);
		// Added only the first time, because setupList runs on every resume.
		if (mListView.getFooterViewsCount() == 0) {
			View footer = getLayoutInflater(null).inflate(R.layout.splitactionbar_view_footer, null);
			mListView.addFooterView(footer, null, false);
		}
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
				if (v.getClass().equals(ListsItem.class)) {
					ListsItem listsItem = (ListsItem) v;
					openList(listsItem);
				}
			}
			
		});
		
		mAdapter = new ListsAdapter(getActivity(), mCursor, true);
        mListView.setAdapter(mAdapter);
        setupEmptyView();
        
        // Restores the scroll position read in onCreateView.
        if (listIndex != -1) {
			mListView.setSelectionFromTop(listIndex, listTop);
		}
        
        registerForContextMenu(mListView);
	}
	
	private void setupEmptyView() {
		mCreateListView = (LinearLayout)mListsView.findViewById(R.id.create_list_layout);
		mCreateListView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TrackingUtils.TrackingEvent event = (new TrackingUtils(getActivity())).new TrackingEvent();
				event.eventType = "ANDR.TAPPED_CREATE_LIST_CELL";
				TrackingService.trackEvent(event);
				
				showBuilderDialog(null);
			}
		});
		
		LinearLayout emptyLayout = (LinearLayout)mListsView.findViewById(R.id.empty_layout);
		TextView titleView = (TextView)mListsView.findViewById(R.id.lists_title);
		// When empty, the create prompt and empty layout show, the title reads get_started and the
		// ListView is hidden; otherwise the reverse, with the lists_caps title.
		if (mAdapter.isEmpty()) {
			mCreateListView.setVisibility(LinearLayout.VISIBLE);
			emptyLayout.setVisibility(LinearLayout.VISIBLE);
			titleView.setText(R.string.get_started);
			mListView.setVisibility(LinearLayout.GONE);
		} else {
			mCreateListView.setVisibility(LinearLayout.GONE);
			emptyLayout.setVisibility(LinearLayout.GONE);
			titleView.setText(R.string.lists_caps);
			mListView.setVisibility(LinearLayout.VISIBLE);
		}
	}
	
	private void openList(ListsItem listsItem) {
    	String sqlLastVisited = "SELECT * FROM list_mapping WHERE fk_listid=" + listsItem.mRowId;
    	Cursor c = mDb.rawQuery(sqlLastVisited, null);
    	// ListActivity gets the list by its name in the list_name extra.
    	Intent intent = new Intent(getActivity(), ListActivity.class);
    	intent.putExtra("list_name", listsItem.getName());
    	startActivity(intent);
    	c.close();
	}
	
	private void showBuilderDialog(Bundle args) {
		mDialogFragment = ListDialogFragment.getInstance();
		// Request code 5 with this fragment as target lets the dialog reach back to this fragment
		// through getTargetFragment.
		mDialogFragment.setTargetFragment(this, 5);
		if (args == null) {
			args = new Bundle();
		}
		// Create and edit both use DIALOG_SET_LIST_TITLE; they differ only in whether the bundle
		// carries a title and type.
		args.putInt("dialogType", ListDialogFragment.DIALOG_SET_LIST_TITLE);
		mDialogFragment.setArguments(args);
		mDialogFragment.show(getFragmentManager(), "setListTitle");
	}
}
