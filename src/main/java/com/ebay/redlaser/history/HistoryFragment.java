/*
 * Shows the saved scan history as a date-grouped list backed by a database cursor, and lets the
 * user open, delete, share or add entries to lists, either one at a time through a long-press menu
 * or several at once through action modes. onCreate reads the arguments and opens the history
 * cursors; each onResume rebuilds the adapter, restores checked rows and re-enters any saved
 * action mode; a local broadcast triggers a re-query whenever the history table changes. The mode
 * name string, the selected positions and the adapter are state shared by the menu handlers, the
 * action-mode callbacks and the resume path. It also fetches a rate-limited HTML ad into a WebView
 * strip, offers sample products until the user answers once, and periodically asks for a store
 * review.
 */
package com.ebay.redlaser.history;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ebay.redlaser.R;
import com.ebay.redlaser.ScanActivity;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.common.DensityMetricAccessor;
import com.ebay.redlaser.common.RedLaserApplication;
import com.ebay.redlaser.history.cache.ImageWorker;
import com.ebay.redlaser.home.HomeActivity;
import com.ebay.redlaser.list.ListActivity;
import com.ebay.redlaser.list.ListDialogFragment;
import com.ebay.redlaser.loyaltycards.LoyaltyCardsHomeActivity;
import com.ebay.redlaser.product.ProdInfoResultsParser;
import com.ebay.redlaser.product.ProductDetailsActivity;
import com.ebay.redlaser.product.ProductInfo;
import com.ebay.redlaser.qrcode.QRCodeActivity;
import com.ebay.redlaser.search.SearchHistoryActivity;
import com.ebay.redlaser.search.UpcUtility;
import com.ebay.redlaser.tasks.AbstractNetworkAsyncTask;
import com.ebay.redlaser.tasks.AsyncTaskObject;
import com.ebay.redlaser.tasks.NetworkTaskParameters;
import com.ebay.redlaser.tasks.ProductTaskParameters;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;
import com.ebay.redlaser.tracking.TrackingUtils.TrackingEvent;
import com.ebay.redlaser.uicomponents.ActionModeListener;
import com.ebay.redlaser.uicomponents.AddToListActionMode;
import com.ebay.redlaser.uicomponents.DateSeparatedProductListAdapter;
import com.ebay.redlaser.uicomponents.DeleteFromListActionMode;
import com.ebay.redlaser.uicomponents.MultiSelectActionMode;
import com.ebay.redlaser.uicomponents.ShareActionMode;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.Command;
import com.ebay.redlaser.utils.DialogUtils;
import com.ebay.redlaser.utils.ShareUtils;
import com.ebay.redlaser.utils.Util;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;
import com.ebay.redlaser.whereads.JsonParser;
import com.ebay.redlasersdk.BarcodeResult;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class HistoryFragment extends SherlockFragment implements ActionModeListener, IAPITaskExecutor, ShareUtils.Callback {

	private static final String TAG = "HistoryFragment";
	public static final String INTENT_EXTRA_SAMPLE_UPCS = "sampleUPCs";
	public static final String INTENT_EXTRA_SCAN_ON_STARTUP = "scanOnStartup";
	
	/**
	 * Argument key whose presence puts the fragment straight into "list" mode, picking history
	 * entries to add to the named list.
	 */
	public static final String ARG_ADD_TO_LIST_NAME = "addToListName";
	/**
	 * Argument key set when the list screen hosts this fragment to pick entries; together with
	 * "list" mode it switches the adapter to the add-from-history cursor.
	 */
	public static final String ARG_IS_DIRECT_FROM_LIST = "isDirectFromList";
	
    /**
     * Queues and runs this fragment's network tasks; onPause destroys it so no task outlives the
     * visible screen.
     */
    APITaskExecutor mTaskExecutor;
	
	/**
	 * Set each time nagForReview runs and read by its "later" command, so a deferral records when
	 * the dialog was offered.
	 */
	private long currentTimestamp;
	private SQLiteDatabase mDb = null;
	private Cursor mCursor = null;
	/**
	 * Built in setupDb from mAddToListName; it backs the adapter only when in "list" mode and
	 * opened directly from the list screen.
	 */
	private Cursor mAddListCursor = null;
	private DateSeparatedProductListAdapter mAdapter = null;
	private ListView mListView;
	/**
	 * Row id of the list named History; stays -1 until setupDb finds or creates that row.
	 */
	private long mHistoryListId = -1;
	protected long mAddToListId;
	private String mAddToListName;
	/**
	 * One header view reused across long presses; onCreateContextMenu detaches it from its
	 * previous parent first, since a view can have only one parent.
	 */
	private HistoryItemLayout mContextHeader;
	private LinearLayout mWhereAdLayout;
	private WebView mWhereAdView;
	private View mWhereListSpacer, mWhereActionbarSpacer;
	private ImageView mWhereAdCloseView;
	private Menu mOptionsMenu;
	private MenuItem mShareMenu;
	private ImageWorker mImageWorker;
	
	// multi-select
	private ActionMode mActionMode;
	private MultiSelectActionMode mActionModeCallback;
	/**
	 * "none" means plain browsing; the code compares it with "share", "delete" and "list" to pick
	 * an action mode, and saves it across recreation.
	 */
	private String mModeName = "none";
	/**
	 * Adapter positions of checked rows, carried across recreation in the saved bundle;
	 * onActionModeDestroy sets it to null.
	 */
	private int[] mSelectedItemsPositions = new int[] {};
	
	// "where" ads
	private WhereAdTask mWhereAdTask;
	/**
	 * A non-empty mWhereAdHtml means an ad is ready to show; the close button sets it back to
	 * null.
	 */
	private String mWhereAdHtml, mWhereAdLink;

	private String[] mSampleUPCs;
    /**
     * True only when the fragment was created without saved state, so a rotation neither
     * re-requests the ad nor re-sends the display tracking event.
     */
    private boolean isFirstLaunch = false;
    /**
     * True between onResume and onPause; the async tasks check it through isActive before touching
     * views or writing history.
     */
    private boolean mIsActive = false;
    
	private boolean mIsDirectFromList = false;
    
	/**
	 * getArgs must run before setupDb because the add-from-history cursor is built from
	 * mAddToListName read there; the review and sample-data prompts run on every creation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		mTaskExecutor = new APITaskExecutor(getActivity(), this);

		getArgs();

		setupDb();

		RedLaserApplication app = (RedLaserApplication)getActivity().getApplication();
		mImageWorker = app.getImageWorker();
		
		setHasOptionsMenu(true);
		
		firstLaunch();
		
		if (savedInstanceState == null) {
			isFirstLaunch = true;
		}
		
	}

	private View mHistoryView;
	
	/**
	 * Restores the scroll position, mode name, checked rows and ad HTML/link from the bundle; the
	 * list itself is filled later in onResume.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				
		mHistoryView = inflater.inflate(R.layout.history_view, container, false);

		mListView = (ListView) mHistoryView.findViewById(R.id.list);
		
		if (savedInstanceState != null) {
			listIndex = savedInstanceState.getInt("listIndex");
			listTop = savedInstanceState.getInt("listTop");
			mModeName = savedInstanceState.getString("actionMode");
			mSelectedItemsPositions = (int[]) savedInstanceState.getSerializable("selectedItems");
			
			mWhereAdHtml = savedInstanceState.getString("whereadhtml");
			mWhereAdLink = savedInstanceState.getString("whereadlink");

			if (mAdapter != null) {
				mAdapter.setSelectedPositions(mSelectedItemsPositions);
			}
			
		}
		
		return mHistoryView;
		
	}

	/**
	 * Order matters here: checked rows are read before the adapter is replaced, the cursor is
	 * refreshed before the new adapter is built, and the ad views found in setupUI exist before
	 * the visibility code below uses them.
	 */
	@Override
	public void onResume() {

		super.onResume();

		mIsActive = true;

		// Reads selections from the old adapter before setupList replaces it, so rows checked
		// before a pause stay checked.
		if (mAdapter != null) {
			mSelectedItemsPositions = mAdapter.getSelectedPositions();
		}

		requery();

		setupList();

		setupUI();

		if (mSelectedItemsPositions != null) {
			mAdapter.setSelectedPositions(mSelectedItemsPositions);
		}
		
		mAdapter.notifyDataSetChanged();

		// Ads appear only in plain browsing: in portrait a ready ad is shown, in landscape its
		// layout and spacer are hidden.
		if (mModeName.equals("none")) {

			int orientation = getResources().getConfiguration().orientation;

			// if portrait, show the "where" ad
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				setWhereAd();
			}
		
			else if (mWhereAdHtml != null && mWhereAdHtml.length() > 0) {
				mWhereListSpacer.setVisibility(View.GONE);
				mWhereAdLayout.setVisibility(View.GONE);
			}
			
			// In plain mode stale checks are dropped so no row looks selected outside an action
			// mode.
			clearAllItems();

		} else {
			mWhereListSpacer.setVisibility(View.GONE);
			mWhereAdLayout.setVisibility(View.GONE);
		}
		
		setupActionMode();
		
		// didHitBack is set by onPause, so the review prompt is reconsidered on every return; the
		// first resume relies on the call made from onCreate.
		if (didHitBack)
			nagForReview();

	}

	/**
	 * -1 means no saved scroll position, and setupList then skips restoring it.
	 */
	private int listIndex = -1;
	private int listTop = 0;
	
	/**
	 * Saves the first visible row and its pixel offset; for example, row 12 scrolled 30 px above
	 * the top saves listTop -30, which setSelectionFromTop later reproduces.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Any failure while reading the list view is printed, and the previously stored scroll
		// values are saved instead.
		try {
			listIndex = mListView.getFirstVisiblePosition();
			View v = mListView.getChildAt(0);
			listTop = (v == null) ? 0 : v.getTop();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		outState.putInt("listIndex", listIndex);
		outState.putInt("listTop", listTop);
		outState.putString("actionMode", mModeName);
		outState.putString("whereadhtml", mWhereAdHtml);
		outState.putString("whereadlink", mWhereAdLink);

		if (mAdapter != null) {
			mSelectedItemsPositions = mAdapter.getSelectedPositions();
			outState.putSerializable("selectedItems", mSelectedItemsPositions);
		}
		
		super.onSaveInstanceState(outState);
		
	}

	/**
	 * Pairs with the registration in onActivityCreated so the receiver stops re-querying once the
	 * fragment leaves its activity.
	 */
	@Override
	public void onDetach() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDbUpdateReceiver);
		super.onDetach();
	}

	/**
	 * Besides stopping network tasks, marks didHitBack so the next onResume re-runs the review
	 * prompt, and records the first visible row.
	 */
	@Override
	public void onPause() {
		super.onPause();
		mIsActive = false;
		didHitBack = true;

		//make sure to kill any asynctasks that are running regardless of state
		mTaskExecutor.destroyTaskExecutor();

		mListPostion = mListView.getFirstVisiblePosition();
	}
	
	/**
	 * Closes the history cursor and the add-from-history cursor that setupDb and requery opened.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mCursor.close();
		
		mAddListCursor.close();
	}
	
	/**
	 * Registers for "intent_history_db_update" so any component changing history triggers requery
	 * here; the list view is registered for long-press menus.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDbUpdateReceiver, new IntentFilter("intent_history_db_update"));
		registerForContextMenu(mListView);
	}
	
	/**
	 * Removes refresh, loyalty-card editing and deal/coupon entries, keeps a reference to the
	 * share item for enabling and disabling, then adjusts items by locale and platform level.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		
		super.onPrepareOptionsMenu(menu);
		mOptionsMenu = menu;
			
		menu.removeItem(R.id.menu_refresh);
		menu.removeItem(R.id.menu_add_new_card);
		menu.removeItem(R.id.menu_add_new_merchant);
		menu.removeItem(R.id.menu_edit_loyalty_card);
		menu.removeGroup(R.id.group_deal_coupon);

		mShareMenu = menu.findItem(R.id.menu_share);
		
		String locale = Util.getLocale(getActivity());
		// Store alerts are shown only for the en_US locale; every other locale loses the lists
		// item entirely.
		if (locale.equals("en_US")) {
			menu.findItem(R.id.menu_store_alerts).setVisible(true);
		} else {
			menu.removeItem(R.id.menu_lists);	
		}
		
		MenuItem scanItem = menu.findItem(R.id.menu_scan);
		
		if (scanItem != null && getActivity() != null) {
			// Platform levels above 16 get the red scan icon, older ones the white icon with text.
			if (Build.VERSION.SDK_INT > 16) {
				scanItem.setIcon(getActivity().getResources().getDrawable(R.drawable.scan_red));
			} else {
				scanItem.setIcon(getActivity().getResources().getDrawable(R.drawable.scan_with_text_white));
			}
		}
		
		MenuItem listsItem = menu.findItem(R.id.menu_lists);
		if (listsItem != null)
			listsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
		MenuItem qrItem = menu.findItem(R.id.menu_create_qr);
		if (qrItem != null)
			qrItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
		MenuItem loyaltyItem = menu.findItem(R.id.menu_loyalty_cards);
		if (loyaltyItem != null)
			loyaltyItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		enableMenuItems(menu);
	}
	
	/**
	 * Each of add-to-list, share and delete starts an action mode with its own callback and titles
	 * it with the count, such as "2 selected"; the loyalty item tracks the tap and opens the cards
	 * screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		TrackingEvent event = (new TrackingUtils(getActivity())).new TrackingEvent();
		
		switch (item.getItemId()) {	

			case R.id.menu_addtolist:
				mActionModeCallback = new AddToListActionMode(getActivity(), mAdapter, this, mAddToListName, this);
				mActionMode = getSherlockActivity().startActionMode(mActionModeCallback);
				mActionMode.setTitle(mAdapter.getSelectedCount() + " " + getActivity().getResources().getString(R.string.selected));
				break;
				
			case R.id.menu_share:
				// The share item stays disabled until onShareFinish enables it again.
				mShareMenu.setEnabled(false);
				mActionModeCallback = new ShareActionMode(getActivity(), this, mTaskExecutor, mAdapter, this);
				mActionMode = getSherlockActivity().startActionMode(mActionModeCallback);
				mActionMode.setTitle(mAdapter.getSelectedCount() + " " + getActivity().getResources().getString(R.string.selected));
				break;
		
			case R.id.menu_delete :
				
				event.eventType = "ANDR.TAPPED_DELETE_ITEMS";
				TrackingService.trackEvent(event);
				
				mActionModeCallback = new DeleteFromListActionMode(getActivity(), mAdapter, this, mHistoryListId);
				mActionMode = getSherlockActivity().startActionMode(mActionModeCallback);
				mActionMode.setTitle(mAdapter.getSelectedCount() + " " + getActivity().getResources().getString(R.string.selected));
				break;
				
			case R.id.menu_loyalty_cards:
				
				event.eventType = "ANDR.TAP_LYLTY_INDEX";
				event.addEventData("refpage", "hist");
				TrackingService.trackEvent(event);
				
				Intent intent = new Intent(getActivity(), LoyaltyCardsHomeActivity.class);
				startActivity(intent);
				break;
		}
		
		// Exact class match: only when HomeActivity hosts the fragment is it handed the current
		// action mode.
		if (getActivity().getClass().equals(HomeActivity.class))
			((HomeActivity) getActivity()).setActionMode(mActionMode);
		
		return super.onOptionsItemSelected(item);
	}

	public int[] getSelectedItems() {
		return mSelectedItemsPositions;
	}
	
	public void setSelectedItems(int[] items) {
		mSelectedItemsPositions = items;
	}
	
	/**
	 * With no menu or adapter yet, does nothing. Both item groups are hidden only when the adapter
	 * is empty and the fragment is visible; otherwise both are shown and share gets its plural
	 * title.
	 */
	private void enableMenuItems(Menu menu) {
		
		if ((menu != null) && (mAdapter != null)) {

			if (mAdapter.isEmpty() && isVisible()) {
				menu.setGroupVisible(R.id.group_history_filled_list_hidden, false);
				menu.setGroupVisible(R.id.group_history_filled_list_shown, false);
			} else {
				menu.setGroupVisible(R.id.group_history_filled_list_hidden, true);
				menu.setGroupVisible(R.id.group_history_filled_list_shown, true);
	
				MenuItem shareItem = menu.findItem(R.id.menu_share);
				if (shareItem != null) {
					shareItem.setTitle(R.string.menu_share_items);
				}
			}
		}
		
	}
	
	/**
	 * A non-null list name switches the mode to "list" before any view exists; the
	 * direct-from-list flag defaults to false when absent.
	 */
	private void getArgs() {
		Bundle args = getArguments();
		
		if (args != null) {
			if (args.getString(ARG_ADD_TO_LIST_NAME) != null) {
				mAddToListName = args.getString(ARG_ADD_TO_LIST_NAME);
				mModeName = "list";
			}
			mIsDirectFromList = args.getBoolean(ARG_IS_DIRECT_FROM_LIST);
		}
		
	}
	
	/**
	 * Re-enters the action mode named by mModeName after a resume, reusing an existing callback
	 * pointed at the new adapter or building a fresh one, then re-checks the saved rows. In "none"
	 * mode a running action mode is finished.
	 */
	private void setupActionMode() {
		if (mModeName != null) {
			if (mModeName.equals("none") && (mActionMode != null)) {
				mActionMode.finish();
			} else {
				// Prefers the callback's own selection over the saved array when a callback
				// survived.
				int[] selected = mSelectedItemsPositions;
				if (mActionModeCallback != null)
					selected = mActionModeCallback.getSelectedPositions();
				
				if (mModeName.equals("share")) {
					if (mActionModeCallback == null)
						mActionModeCallback = new ShareActionMode(getActivity(), this, mTaskExecutor, mAdapter, this);
					else
						mActionModeCallback.setCheckableAdapter(mAdapter);
					mActionMode = getSherlockActivity().startActionMode(mActionModeCallback);
				} else if (mModeName.equals("delete")) {
					if (mActionModeCallback == null)
						mActionModeCallback = new DeleteFromListActionMode(getActivity(), mAdapter, this, mHistoryListId);
					else
						mActionModeCallback.setCheckableAdapter(mAdapter);
					mActionMode = getSherlockActivity().startActionMode(mActionModeCallback);
				} else if (mModeName.equals("list")) {
					if (mActionModeCallback == null)
						mActionModeCallback = new AddToListActionMode(getActivity(), mAdapter, this, mAddToListName, this);
					else
						mActionModeCallback.setCheckableAdapter(mAdapter);
					
					// When adding to a list directly from the list screen with nothing selected,
					// the selection comes from the host, cast to ListActivity.
					if (mIsDirectFromList && (selected.length == 0)) {
						selected = ((ListActivity) getActivity()).getSelectedItems();
					}
					
					mActionMode = getSherlockActivity().startActionMode(mActionModeCallback);
				}
				
				// Re-checks each saved position on the fresh adapter, then redraws.
				for (int i = 0; i < selected.length; i++) {
					mAdapter.selectItem(selected[i]);
				}
				
				mAdapter.notifyDataSetChanged();
			}
		}
		updateActionModeView();
	}
	
	/**
	 * Refreshes the title count, hides the host's action-bar spacer when picking for a list from
	 * the list screen, and lets the callback update its select-all/clear-all option.
	 */
	private void updateActionModeView() {
		if (mActionMode != null) {
			mActionMode.setTitle(mAdapter.getSelectedCount() + " " + getResources().getString(R.string.selected));

			if (mModeName.equals("list") && mIsDirectFromList)
				getActivity().findViewById(R.id.actionbar_spacer).setVisibility(View.GONE);
			
			mActionModeCallback.setSelectClearAllOption();
		}
	}

	/**
	 * Buckets a tapped entry as today, yesterday or older for tracking. The stored date is in
	 * seconds, so it is multiplied by 1000; today is midnight of the current day and yesterday
	 * starts 86,400,000 ms earlier. Tapped in the afternoon, an entry scanned late the previous
	 * evening counts as yesterday, and one from two days ago as older.
	 */
	private void trackItemClick(HistoryItemLayout item) {
		long itemDate = item.getHistoryItem().getDateAdded()*1000;
		
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		
		Calendar today = Calendar.getInstance();
		today.set(year, month, day, 0, 0, 0);
		
		long yesterday = (today.getTimeInMillis() - (24*60*60*1000));
		
		if (itemDate >= today.getTimeInMillis()) {	
			TrackingEvent event = (new TrackingUtils(getActivity())).new TrackingEvent();
			event.eventType = "ANDR.TAPPED_SCANNED_ITEM_TODAY";
			event.addEventData("type", getBarcodeType(item.getHistoryItem().getBarcodeType()));
			TrackingService.trackEvent(event);
		} else if ((itemDate >= yesterday) && (itemDate < today.getTimeInMillis())) {
			TrackingEvent event = (new TrackingUtils(getActivity())).new TrackingEvent();
			event.eventType = "ANDR.TAPPED_SCANNED_ITEM_YESTERDAY";
			event.addEventData("type", getBarcodeType(item.getHistoryItem().getBarcodeType()));
			TrackingService.trackEvent(event);
		} else {
			TrackingEvent event = (new TrackingUtils(getActivity())).new TrackingEvent();
			event.eventType = "ANDR.TAPPED_SCANNED_ITEM_OLDER";
			event.addEventData("type", getBarcodeType(item.getHistoryItem().getBarcodeType()));
			TrackingService.trackEvent(event);
		}
	}
	
	/**
	 * Maps a single-bit type flag to the name sent with tracking events; any other value,
	 * including combined bits, gives "NONE". For example 16 gives "QR Code" and 3 gives "NONE".
	 */
	private String getBarcodeType(int barcodeType) {
		String bType = null;
		
		if (barcodeType == 1)
			bType = "EAN-13";
		else if (barcodeType == 2)
			bType = "UPC-E";
		else if (barcodeType == 4)
			bType = "EAN-8";
		else if (barcodeType == 16)
			bType = "QR Code";
		else if (barcodeType == 32)
			bType = "Code 128";
		else if (barcodeType == 64)
			bType = "Code 39";
		else if (barcodeType == 128)
			bType = "DataMatrix";
		else if (barcodeType == 256)
			bType = "ITF";
		else if (barcodeType == 512)
			bType = "CODE 93";
		else if (barcodeType == 1024)
			bType = "RSS-14";
		else if (barcodeType == 2048)
			bType = "Codabar";
		else if (barcodeType == 4096)
			bType = "EAN-5";
		else if (barcodeType == 8192)
			bType = "EAN-2";
		else
			bType = "NONE";
		
		return bType;
	}

	private void setImageWorker() {
		RedLaserApplication app = (RedLaserApplication)getActivity().getApplication();
		mImageWorker = app.getImageWorker();
	}
	
	/**
	 * Rewires the list on each resume: a tap in plain mode tracks and opens the entry, in any
	 * action mode it toggles the row's check and refreshes the title. Disabled views ignore taps.
	 */
	private void setupList() {

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (view.isEnabled()) {
                	
                    HistoryItemLayout historyItemLayout = (HistoryItemLayout) view;

                    if (mModeName.equals("none")) {
                    	trackItemClick(historyItemLayout);
                    	loadProduct(historyItemLayout);
                    } else {
                    	mAdapter.toggleItem(position);
                    	updateActionModeView();
                    }
                    
                }
            }

        });
        
        // setupList runs on every resume, so the footer is added only once and is not selectable.
        if (mListView.getFooterViewsCount() == 0) {
        	View footer = getLayoutInflater(null).inflate(R.layout.splitactionbar_view_footer, null);
        	mListView.addFooterView(footer, null, false);
        }
        
        setupEmptyView();
		
		Log.d(TAG, "creating new history adapter");
		if (mImageWorker == null) {
			Log.d(TAG, "imageworker is null, setting");
			setImageWorker();
		}
		
		// A fresh adapter is built on each resume, over the add-from-history cursor when adding to a
		// list straight from ListActivity, else over mCursor. setupActionMode later points any
		// existing action-mode callback at it.
		mAdapter = new DateSeparatedProductListAdapter(getActivity(), (mModeName.equals("list") && mIsDirectFromList) ? mAddListCursor : mCursor);
		mListView.setAdapter(mAdapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// Restores the scroll position captured in onSaveInstanceState or read in onCreateView.
		if (listIndex != -1)
			mListView.setSelectionFromTop(listIndex, listTop);

		mAdapter.notifyDataSetChanged();

		// The display event with the item count is sent only on a fresh creation.
		if (isFirstLaunch) {
			TrackingEvent event = (new TrackingUtils(getActivity())).new TrackingEvent();
			event.eventType = "ANDR.BARCODE_LIST_DISPLAY_SCANNED_ITEMS_LIST";
			event.addEventData("count", String.valueOf(mAdapter.getCount()));
			TrackingService.trackEvent(event);
		}
	}
	
	/**
	 * Wires the two empty-state shortcuts and shows the empty view only when the history cursor
	 * has no rows; it always checks mCursor, whichever cursor backs the adapter.
	 */
	private void setupEmptyView() {

		LinearLayout mEmptyView = (LinearLayout) mHistoryView.findViewById(R.id.empty_history_view);
		LinearLayout scanSample = (LinearLayout) mHistoryView.findViewById(R.id.empty_scan_view);
		
		scanSample.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ScanActivity.class);
				intent.putExtra("scanRequestCode", 1);
				intent.putExtra("intent_multi_scan", false);
				// Request code 1; the scanned barcode comes back through onActivityResult, which
				// may start a product download.
				startActivityForResult(intent, 1);
			}
		});
		
		LinearLayout searchSample = (LinearLayout) mHistoryView.findViewById(R.id.empty_search_view);
		searchSample.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent= new Intent(getActivity(), SearchHistoryActivity.class);
				// CLEAR_TOP brings an existing search history screen to the front instead of
				// stacking another.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		if (!mCursor.moveToFirst()) {
			mEmptyView.setVisibility(View.VISIBLE);
		} else {
			mEmptyView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any request code is handled the same way. A download starts only for a successful scan,
		// and only when the database has no title yet for the returned row.
		if (resultCode == Activity.RESULT_OK) {
			// The scanner returns the barcode as the intent action, and its type and database row
			// key as extras.
			String barcode = data.getAction();
			String type = data.getExtras().getString("barcode_type");

			long rowId = data.getExtras().getLong("dbKey");
			String title = DatabaseHelper.getInstance(getActivity()).getTitle(rowId);
			
			if (title == null) {
				downloadProdInfo(barcode, type);
			}
		}
		
	}
	
	/**
	 * Only plain mode gets a long-press menu; its header shows the pressed entry, and a QR entry
	 * is limited to open and delete.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		if (mModeName.equals("none")) {
			super.onCreateContextMenu(menu, v, menuInfo);

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			HistoryItemLayout historyItemLayout = (HistoryItemLayout) info.targetView;

			if (mContextHeader == null) {
				mContextHeader = new HistoryItemLayout(getActivity(), getActivity().getLayoutInflater(), mImageWorker);
			} else if (mContextHeader.getParent() != null) {
				((ViewGroup) mContextHeader.getParent()).removeView(mContextHeader);
			}

			mContextHeader.setHistoryItem(historyItemLayout.getHistoryItem());
			mContextHeader.setContextHeaderView();

			menu.setHeaderView(mContextHeader);
			
			getActivity().getMenuInflater().inflate(R.menu.historycontext, menu);
			
			// QR codes can only be opened, not shared or added to a list
			if (historyItemLayout.getHistoryItem().getBarcodeType() == 16) {
				menu.removeItem(R.id.context_menu_share);
				menu.removeItem(R.id.context_menu_add_to_list);
				
				android.view.MenuItem openItem = menu.findItem(R.id.context_menu_open);
				openItem.setTitle(R.string.tap_to_view);
			} 
		}
	}

	/**
	 * Acts only when the pressed view is a history row, so other rows such as the footer are
	 * skipped; after any choice requery refreshes the list, for example to drop a deleted row.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		if (info.targetView.getClass().equals(HistoryItemLayout.class)) {
			HistoryItemLayout historyItemLayout = (HistoryItemLayout) info.targetView;
	
			String[] barcodes = { historyItemLayout.getHistoryItem().getBarcode() };
			String[] titles = { historyItemLayout.getHistoryItem().getTitle() };
			
			switch (item.getItemId()) {
				
				case R.id.context_menu_open :
					loadProduct(historyItemLayout);
				break;
					
				case R.id.context_menu_delete :
					deleteItemFromHistory(historyItemLayout.getHistoryItem().getDbRowId());
				break;
				
				case R.id.context_menu_share :
					
					// Shares one entry in "single" mode using one-element title and barcode
					// arrays.
					ShareUtils.shareItem(getActivity(), null, mTaskExecutor, titles, barcodes, "single", null);
					break;
				
				case R.id.context_menu_add_to_list:
					
					HistoryItem historyItem = historyItemLayout.getHistoryItem();
					long[] ids = new long[] { historyItem.getDbRowId() };
					showListDialog(ids);
					
				break;
			}
			
			requery();
			
		}
		
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Opens the add-items-to-list dialog with the chosen database row ids under "selectedItems".
	 */
	private void showListDialog(long[] itemDbRowIds) {
        SherlockDialogFragment ldf = ListDialogFragment.getInstance();
        Bundle args = new Bundle();
        args.putInt("dialogType", ListDialogFragment.DIALOG_ADD_ITEMS_TO);
        args.putSerializable("selectedItems", itemDbRowIds);
        ldf.setArguments(args);
        ldf.show(getFragmentManager(),"addItemsTo");
	}
		
	/**
	 * Looks up the list named History and creates it when missing, so mHistoryListId is always a
	 * real row afterwards; then opens the history cursor and the add-from-history cursor for
	 * mAddToListName.
	 */
	private void setupDb() {
		mDb = DatabaseHelper.getInstance(getActivity()).getWritableDatabase();

		Cursor c = mDb.rawQuery("SELECT * FROM lists WHERE name='History'", null);
		
		if (!c.moveToFirst()) {
			mHistoryListId = DatabaseHelper.getInstance(getActivity()).addDefaultList(null, "History");
		} else {
			mHistoryListId = c.getInt(c.getColumnIndex("_id"));
		}
		c.close();
		
		mCursor = DatabaseHelper.getInstance(getActivity()).getListCursor(mHistoryListId);
		mAddListCursor = DatabaseHelper.getInstance(getActivity()).getAddFromHistoryListCursor(mAddToListName);
		
	}
	
	/**
	 * Finds the ad views and hides them until an ad arrives, wires the close button, collects
	 * recent barcodes and, when allowed, requests a new ad.
	 */
	private void setupUI() {

		mWhereAdLayout = (LinearLayout) mHistoryView.findViewById(R.id.where_ad_layout);
		mWhereAdLayout.setVisibility(View.GONE);
		mWhereListSpacer = mHistoryView.findViewById(R.id.where_list_spacer);
		mWhereListSpacer.setVisibility(View.GONE);
		mWhereActionbarSpacer = mHistoryView.findViewById(R.id.where_portrait_actionbar_spacer);
		mWhereActionbarSpacer.setVisibility(View.GONE);
		mWhereAdView = (WebView) mHistoryView.findViewById(R.id.where_ad);
		mWhereAdCloseView = (ImageView) mHistoryView.findViewById(R.id.where_ad_close);
		
		final SharedPreferences sp = getActivity().getSharedPreferences("redlaser_prefs", Activity.MODE_PRIVATE);
		final SharedPreferences.Editor ed = sp.edit();
		
		mWhereAdCloseView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TrackingEvent event = (new TrackingUtils(getActivity())).new TrackingEvent();
				event.eventType = "ANDR.AD_CL";
				event.addEventData("page", "hist");
				event.addEventData("url", mWhereAdLink);
				TrackingService.trackEvent(event);
				
				// Stores the close time so the 20-minute check below skips ad requests after a
				// close.
				ed.putLong("pref_where_closed_time", System.currentTimeMillis()).commit();
				mWhereAdView.setVisibility(View.GONE);
				mWhereAdCloseView.setVisibility(View.GONE);
				mWhereAdHtml = null;
			}
		});
		
		String recentBarcodes = null;
		
		// Joins up to the first five barcodes of the history cursor with commas, for example
		// "A,B,C" for three rows; with an empty cursor it stays null and an empty barcodes
		// parameter is sent.
		if (mCursor.moveToFirst()) {
			int barcodeCol = mCursor.getColumnIndex("barcode");
			
			for (int i = 0; i < 5; i++) {
				
				if (i == 0)
					recentBarcodes = mCursor.getString(barcodeCol);
				else
					recentBarcodes = recentBarcodes + "," + mCursor.getString(barcodeCol);
				
				if (!mCursor.moveToNext())
					break;
			}
		}
		
		// only get a new ad if it's the first launch and the list is showing
		// and if it hasn't been closed in the past twenty minutes (by opening the history screen)
		if (isFirstLaunch && (mModeName == null || mModeName.equals("none"))) {
			long whereWindowClosedTime = sp.getLong("pref_where_closed_time", 0);
			long whereWindowTimeOne = sp.getLong("pref_where_windowtimeone", 0);
			
			// check to see if this ad has been closed in last 20 minutes, or if three requests have been made in the past twenty minutes
			if (((System.currentTimeMillis() - whereWindowClosedTime) > 1200000)
					&& ((System.currentTimeMillis() - whereWindowTimeOne) > 1200000)) {
				try {
					// Screen size goes with the request.
					int height = getActivity().getWindowManager().getDefaultDisplay().getHeight();
					int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
					
					NetworkTaskParameters params = new NetworkTaskParameters();
					
					try {
						params.url = new URL(Util.getAPICommonParams("ads", getActivity()) + "&barcodes="
								+ ((recentBarcodes != null) ? URLEncoder.encode(recentBarcodes, "UTF-8") : "")
								+ "&page=history&placement=bottom&height=" + height + "&width=" + width + "&format=html");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					
					params.isRLService = true;
					
					mWhereAdTask = new WhereAdTask(getActivity());
	
					AsyncTaskObject obj = new AsyncTaskObject(params, mWhereAdTask);
					mTaskExecutor.addAPICall(obj);					
					// The task runs at once; its result arrives in WhereAdTask.onPostExecute,
					// which shows the ad.
					mTaskExecutor.executeAPICalls();
	
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		} else if (mModeName != null && !mModeName.equals("none")) {
			mWhereListSpacer.setVisibility(View.GONE);
			mWhereAdLayout.setVisibility(View.GONE);
		} 
	}
	
	/**
	 * Shows the ad only with non-empty HTML while the fragment is active, making its layout,
	 * spacers and close button visible.
	 */
	private void setWhereAd() {
		if (mWhereAdHtml != null && mWhereAdHtml.length() > 0 && isActive()) {
			Log.d(TAG, "where ad html: " + mWhereAdHtml);
			
			mWhereAdLayout.setVisibility(View.VISIBLE); 
			mWhereListSpacer.setVisibility(View.VISIBLE);
			mWhereActionbarSpacer.setVisibility(View.VISIBLE);
			
			mWhereAdCloseView.setVisibility(View.VISIBLE);
			
			// Prepended so the ad page is laid out at device pixel density.
			String s = "<head><meta name='viewport' content='target-densityDpi=device-dpi'/></head>";
			mWhereAdView.getSettings().setJavaScriptEnabled(true);
			mWhereAdView.setVerticalScrollBarEnabled(false);
			
			mWhereAdView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Consuming move events stops the ad from scrolling while taps still reach it.
					return (event.getAction() == MotionEvent.ACTION_MOVE);
				}
			});
			
			mWhereAdView.setWebViewClient(new TakeoverWebViewClient());
			
			try {
				// URLEncoder turns spaces into "+", which loadData would show literally, so they
				// become %20. The height keeps a 640:100 strip; a 720 px wide screen gives
				// 720*100/640 = 112 px.
				mWhereAdView.loadData(URLEncoder.encode(s + mWhereAdHtml, "UTF-8").replaceAll("\\+", "%20"), "text/html", "UTF-8");
				
				Display display = getActivity().getWindowManager().getDefaultDisplay();
				int width = display.getWidth();
				int height = (width * 100) / 640;
				mWhereAdView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Every link tapped inside the ad is tracked and opened in an external viewer; returning true
	 * stops the WebView from navigating itself.
	 */
	private class TakeoverWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			TrackingEvent event = (new TrackingUtils(getActivity())).new TrackingEvent();
			event.eventType = "ANDR.AD_T";
			event.addEventData("page", "hist");
			event.addEventData("url", url);
			TrackingService.trackEvent(event);
			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			HistoryFragment.this.startActivity(intent); 
			return true; 
		}
	} 
	
	/**
	 * Re-enables the share item that onOptionsItemSelected disabled when sharing began.
	 */
	@Override
	public void onShareFinish() {
		mShareMenu.setEnabled(true);
	}

	private BroadcastReceiver mDbUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("intent_history_db_update")) {
				requery();
			}
		}
		
	};

	/**
	 * Closes the history cursor and opens a fresh one, then points the adapter at it, or at the
	 * add-from-history cursor in direct-from-list mode, creating the adapter when none exists; the
	 * add-from-history cursor is reused as is. With the database closed only the menu groups are
	 * refreshed.
	 */
	private void requery() {
		mCursor.close();
		
		if ((mDb != null)&&(mDb.isOpen())) {
			mCursor = DatabaseHelper.getInstance(getActivity()).getListCursor(mHistoryListId);
			
			if (mModeName.equals("list") && mIsDirectFromList) {
				if (mAdapter == null)
					mAdapter = new DateSeparatedProductListAdapter(getActivity(), mAddListCursor);
				else
					mAdapter.changeCursor(mAddListCursor);
			} else {
				if (mAdapter == null)
					mAdapter = new DateSeparatedProductListAdapter(getActivity(), mCursor);
				else
					mAdapter.changeCursor(mCursor);
			}
			if (mListView.getAdapter() == null)
				mListView.setAdapter(mAdapter);

			setupEmptyView();
		}
		
		enableMenuItems(mOptionsMenu);
	}
	
/**
 * Keeps a second review dialog from opening while one is up; each dialog command resets it.
 */
private boolean reviewDialogUp=false;
	
	/**
	 * Offers sample data when not yet answered, then checks whether to ask for a review.
	 */
	private void firstLaunch(){

		//load test data if necessary
		loadTestData();
		nagForReview();
	}
	
	/**
	 * Asks for a review unless the user already chose yes or no (stored as 1), at most once a week
	 * after the last "later", and only with at least five history items.
	 */
	private void nagForReview(){
		Calendar c = Calendar.getInstance();
		currentTimestamp = c.getTime().getTime();
		
		int askForReview = getActivity().getSharedPreferences("redlaser_prefs", Activity.MODE_PRIVATE)
				.getInt("redlaser_review", -1);

		if (askForReview != 1 && !reviewDialogUp) {
			long lastAsk = getActivity().getSharedPreferences("redlaser_prefs", Activity.MODE_PRIVATE)
					.getLong("redlaser_review_last_ask", -1);
			Log.d(TAG, "ReviewDialogUp="+String.valueOf(reviewDialogUp));
			// 1000*60*60*24*7 is 604,800,000 ms, one week, and fits in an int; the default -1 for
			// lastAsk makes the first check pass.
			if (lastAsk + (1000 * 60 * 60 * 24 * 7) <= currentTimestamp) {
				 Log.d(TAG, "A week has passed");
				 
				 /*check to see if at least 5 items are in history, if not we won't bother asking the user for a review*/
				 int items = DatabaseHelper.getInstance(getActivity()).numberOfItemsInHistory("history");
				 if (items >= 5){
					final Command yesCommand = new Command() {
						@Override
						public void execute() {
							SharedPreferences.Editor ed = getActivity().getSharedPreferences("redlaser_prefs", Activity.MODE_PRIVATE)
									.edit();
							ed.putInt("redlaser_review", 1);
							ed.commit();
							reviewDialogUp=false;

							String url = "market://details?id=com.ebay.redlaser";
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(url));
							startActivity(intent);
						}
					};
	
					final Command noCommand = new Command() {
						@Override
						public void execute() {
							SharedPreferences.Editor ed = getActivity().getSharedPreferences("redlaser_prefs", Activity.MODE_PRIVATE)
									.edit();
							ed.putInt("redlaser_review", 1);
							ed.commit();
							reviewDialogUp=false;
						}
					};
	
					final Command laterCommand = new Command() {
						@Override
						public void execute() {
							SharedPreferences.Editor ed = getActivity().getSharedPreferences("redlaser_prefs", Activity.MODE_PRIVATE)
									.edit();
							ed.putLong("redlaser_review_last_ask", currentTimestamp);
							ed.commit();
							reviewDialogUp=false;
						}
					};
					reviewDialogUp=true;
					DialogUtils.createReviewsDialog(getActivity(), yesCommand, noCommand, laterCommand).show();
				 	}
			}
		}

	}
	
	/**
	 * QR entries (type 16) open in the QR screen; all other entries open product details with both
	 * the new and update-date flags false.
	 */
	private void loadProduct(HistoryItemLayout historyItemLayout) {
		if (historyItemLayout.getHistoryItem().getBarcodeType() == 16) {
			processQRCode(historyItemLayout.getHistoryItem().getBarcode(), false);
		} else {
			Log.d(TAG, "Loading Product");
			Intent intent = new Intent(getActivity(), ProductDetailsActivity.class);
			intent.putExtra("barcode", historyItemLayout.getHistoryItem().getBarcode());
			intent.putExtra("barcode_type",historyItemLayout.getHistoryItem().getBarcodeType());
			intent.putExtra("new", false);
			intent.putExtra("do_update_date", false);
			startActivity(intent);
		}	
	}
	
	private void processQRCode(String barcode, boolean doUpdateDate) {
		Log.d(TAG, "processing QR code");
		
		Intent i = new Intent(getActivity(), QRCodeActivity.class);
		i.putExtra(QRCodeActivity.QRString, barcode);
		i.putExtra("do_update_date", doUpdateDate);
		startActivity(i);	
	}
	
	/**
	 * Removes the entry from the History list by its database row id.
	 */
	private void deleteItemFromHistory(long rowId){		
		DatabaseHelper.getInstance(getActivity()).deleteItemFromList(mHistoryListId, rowId);
	}
	
	/**
	 * Pairs a row id with a list position as strings, usable either serialized or parcelled.
	 */
	public static class SelectedItem implements Serializable, Parcelable{

		private static final long serialVersionUID = 3867408401114943371L;

		public String dbRowId;
		public String position;

		@Override
		public int describeContents() {
			return 0;
		}
		
		@Override
	    public void writeToParcel(Parcel dest, int flags) {
	        // Writes position before row id; the parcel constructor must read in this same order.
	        dest.writeString(position);
	        dest.writeString(dbRowId);
	    }
		
		public static final Parcelable.Creator<SelectedItem> CREATOR
	    = new Parcelable.Creator<SelectedItem>() {
	        public SelectedItem createFromParcel(Parcel in) {
	            return new SelectedItem(in);
	        }

	        public SelectedItem[] newArray(int size) {
	            return new SelectedItem[size];
	        }
	    };
	    
		// read in the same order as writeToParcel writes
		private SelectedItem(Parcel in) {
			this.position = in.readString();
			this.dbRowId = in.readString();
		}

	}

	/**
	 * First visible row recorded in onPause.
	 */
	private int mListPostion = 0;
	/**
	 * Set by each onPause; makes the next onResume re-run the review prompt.
	 */
	private boolean didHitBack = false;
	
	/**
	 * Switches the list between plain and checkable display, and does nothing once the adapter's
	 * cursor is closed. Plain mode clears checks, restores tab indicator and any ready ad; action
	 * modes show spacers, hide the ad and tab indicator.
	 */
	private void setupActionModeView() {
		if (!mAdapter.getCursor().isClosed()) {
			if (mModeName.equals("none")) {
				clearAllItems();
				
				mAdapter.setCheckableMode(false);
				mAdapter.setQREnabled(true);
				
				mHistoryView.findViewById(R.id.actionbar_spacer).setVisibility(View.GONE);
				
				if (getActivity().getClass().equals(HomeActivity.class))
					((HomeActivity) getActivity()).showTabIndicator();
			
				if (mWhereAdHtml != null && mWhereAdHtml.length() > 0)
					mWhereAdLayout.setVisibility(View.VISIBLE);
				
			} else {
				mAdapter.setCheckableMode(true);
				// QR rows stay selectable only in delete mode, since they cannot be shared or
				// added to a list.
				if (!mModeName.equals("delete"))
					mAdapter.setQREnabled(false);
				
				mHistoryView.findViewById(R.id.actionbar_spacer).setVisibility(View.VISIBLE);
				
				// Spacer handling depends on the host: HomeActivity hides its tab indicator and
				// shows its spacer, ListActivity hides its spacer.
				if (getActivity().getClass().equals(HomeActivity.class)) {
					((HomeActivity) getActivity()).hideTabIndicator();
				
					// add spacing 
					getActivity().findViewById(R.id.actionbar_spacer).setVisibility(View.VISIBLE);
				} else if (getActivity().getClass().equals(ListActivity.class)) {
					getActivity().findViewById(R.id.actionbar_spacer).setVisibility(View.GONE);
				}
				
				mWhereAdLayout.setVisibility(View.GONE);
			}
			
			mAdapter.notifyDataSetChanged();

			// Re-checks saved rows after the display mode changed.
			if (mSelectedItemsPositions != null) {
				for (int i = 0; i < mSelectedItemsPositions.length; i++) {
					mAdapter.selectItem(mSelectedItemsPositions[i]);
				}
			}
		}
	}
	
	private void clearAllItems() {
		mAdapter.clearAll();
		updateActionModeView();
	}
	
	/**
	 * Both answers go through dismissTestDialog, which stores the flag, so the dialog appears on
	 * each creation until answered once.
	 */
	private void loadTestData() {

		SharedPreferences settings = getActivity().getSharedPreferences("redlaser_prefs", Activity.MODE_PRIVATE);
		int loadedTestItems = settings.getInt("pref_demo_items", -1);

		if (loadedTestItems != 1) {
			final Command yesCommand = new Command() {
				@Override
				public void execute() {
					dismissTestDialog();
					insertTestData();
				}
			};

			final Command noCommand = new Command() {
				@Override
				public void execute() {
					TrackingEvent event = (new TrackingUtils(getActivity())).new TrackingEvent();
					event.eventType = "ANDR.SAMPLE_PRODUCTS";
					event.addEventData("response", "neg");
					TrackingService.trackEvent(event);
					
					dismissTestDialog();
				}
			};

			// show "Load Test Data?" dialog!
			AlertDialog loadDialog = DialogUtils.createTestDataDialog(getActivity(), yesCommand, noCommand);
			loadDialog.show();

		}

	}
	
	/**
	 * Marks the sample offer as answered and sends "sample_dialog_dismissed" as a local broadcast.
	 */
	private void dismissTestDialog() {
		SharedPreferences.Editor ed = getActivity().getSharedPreferences("redlaser_prefs", Activity.MODE_PRIVATE).edit();
		ed.putInt("pref_demo_items", 1);
		ed.commit();
		
		Intent intent = new Intent();
		intent.setAction("sample_dialog_dismissed");
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}
	
	/**
	 * Casts the host to HomeActivity for its sample UPCs; with none, the database helper inserts
	 * its own sample rows, otherwise one product download is queued per UPC.
	 */
	private void insertTestData() {
		
		mSampleUPCs = ((HomeActivity) getActivity()).getSampleUPCs();
		
		if (mSampleUPCs == null) {
			DatabaseHelper.getInstance(getActivity()).insertTestData();
		} else { 
			int dpi = DensityMetricAccessor.getInstance().getDensityDpi(getActivity());
			BarcodeResult br = new BarcodeResult();
			br.barcodeType = 2;
			String sampleProductList = null;

	        for (int i = 0; i < mSampleUPCs.length; i++) {	
	        	try {
					ProductTaskParameters params = new ProductTaskParameters();
					
					params.barcode = mSampleUPCs[i];
					// Cache name combines UPC and screen density, for example "X-320-pi.json" for
					// UPC X at 320 dpi.
					params.cacheFileName = mSampleUPCs[i] + "-" + dpi + "-pi.json";

					params.url = new URL(Util.getAPICommonParams("prodinfo", getActivity())
							+ "&barcode=" + mSampleUPCs[i]
							+ "&btype=" + br.getBarcodeType()
							+ "&dpi=" + String.valueOf(dpi));

					params.isRLService = true;
					
					params.doShowNetworkError = true;
					
					// Only the last UPC keeps its default doUpdateHome; with three UPCs the first
					// two are set false.
					if (i < (mSampleUPCs.length - 1))
						params.doUpdateHome = false;
					
					DownloadProdInfoTask task = new DownloadProdInfoTask(getActivity());
	
					AsyncTaskObject obj = new AsyncTaskObject(params, task);
					mTaskExecutor.addAPICall(obj);					
					mTaskExecutor.executeAPICalls();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
	        	
	        	// Joins the UPCs with semicolons for tracking, for example "A;B;C".
	        	if (sampleProductList == null)
	        		sampleProductList = mSampleUPCs[i];
	        	else
	        		sampleProductList = sampleProductList + ";" + mSampleUPCs[i];
			}
	        
	        TrackingEvent event = (new TrackingUtils(getActivity())).new TrackingEvent();
			event.eventType = "ANDR.SAMPLE_PRODUCTS";
			event.addEventData("response", "pos");
			event.addEventData("barcode", sampleProductList);
			TrackingService.trackEvent(event);
		}
		
		requery();
	}
	
	/**
	 * Builds a product lookup for one barcode, URI-encoding the barcode but passing the type as
	 * given, and caches under barcode, density and "-prodtitle.txt".
	 */
	private void downloadProdInfo(String barcode, String bType) {
		
		try {
			int dpi = DensityMetricAccessor.getInstance().getDensityDpi(getActivity());
			ProductTaskParameters params = new ProductTaskParameters();
					
			params.url = new URL(Util.getAPICommonParams("prodinfo", getActivity())
					+ "&barcode=" + Uri.encode(barcode)
					+ "&btype=" + bType
					+ "&dpi=" + String.valueOf(dpi));

			params.isRLService  = true;
			params.barcode	 	= barcode;
			params.bType		= bType;
			params.cacheFileName = barcode + "-" + dpi + "-prodtitle.txt";

			DownloadProdInfoTask task = new DownloadProdInfoTask(getActivity());

			AsyncTaskObject obj = new AsyncTaskObject(params, task);
			mTaskExecutor.addAPICall(obj);					
			mTaskExecutor.executeAPICalls();
        	
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only logs the key; returning false leaves the event unconsumed.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		
		Log.d(TAG, "key pressed: " + keyCode);
		
		if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getAction() == KeyEvent.ACTION_UP)) {
			Log.i(TAG, "Search pressed");
		}

		return false;
	}
	
	/**
	 * Fetches product info and, on success, writes it to history as a viewed entry.
	 */
	private class DownloadProdInfoTask extends AbstractNetworkAsyncTask {
		
		public DownloadProdInfoTask(Activity activity) {
			super(activity);
		}
		
		@Override
		protected Object parseResponse(Object response)
				throws ParseException, JSONException {
			ProductInfo productInfo = null;
			// A parse IOException is printed and the result becomes null, so nothing is inserted.
			try {
				productInfo = new ProdInfoResultsParser().parseProdInfoResult((String)response);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return productInfo;
		}
	
		@Override
		protected void onPostExecute(Object result) {
		
			// Results arriving after onPause are dropped, so nothing is written while the fragment
			// is inactive.
			if(HistoryFragment.this.isActive()) {
				Log.d(TAG, "Done getting product results list.");
				ProductInfo prodInfo = (ProductInfo)result;
	
				if (prodInfo != null) {
	
					String barcode = ((ProductTaskParameters)mParameters).barcode;
		
					String validatedEan = UpcUtility.validateCode(barcode);
	
					ContentValues cv = new ContentValues();
					cv.put("barcode", validatedEan);
					cv.put("title", prodInfo.getTitle());
					
					// German-language devices get a different subtitle string than all other
					// languages.
					if (Locale.getDefault().getLanguage().equals(Locale.GERMAN.getLanguage())) {
						cv.put("subtitle", HistoryFragment.this.getResources().getString(R.string.click_to_check_prices));	
					} else {
						cv.put("subtitle", HistoryFragment.this.getResources().getString(R.string.sampleSubtitle));
					}
					
					cv.put("imageurl", prodInfo.getImageUrl());
					cv.put("type", Integer.valueOf(2));
					cv.put("action", "viewed");
					// Inserts the row, passing doUpdateHome from the task parameters so only the
					// chosen downloads update the home screen.
					DatabaseHelper.getInstance(HistoryFragment.this.getActivity()).insertHistory(cv, true, ((ProductTaskParameters)mParameters).doUpdateHome);
				}
			}
			super.onPostExecute(result);	 
		}
	}
	

	/**
	 * Fetches the ad HTML, stores it and its first link, shows it, and shifts the three ad
	 * timestamps used by setupUI's limit.
	 */
	private class WhereAdTask extends AbstractNetworkAsyncTask {
		
		public WhereAdTask(Activity activity) {
			super(activity);
			Log.d(TAG, "in where task");
		}
	
		@Override
		protected Object parseResponse(Object response)
				throws ParseException, JSONException {
			
			String result = new JsonParser().parseWhereAdsResult((String)response);
			return result;
		}
	
		@Override
		protected void onPostExecute(Object result) {
		
			if ((result != null) && (mActivity != null)) {
				Log.d(TAG, "where ad task postExecute");
	
				SharedPreferences sp = mActivity.getSharedPreferences("redlaser_prefs", Activity.MODE_PRIVATE);
					
				String html = (String) result;
				if (html != null && html.length() > 0) {
					
					mWhereAdHtml = html;
					
					// Captures the first href; for href="target the match splits on the double
					// quote into "href=" and "target". A single-quoted href gives one piece and
					// leaves mWhereAdLink unchanged.
					Pattern pattern = Pattern.compile("href=[\'\"]?([^\'\" >]+)");
					Matcher matcher = pattern.matcher(html);
					if (matcher.find()) {
						String[] s = matcher.group(0).split("\"");
						if (s.length > 1)
							mWhereAdLink = s[1];
					}
					
					HistoryFragment.this.setWhereAd();
					
					TrackingEvent event = (new TrackingUtils(HistoryFragment.this.getActivity())).new TrackingEvent();
					event.eventType = "ANDR.AD_V";
					event.addEventData("page", "hist");
					event.addEventData("url", mWhereAdLink);
					TrackingService.trackEvent(event);
					
					long whereWindowTimeTwo = sp.getLong("pref_where_windowtimetwo", 0);
					long whereWindowTimeThree = sp.getLong("pref_where_windowtimethree", 0);
	
					SharedPreferences.Editor ed = sp.edit();
					
					// Shifts the window: one takes two, two takes three, and three takes now, so
					// windowtimeone becomes the third most recent ad time.
					ed.putLong("pref_where_windowtimeone", whereWindowTimeTwo).commit();
					ed.putLong("pref_where_windowtimetwo", whereWindowTimeThree).commit();
					ed.putLong("pref_where_windowtimethree", System.currentTimeMillis()).commit();
	
				}
			}
			super.onPostExecute(result);	 
		}
	}

	/**
	 * When picking for a named list inside the list screen, ending the mode hides this fragment;
	 * otherwise it returns to plain mode with selections cleared.
	 */
	@Override
	public void onActionModeDestroy(String actionMode) {
		if (mAddToListName != null && getActivity() instanceof ListActivity) {
			((ListActivity) getActivity()).hideHistoryFragment();
		} else {
			mModeName = "none";
			mSelectedItemsPositions = null;
			mActionMode = null;
			setupActionModeView();
		}
	}

	/**
	 * Records the started mode's name and switches display to checkable rows; inside the list
	 * screen the fragment is shown.
	 */
	@Override
	public void onActionModeCreate(String actionMode) {
		mModeName = actionMode;
		setupActionModeView();
		
		if (mAddToListName != null && getActivity() instanceof ListActivity) {
			((ListActivity) getActivity()).showHistoryFragment();	
		}
		
	}
	
	@Override
	public void onActionModeUpdate(String actionMode) {
		updateActionModeView();
	}
	
	@Override
	public void onResponseReceived(Object result) {
		
	}
	
	/**
	 * Read by the async tasks to decide whether their results may touch views or write history.
	 */
	@Override
    public boolean isActive() {
        return this.mIsActive;
    }

	@Override
	public void onLocationFailed()  {
		
	}
}
