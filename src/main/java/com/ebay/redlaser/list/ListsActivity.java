/*
 * Shows the saved lists, except the one named History, in a ListView backed by a SQLite query that
 * also counts each list's mapped items. When there are no lists it shows an empty-state layout
 * with a create prompt instead. onCreate opens the readable database and runs the first query.
 * Each onResume re-runs it through requery, then setupList builds a fresh ListsAdapter on the new
 * cursor. Creating and editing both go through ListDialogFragment, whose onIconDialogDismiss
 * callback calls requery so changes appear. listIndex and listTop carry the scroll position across
 * recreation: onSaveInstanceState writes them and setupList applies them.
 */
package com.ebay.redlaser.list;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.ebay.redlaser.R;
import com.ebay.redlaser.ViewServer;
import com.ebay.redlaser.common.BaseActionBarActivity;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;
import com.ebay.redlaser.utils.Util;

public class ListsActivity extends BaseActionBarActivity implements ListDialogFragment.ListDialogFragmentListener {
	
	/**
	 * Opened once in setupDb and reused by requery and openList.
	 */
	private SQLiteDatabase mDb = null;
	/**
	 * The cursor the current adapter reads; requery closes and replaces it, and onDestroy closes
	 * the last one.
	 */
	private Cursor mCursor = null;
	/**
	 * The row the context menu was opened on, set in onCreateContextMenu and passed to deleteList.
	 */
	private ListsItem mSelectedItem = null;
	private LinearLayout mCreateListView;
	private ListView mListView;
	ListsAdapter mAdapter;
	/**
	 * First visible adapter position; -1 means there is nothing to restore, so setupList skips
	 * setSelectionFromTop.
	 */
	private int listIndex = -1;
	/**
	 * Pixel offset of that first visible row's top edge, paired with listIndex in
	 * setSelectionFromTop.
	 */
	private int listTop = 0;
	/**
	 * A separate ListsItem shown as the context menu header, because the pressed row itself stays
	 * attached to the ListView.
	 */
	private ListsItem mContextHeader;
	/**
	 * Static, so it keeps the dialog most recently shown by showBuilderDialog.
	 */
	static ListDialogFragment mDialogFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.lists_view);
		
		// Set startup launch in preferences
		boolean isNotFirst = getSharedPreferences("redlaser_prefs", Context.MODE_PRIVATE).getBoolean("pref_startup_lists", false);
		// The flag is written only while it is still false, so later launches skip the write.
		if (!isNotFirst) {
			SharedPreferences.Editor ed = getSharedPreferences("redlaser_prefs", Context.MODE_PRIVATE).edit();
			ed.putBoolean("pref_startup_lists", true);
			ed.commit();
		}
		
		// Non-null only when the activity is recreated; the restored values are applied in
		// setupList once the adapter exists.
		if (savedInstanceState != null) {
			listIndex = savedInstanceState.getInt("listIndex");
			listTop = savedInstanceState.getInt("listTop");
		}
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.lists_caps);
		
		// The first cursor must exist before onResume, because requery closes mCursor before
		// querying again.
		setupDb();
		
		ViewServer.get(this).addWindow(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// On the first resume mAdapter is still null, so requery only replaces the cursor and
		// setupList builds the adapter on it.
		requery();
		setupList();
		
		ViewServer.get(this).setFocusedWindow(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false hides the options menu while there are no lists; setupEmptyView calls
		// invalidateOptionsMenu after each rebuild, so this check runs again.
		if (mAdapter != null) {
			if (mAdapter.isEmpty()) return false;
		}
		new MenuInflater(this).inflate(R.menu.lists_options, menu);
		
		// menu_add uses a custom action view; the icon-and-text layout is added into it and
		// carries the click handler that opens the create dialog.
		LinearLayout layout = (LinearLayout)menu.findItem(R.id.menu_add).getActionView();
		View inflatedView = getLayoutInflater().inflate(R.layout.actionbar_singlewithtext_layout, null);
		ImageView icon = (ImageView)inflatedView.findViewById(R.id.icon);
		icon.setImageDrawable(getResources().getDrawable(R.drawable.bar_addtolist));
		TextView text = (TextView)inflatedView.findViewById(R.id.text);
		// Only the en_US locale gets an upper-cased label; other locales keep the translated
		// string as is.
		if (Util.getLocale(this).equals("en_US")) {
			text.setText(getResources().getString(R.string.list_create).toUpperCase());
		} else {
			text.setText(getResources().getString(R.string.list_create));
		}
		
		layout.addView(inflatedView);
		inflatedView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBuilderDialog(null);
			}
		});

		return true;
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
			mContextHeader = new ListsItem(this, mAdapter.mInflater);
		} else {
			if (mContextHeader.getParent() != null) {
				((ViewGroup) mContextHeader.getParent()).removeView(mContextHeader);
			}
		}
		// Copies the name, count text and icon drawable only; the header's type and row id are not
		// set.
		mSelectedItem.copyTo(mContextHeader);
		menu.setHeaderView(mContextHeader);
		
		android.view.MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.listscontext, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		
		TrackingUtils.TrackingEvent event = (new TrackingUtils(this)).new TrackingEvent();
		
		// Exact class match, so only list rows act on the choice; any other target view falls
		// through to the superclass.
		if (info.targetView.getClass().equals(ListsItem.class)) {
			ListsItem listsItem = (ListsItem) info.targetView;
			switch(item.getItemId()) {
			case R.id.delete_context_menu_id:
				event.eventType = "ANDR.TAPPED_DELETE_LISTS";
				// A single list is deleted per tap, so the count is always 1.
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
			// For example, first visible position 4 whose top sits at -30 px is restored with that
			// row 30 px scrolled off the top. The catch covers mListView still being null before
			// setupList has run; the field values held at that point are saved instead.
			listIndex = mListView.getFirstVisiblePosition();
			View v = mListView.getChildAt(0);
			listTop = (v == null) ? 0 : v.getTop();
		} catch (Throwable t) { t.printStackTrace(); }
		outState.putInt("listIndex", listIndex);
		outState.putInt("listTop", listTop);
		
		super.onSaveInstanceState(outState);
	}
	
	private void deleteList(ListsItem listsItem) {
		// Deletes by list name, not row id; requery then rebuilds the adapter and the empty-state
		// view.
		String listName = listsItem.getName();
		DatabaseHelper.getInstance(this).deleteList(listName);
		requery();
	}
	
	private void editList(ListsItem listsItem) {
		// Title and type let the dialog fill in the current values; showBuilderDialog adds
		// dialogType to this same bundle.
		Bundle args = new Bundle();
		args.putString("listTitle", listsItem.getName());
		args.putInt("listType", listsItem.getType());
		showBuilderDialog(args);
	}
	
	private void setupDb() {
		mDb = DatabaseHelper.getInstance(this).getReadableDatabase();
		// The LEFT OUTER JOIN keeps lists with no mappings, and COUNT(fk_listid) counts only
		// non-null keys, so such a list gets 0 rather than 1. Rows come newest first by the added
		// column.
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
		// replaced. After that a new adapter is attached, since the old one still holds the closed
		// cursor.
		if (mAdapter != null) {
			mAdapter = new ListsAdapter(this, mCursor, true);
	        mListView.setAdapter(mAdapter);
	        setupEmptyView();
		}
	}
	
	private void setupList() {
		mListView = (ListView)findViewById(R.id.list);
		// setupList runs on every resume, so the footer is added only the first time; passing
		// false for isSelectable keeps it from being clickable.
		if (mListView.getFooterViewsCount() == 0) {
			View footer = getLayoutInflater().inflate(R.layout.splitactionbar_view_footer, null);
			mListView.addFooterView(footer, null, false);
		}
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
				// Exact class match so taps on the footer are ignored.
				if (v.getClass().equals(ListsItem.class)) {
					ListsItem listsItem = (ListsItem) v;
					openList(listsItem);
				}
			}
			
		});
		
		mAdapter = new ListsAdapter(ListsActivity.this, mCursor, true);
        mListView.setAdapter(mAdapter);
        setupEmptyView();
        
        // Restores the scroll position saved in onSaveInstanceState.
        if (listIndex != -1) {
			mListView.setSelectionFromTop(listIndex, listTop);
		}
        
        // Makes a long press on a row call onCreateContextMenu.
        registerForContextMenu(mListView);
        
        TextView listsTitle = (TextView)findViewById(R.id.lists_title);
        listsTitle.setText(getResources().getString(R.string.lists).toUpperCase());
	}
	
	private void setupEmptyView() {
		mCreateListView = (LinearLayout)findViewById(R.id.create_list_layout);
		mCreateListView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TrackingUtils.TrackingEvent event = (new TrackingUtils(ListsActivity.this)).new TrackingEvent();
				event.eventType = "ANDR.TAPPED_CREATE_LIST_CELL";
				TrackingService.trackEvent(event);
				
				showBuilderDialog(null);
			}
		});
		
		LinearLayout emptyLayout = (LinearLayout)findViewById(R.id.empty_layout);
		LinearLayout listLayout = (LinearLayout)findViewById(R.id.list_layout);
		// The choice follows the adapter's row count, which does not include the footer.
		if (mAdapter.isEmpty()) {
			emptyLayout.setVisibility(LinearLayout.VISIBLE);
			listLayout.setVisibility(LinearLayout.GONE);
		} else {
			emptyLayout.setVisibility(LinearLayout.GONE);
			listLayout.setVisibility(LinearLayout.VISIBLE);
		}
		
		// Re-runs onCreateOptionsMenu so the menu is hidden or shown to match the new empty state.
		invalidateOptionsMenu();
	}
	
	private void openList(ListsItem listsItem) {
    	String sqlLastVisited = "SELECT * FROM list_mapping WHERE fk_listid=" + listsItem.mRowId;
    	Cursor c = mDb.rawQuery(sqlLastVisited, null);
    	// ListActivity gets the list by its name in the list_name extra.
    	Intent intent = new Intent(this, ListActivity.class);
    	intent.putExtra("list_name", listsItem.getName());
    	startActivity(intent);
    	c.close();
	}
	
	private void showBuilderDialog(Bundle args) {
		// If the shared dialog is already resumed, the call does nothing, so repeated taps don't
		// show it twice.
		mDialogFragment = ListDialogFragment.getInstance();
		if (!mDialogFragment.isResumed()) {
			if (args == null) {
				args = new Bundle();
			}
			// Create and edit both use DIALOG_SET_LIST_TITLE; they differ only in whether the
			// bundle carries a title and type.
			args.putInt("dialogType", ListDialogFragment.DIALOG_SET_LIST_TITLE);
			mDialogFragment.setArguments(args);
			mDialogFragment.show(getSupportFragmentManager(), "setListTitle");
		}
	}
	
	/** Called when the inspected activity is destroyed. */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Closes whichever cursor requery left in place last.
		if (mCursor != null) {
			mCursor.close();
		}
		ViewServer.get(this).removeWindow(this);
	}

	@Override
	public void onIconDialogDismiss() {
		// Called when the create or edit dialog is dismissed, so the list shows its changes.
		requery();
	}
}
