package com.ebay.redlaser.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.ebay.redlaser.R;
import com.ebay.redlaser.ViewServer;
import com.ebay.redlaser.common.BaseActionBarActivity;
import com.ebay.redlaser.common.Constants;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.product.ProductDetailsActivity;
import com.ebay.redlaser.tasks.AbstractNetworkAsyncTask;
import com.ebay.redlaser.tasks.NetworkTaskParameters;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;
import com.ebay.redlaser.utils.Util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows a history of the user's searches by keyword.
 * Keywords are added to the DB every time the user performs a search.
 * 
 */
public class SearchHistoryActivity extends BaseActionBarActivity  implements View.OnCreateContextMenuListener {
	
	private static final String TAG = SearchHistoryActivity.class.getSimpleName();
	
	private static Method mGetExternalFilesDir;
    
	/** ListView containing the search history. **/
	private ListView mList;
    /** Adapter containing search history items. **/
	private SearchHistoryAdapter mAdapter;
	/** Adapter containing search suggestions. **/
	private SearchSuggestionsListAdapter mSearchSuggestionsAdapter;
	/** Readable database holding the search history. **/
	private SQLiteDatabase mDb = null;
	/** Cursor for search history items. **/
	private Cursor mCursor = null;
	
	/** Keyword being searched for. **/
	public static String mQuery;	
	/** Header view for the context menu. **/
	private SearchHistoryItem mContextHeader;
	/** Validated EAN of a numeric search. **/
	private String mValidatedEan;
	
	/** True if onCreate is in progress. **/
	private boolean isOnCreate = false;	
	private boolean isOnResume = false;
	
	/** True if keyword search is performed; false, if voice search is performed. **/
	private boolean isKeywordSearch = true;
	
	private EditText mSearchText;
	private String mFilePath;
	private ImageView mClearTextImage;
	private ImageView mSearchBarMicImageView;
	private ImageView mSearchBarToggleImageView;
	
	private DownloadSearchSuggestionsTask mDownloadSearchSuggestionsTask;
	
	static {
		initCompatibility();
	};

	private static void initCompatibility() {
		try {
			// Looked up by reflection so the class still loads where the method does not exist. In
			// that case the field stays null and onCreate checks the external storage state by
			// hand instead.
			mGetExternalFilesDir = SearchHistoryActivity.class.getMethod("getExternalFilesDir", new Class[] { String.class });
		} catch (NoSuchMethodException e) {
			Log.d(TAG, "getExternalFilesDir method not found");
		}
	}

	/**
	 * Only valid while mGetExternalFilesDir is non-null. Reflection failures surface as a
	 * RuntimeException wrapping the cause.
	 */
	public File getExternalFilesDirReflection(String type) {
		try {
			return (File) mGetExternalFilesDir.invoke(this, new Object[] { null });
		} catch (InvocationTargetException ite) {
			throw new RuntimeException(ite);
		} catch (IllegalAccessException ie) {
			throw new RuntimeException(ie);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_history_screen);
		isOnCreate = true;
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.search_history);
		actionBar.setCustomView(R.layout.actionbar_search);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO);
		
		// Internal storage is the default. Each branch below replaces it only when external
		// storage is usable, so the default stays whenever that check fails.
		mFilePath = getFilesDir() + "/ProductPhoto.jpg";
		if (mGetExternalFilesDir != null) {
			File externalFilesDir = getExternalFilesDirReflection(null);
			if (externalFilesDir != null) {
				mFilePath = externalFilesDir + "/ProductPhoto.jpg";
			}
		} else {
    		String state = Environment.getExternalStorageState();
    		boolean mExternalStorageAvailable;
    		boolean mExternalStorageWriteable;
    		if (Environment.MEDIA_MOUNTED.equals(state)) {
    		    // We can read and write the media
    		    mExternalStorageAvailable = mExternalStorageWriteable = true;
    		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
    		    // We can only read the media
    		    mExternalStorageAvailable = true;
    		    mExternalStorageWriteable = false;
    		} else {
    		    // Something else is wrong. It may be one of many other states, but all we need
    		    //  to know is we can neither read nor write
    		    mExternalStorageAvailable = mExternalStorageWriteable = false;
    		}
   			// Only a mounted, writable volume replaces the path. Read-only media keep the internal
   			// default.
   			if (mExternalStorageAvailable && mExternalStorageWriteable) {
   				mFilePath = Constants.CACHEDIR + "ProductPhoto.jpg";
   			}					
		}
		
		// A readable handle is enough here. Deletes and inserts go through DatabaseHelper instead.
		mDb = DatabaseHelper.getInstance(this).getReadableDatabase();
		
		mSearchBarMicImageView = (ImageView) findViewById(R.id.searchBarMicImageView);
		mSearchBarMicImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startVoiceRecognitionActivity();				
			}
		});
		
		mSearchBarToggleImageView = (ImageView) findViewById(R.id.searchBarToggleImageView);
		mSearchBarToggleImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Track the event of the user toggling to barcode search.
				TrackingUtils.TrackingEvent event = (new TrackingUtils(SearchHistoryActivity.this)).new TrackingEvent();
				event.eventType = "ANDR.TOGGLED_BARCODE_SEARCH";
				TrackingService.trackEvent(event);
				
				Intent intent = new Intent(SearchHistoryActivity.this, ManualEntryActivity.class);
				if (getIntent() != null && getIntent().getExtras() != null) {
					String listName = getIntent().getExtras().getString("searchIntoListName");
					if (listName != null) {
						intent.putExtra("searchIntoListName", listName);
					}
				}
				// An existing ManualEntryActivity in the task is brought forward, and finish()
				// removes this screen, so the two screens swap rather than stack.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});

		setupList();
		
		// Hookup Dev View Server
		ViewServer.get(this).addWindow(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, so listeners are reattached each time. The text watcher is removed
		// before it is added, so it is never registered twice.
		setupSearchUI();
		refreshSearchHistoryList();
		
		// Hookup Dev View Server 
		ViewServer.get(this).setFocusedWindow(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// mQuery is static and is written back into the box on every resume. Clearing it here
		// keeps a later instance from starting with this one's query.
		mQuery = null;
		mCursor.close();
		
		// Hookup Dev View Server
		ViewServer.get(this).removeWindow(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void setupList() {
		mList = (ListView) findViewById(R.id.search_history_list);
		
		registerForContextMenu(mList);

		// mAdapter is still null here. refreshSearchHistoryList in onResume sets the real adapter.
		mList.setAdapter(mAdapter);
		mList.setClickable(true);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> list, View v, int position, long id) {
				// Check whether it's an item in the list of queries from the user's search history, and not an item in the search suggestions list.
				TextView mQueryView = (TextView) v.findViewById(R.id.query);
				if (mQueryView != null) {
					mQuery = (String) mQueryView.getText();
					performSearch();
				}
			}
		});
		
		// Focus handoff between the box and the list. When the list gains focus the keyboard is
		// hidden and the touch hook is removed. When it loses focus, the next touch pulls focus
		// back to the list.
		mList.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.d(TAG, "list focus: " + hasFocus);
				if (hasFocus) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
					mList.setOnTouchListener(null);
				} else {
					mList.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							Log.d(TAG, "list touched");
							// Returning true consumes the touch. While the search box has focus,
							// the first tap on the list only moves focus there, which hides the
							// keyboard, and does not reach the row.
							return mList.requestFocus();
						}
					});
				}
			}
		});

		// Set up the empty list view.
		ViewStub emptyView = (ViewStub) findViewById(R.id.empty_view);
		// A ViewStub can be inflated only once, so setupList must run once per activity.
		View inflatedEmptyView = emptyView.inflate();
		mList.setEmptyView(inflatedEmptyView);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		View targetView = info.targetView;

		if (targetView instanceof SearchHistoryItem) {
			// If a search history item is long-pressed, inflate menu for deleting the item.
			SearchHistoryItem historyItem = (SearchHistoryItem) targetView;
			getMenuInflater().inflate(R.menu.search_history_context, menu);
			// The header view is built once and reused. It is detached from its previous parent
			// first, because a view can have only one parent.
			if (mContextHeader == null) {
				mContextHeader = new SearchHistoryItem(SearchHistoryActivity.this, mAdapter.mInflater);
			} else {
				if (mContextHeader.getParent() != null) {
					((ViewGroup)mContextHeader.getParent()).removeView(mContextHeader);
				}
			}
			historyItem.copyTo(mContextHeader);
			TextView title = (TextView) mContextHeader.findViewById(R.id.query);
			menu.setHeaderTitle(title.getText());
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The cast relies on the delete and search items being inflated only for SearchHistoryItem
		// rows in onCreateContextMenu.
		SearchHistoryItem historyItem = (SearchHistoryItem) info.targetView;
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.search_history_context_menu_delete: {
				Log.i(TAG, "delete row = " + info.position);
				// Deletes by the row id bound in the adapter, not by list position.
				DatabaseHelper.getInstance(this).delete("search_history", historyItem.mRowId);
				// Refresh the search history list
				refreshSearchHistoryList();
				result = true;
				break;
			}
			
			case R.id.search_history_context_menu_search: {
				mQuery = (String)historyItem.mQueryView.getText();
				performSearch();
				result = true;
				break;
			}
			
			// clearHistory asks for confirmation first. Choosing "no" leaves the history
			// unchanged.
			case R.id.search_history_menu_clear: {
				// Track the event of the user tapping the 'Clear' button to clear history.
				TrackingUtils.TrackingEvent event = (new TrackingUtils(SearchHistoryActivity.this)).new TrackingEvent();
				event.eventType = "ANDR.KEYWORD_SEARCH_CLEAR_SEARCH_HISTORY";
				TrackingService.trackEvent(event);
				
				clearHistory();
				result = true;
				break;
			}
			
			default:
				result = super.onContextItemSelected(item);
				break;
		} 

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}
	
	/**
	 * Add search UI features and event handling.
	 */
	private void setupSearchUI() {				
		// This flag and isOnCreate decide whether a text change fetches suggestions.
		// setText(mQuery) below fires onTextChanged, and with the flag set that restored text does
		// not start a request, except on the first resume after onCreate.
		isOnResume = true;
		mSearchText = (EditText) findViewById(R.id.keyword_entry_edittext);
		mSearchText.setHint(R.string.search_hint);
		mSearchText.setInputType(InputType.TYPE_CLASS_TEXT);
		mSearchText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
					mQuery = mSearchText.getText().toString();
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
					performSearch();
					return true;
				}
				return false;
			}
		});
		mSearchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					mList.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							Log.d(TAG, "list touched");
							return mList.requestFocus();
						}
					});
				}
			}
		});
		
		if (mQuery != null) {
			mSearchText.setText(mQuery);
		}
		mSearchText.requestFocus();
		
		mSearchText.removeTextChangedListener(SEARCH_TYPE_SENSOR);
		mSearchText.addTextChangedListener(SEARCH_TYPE_SENSOR);

		mClearTextImage = (ImageView) findViewById(R.id.clear_text);
		mClearTextImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSearchText.setText("");
			}
		});
		
		// Check to see if a recognition activity is present
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(
			new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		// Only logged; the mic button stays visible either way.
		if (activities.size() == 0) {
			Log.e(TAG, "recognizer not present");
		}	
	}
	
	/**
	 * Handle text box's change event; decide whether to display MIC and toggle 
	 * buttons or reset button; and decide whether to show search suggestions or
	 * search history. 
	 */
	private final TextWatcher SEARCH_TYPE_SENSOR = new TextWatcher() {

		public void afterTextChanged(Editable s) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s.length() > 0) {
				mSearchBarMicImageView.setVisibility(View.GONE);
				mSearchBarToggleImageView.setVisibility(View.GONE);
				mClearTextImage.setVisibility(View.VISIBLE);
				
				if (mSearchText.getSelectionStart() > s.length()) {
					mSearchText.setSelection(s.length());
				}
				
				// Show search suggestions list. 
				if (isOnCreate || !isOnResume) {
					// Skipped for the first non-empty change after a resume, unless onCreate is
					// still pending. Both flags are cleared right after, so later typing always
					// fetches suggestions.
					populateSearchSuggestions();
				}
				isOnCreate = false;
				isOnResume = false;

			} else {
				// The box was emptied. A running suggestions request is cancelled so its result
				// cannot replace the history adapter restored below, since a cancelled AsyncTask
				// skips onPostExecute.
				if (mDownloadSearchSuggestionsTask != null && mDownloadSearchSuggestionsTask.getStatus() == AsyncTask.Status.RUNNING) {
					mDownloadSearchSuggestionsTask.cancel(true);
				}
				mClearTextImage.setVisibility(View.INVISIBLE);
				mSearchBarMicImageView.setVisibility(View.VISIBLE);
				mSearchBarToggleImageView.setVisibility(View.VISIBLE);				
				mList.setAdapter(mAdapter);
			}
		}
	};
	
	private void startVoiceRecognitionActivity() {
		// Track the fact that the user is using voice recognition for searching items.
		TrackingUtils.TrackingEvent event = (new TrackingUtils(this)).new TrackingEvent();
		event.eventType = "ANDR.VOICE_SEARCH";
		TrackingService.trackEvent(event);
		
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
		// Request code 2 marks voice results in onActivityResult. Code 4 marks search screens
		// whose result is relayed.
		startActivityForResult(intent, 2);
	}
	
	/**
	 * Handle the results of voice recognition and of the started search Activities.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 2 && resultCode == RESULT_OK) {
			if (data == null) {
				// Track the fact that the user completed verbal search without saying anything.
				TrackingUtils.TrackingEvent event = (new TrackingUtils(this)).new TrackingEvent();
				event.eventType = "ANDR.VOICE_INPUT_RESULT";
				event.addEventData("result", "null");
				TrackingService.trackEvent(event);
			} else {		
				// Search for the first string the recognizer thought it could have heard
				ArrayList< String > matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				
				// The recognizer lists candidates best first, and only the top one is used.
				String result = matches.get(0);
				mSearchText.setText(result);
				mQuery = result;				

				// Track the result from verbal search.
				TrackingUtils.TrackingEvent event = (new TrackingUtils(this)).new TrackingEvent();
				event.eventType = "ANDR.VOICE_INPUT_RESULT";
				event.addEventData("result", result);
				TrackingService.trackEvent(event);
				
				// Mark that voice search is performed. 
				isKeywordSearch = false;
				
				// performSearch reads isKeywordSearch to skip keyword tracking, then resets it to
				// true.
				performSearch();
			}
		} else if (requestCode == 2 && resultCode != RESULT_OK) {
			// Track the error that's encountered when running verbal search.
			TrackingUtils.TrackingEvent event = (new TrackingUtils(this)).new TrackingEvent();
			event.eventType = "ANDR.VOICE_INPUT_ERROR";
			event.addEventData("error", "error code: " + resultCode);
			TrackingService.trackEvent(event);
		} else if (requestCode == 4 && data != null && data.getExtras() != null) {
			// A screen started with code 4 returned the key of an item. It is passed back to this
			// screen's caller, and this screen closes. A missing key reads as 0.
			long dbKey = data.getExtras().getLong("dbKey");
			Intent resultIntent = new Intent();
			resultIntent.putExtra("dbKey", dbKey);
			setResult(RESULT_OK, resultIntent);
			finish();
		}
	}
	
	/**
	 * Queries upon text change to get search suggestions.  
	 */
	private void populateSearchSuggestions() {
		// At most one suggestions request runs at a time: a running one is cancelled before a new
		// one starts for the current text.
		if (mDownloadSearchSuggestionsTask != null && mDownloadSearchSuggestionsTask.getStatus() == AsyncTask.Status.RUNNING) {
			mDownloadSearchSuggestionsTask.cancel(true);
		}
		try {			
			SearchSuggestionsParameters params = new SearchSuggestionsParameters();
			params.searchTerm = mSearchText.getText().toString();
			// The keyword is URL-encoded as UTF-8, so "red shoes" becomes "red+shoes". UTF-8 is a
			// charset every Java platform must support.
			params.url = new URL("http://autosug.ebay.com/autosug?kwd=" + URLEncoder.encode(mSearchText.getText().toString(), "UTF-8") + 
					"&_dg=1&sId=" + Util.getEbaySiteId() + "&_cb=0&_dl=0"); 
			mDownloadSearchSuggestionsTask = new DownloadSearchSuggestionsTask(this);
			mDownloadSearchSuggestionsTask.execute(params);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handle clearing search history.
	 */
	private void clearHistory() {
		new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_clear_search_history_title)
			.setMessage(R.string.dialog_clear_search_history)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// All rows are deleted and the list is requeried, which shows the empty view.
					DatabaseHelper.getInstance(SearchHistoryActivity.this).deleteAll("search_history");
					// Refresh the search history list
					refreshSearchHistoryList();						
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Dismiss the dialog
				}
			})
			.show();
	}
	
	/**
	 * Perform search on the item that the user has entered in the search text box 
	 * or tapped in history list.
	 */
	private void performSearch() {		
		isOnCreate = false;
		Log.i(TAG, "search entry is not numeric");
		// A null or empty query does nothing: it is not saved and no screen is started.
		if (mQuery != null && mQuery.length() > 0) {
			// If it's a valid entry; force a dismiss on the keyboard
			// The search text may have no window token at this point.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if ((imm != null) && (mSearchText != null) && (mSearchText.getWindowToken() != null)) {
				imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
			}
			mList.requestFocus();
			
			// Every non-empty query is saved before branching, including numeric ones that fail
			// validation below.
			DatabaseHelper.getInstance(this).insertOrUpdateSearch(mQuery);
			
			// Any string Long.valueOf accepts counts as numeric, so "-5" does. A 20-digit number
			// such as 99999999999999999999 exceeds the long range and goes to keyword search.
			if (isNumeric(mQuery)) {
				// numeric search
				mValidatedEan = UpcUtility.validateCode(mQuery.toString());
				// When validation returns null, nothing is opened, but the query stays in history.
				if (mValidatedEan != null) {
					// Track the barcode search
					TrackingUtils.TrackingEvent event = (new TrackingUtils(this)).new TrackingEvent();
					event.eventType = "ANDR.BARCODE_SEARCH";
					event.addEventData("barcode", mValidatedEan);
					TrackingService.trackEvent(event);
					
					Intent intent = new Intent(this, ProductDetailsActivity.class);
					intent.setAction(mValidatedEan);
					intent.putExtra("barcode", mValidatedEan);
					intent.putExtra("barcode_type", 1);
					intent.putExtra("do_update_date", true);
					// Whenever this screen was opened with extras, the next screen is started with
					// code 4 so its dbKey can be relayed back in onActivityResult.
					if (getIntent().getExtras() != null) {
						String listName = getIntent().getExtras().getString("searchIntoListName");
						if (listName != null) {
							intent.putExtra("searchIntoListName", listName);
						}
						startActivityForResult(intent, 4);
					} else {
						startActivity(intent);
					}
				}
			} else {
				// keyword search
				if (isKeywordSearch) {
					TrackingUtils.TrackingEvent event = (new TrackingUtils(this)).new TrackingEvent();
					event.eventType = "ANDR.KEYWORD_SEARCH";
					event.addEventData("text", mQuery);
					TrackingService.trackEvent(event);
				}
				// A voice search only applies to the current search.
				isKeywordSearch = true;

				// keyword search
				Intent intent = new Intent(this, SearchResultsActivity.class);
				intent.putExtra("keyword", mQuery);
				if (getIntent().getExtras() != null) {
					String listName = getIntent().getExtras().getString("searchIntoListName");
					if (listName != null) {
						intent.putExtra("searchIntoListName", listName);
					}
					startActivityForResult(intent, 4);
				} else {
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * Check if a string contains only numbers. 
	 * @param s String to check.
	 * @return Returns true if the string is a numeric; false otherwise.
	 */
	private boolean isNumeric(String s) {
		// Any exception from parsing, including a NumberFormatException on null, yields false.
		boolean numeric = false;
		try {
			Long.valueOf(s);
			numeric = true;
		} catch(Exception e) {
			//Fall through.
		}
		return numeric;
	}
    
    /**
     * Refresh search history list.
     */
    private void refreshSearchHistoryList() {
		// The old cursor is closed before the new one replaces it, so only one history cursor
		// stays open.
		if (mCursor != null) {
			mCursor.close();
		}
		// CursorAdapter needs an _id column, so the table must supply one. Rows come newest first
		// by added.
		mCursor = mDb.rawQuery("SELECT * FROM search_history ORDER BY added DESC", null);
		mAdapter = new SearchHistoryAdapter(this, mCursor);
		mList.setAdapter(mAdapter);
    }
    
	private class DownloadSearchSuggestionsTask extends AbstractNetworkAsyncTask {

		public DownloadSearchSuggestionsTask(Activity activity) {
			super(activity);
		}

		@Override
		protected Object parseResponse(Object response) throws ParseException, JSONException {
			// The cast assumes the task was started with SearchSuggestionsParameters, as
			// populateSearchSuggestions does.
			JSONArray searchSuggestions = new JsonResultsParser().parseSearchSuggestions(((SearchSuggestionsParameters)mParameters).searchTerm, (String) response);
			return searchSuggestions;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			JSONArray searchSuggestions = (JSONArray) result;
			// Suggestions replace the history adapter in the same list. Emptying the box puts
			// mAdapter back.
			mSearchSuggestionsAdapter = new SearchSuggestionsListAdapter(SearchHistoryActivity.this, searchSuggestions, mSearchText.getText());
			mList.setAdapter(mSearchSuggestionsAdapter);
			super.onPostExecute(result);
		}
	}

	private class SearchSuggestionsParameters extends NetworkTaskParameters {
		public String searchTerm;
	}
	
}
