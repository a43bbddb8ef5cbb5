/*
 * Shows search results for the keyword passed in the launching intent, fetched by a network task
 * and drawn in a ListView with thumbnails, and reuses that list for live suggestions while the
 * user types. onCreate binds the views, list handlers and search bar, then reloadData starts
 * DownloadResultsTask. Its onPostExecute fills mResults and mAdapter, records the search in
 * history, starts the image downloads and may queue an ad request that WhereAdTask later shows
 * through setWhereAd. Typing swaps the list to a suggestions adapter through SEARCH_TYPE_SENSOR,
 * and clearing the text puts mAdapter back. Submitting text, a voice result or a tapped suggestion
 * sets the static mQuery and calls performSearch, which opens product details for a numeric
 * barcode or a new instance of this screen for a keyword.
 */
package com.ebay.redlaser.search;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Environment;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.ebay.redlaser.R;
import com.ebay.redlaser.ViewServer;
import com.ebay.redlaser.common.BaseActionBarActivity;
import com.ebay.redlaser.common.Constants;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.common.DensityMetricAccessor;
import com.ebay.redlaser.product.ProductDetailsActivity;
import com.ebay.redlaser.tasks.AbstractNetworkAsyncTask;
import com.ebay.redlaser.tasks.AsyncTaskObject;
import com.ebay.redlaser.tasks.DownloadImageTask;
import com.ebay.redlaser.tasks.NetworkTaskParameters;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;
import com.ebay.redlaser.tracking.TrackingUtils.TrackingEvent;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.ShareUtils;
import com.ebay.redlaser.utils.Util;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;
import com.ebay.redlaser.whereads.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Text Results Activity
 */
public class SearchResultsActivity extends BaseActionBarActivity implements View.OnCreateContextMenuListener, ShareUtils.Callback, IAPITaskExecutor {
	/**
	 * Also read by the static initializer's log call; it is assigned before that block runs
	 * because it appears earlier in the class text.
	 */
	public static final String TAG = SearchResultsActivity.class.getSimpleName();

	// Intent Extra Key
	public static final String INTENT_EXTRA_KEYWORD = "keyword";
	
	/**
	 * Made visible by setupList and hidden only when DownloadResultsTask delivers a non-null
	 * result, so a null result leaves it showing.
	 */
	private ViewStub mLoadingStub;
	/**
	 * Starts hidden, and onConfigurationChanged hides it again in landscape when ad HTML is held.
	 */
	private View mWhereListSpacer;
	/** EditText for Text Search */
	private EditText mSearchText;
	/** Search Bar Toggle Imageview */
	private ImageView mSearchBarToggleImageView;
	/** Search Bar Clear Imageview */
	private ImageView mClearTextImage;
	/** Search Bar Mic Imageview */
	private ImageView mSearchBarMicImageView;
	/** WebView for displaying ad */
	private WebView mWhereAdView;
	/** LinearLayout for WhereAd */
	private LinearLayout mWhereAdLayout;
	/** ImageView for where ad close button */
	private ImageView mWhereAdCloseView;
	/** String for where ad HTML */
	private String mWhereAdHtml;
	/** where ad link */
	private String mWhereAdLink;
	/** Search result list */
	private ListView mList;
	/** Search results from download task */
	private ArrayList<SearchResult> mResults;
	/** Custom list adapter */
    private SearchListAdapter mAdapter;
	/** The current keyword being searched */
	private String mKeyword;
	/** Keyword URL Encoded */
	private String mURLKeyword;
	/** List of image urls */
	private String[] mImageUrls;
	/** Task downloading the search results */
    private DownloadResultsTask downloadResultsTask;
	/**
	 * Kept so that a request still running can be cancelled when the text changes again or is
	 * cleared.
	 */
	private DownloadSearchSuggestionsTask mDownloadSearchSuggestionsTask;
    private WhereAdTask mWhereAdTask;
    /**
     * Started once per results download, after mImageUrls has been filled from the same list that
     * backs mResults.
     */
    private GetAllImagesTask getAllImagesTask;
    /** Flag indicating if a bitmap is being downloaded */
    private boolean isDownloadingImage = false;
    /** Flag indicating if the current instance is new */
    private boolean isNewInstance = true;
    
    /**
     * Replaces mAdapter on mList while text is being typed; SEARCH_TYPE_SENSOR restores mAdapter
     * when the field empties.
     */
    private SearchSuggestionsListAdapter mSearchSuggestionsAdapter;
    
	/**
	 * Static, so it is shared by every instance of this screen; each search path writes it just
	 * before calling performSearch, which reads it.
	 */
	private static String mQuery;
	
	/**
	 * Set only by performSearch for numeric queries; it is null when UpcUtility rejects the code.
	 */
	private String mValidatedEan;
	/**
	 * Built in reloadData from the encoded keyword and the density, e.g. keyword "red shoes" at
	 * 240 dpi gives "red+shoes-240.xml", because URLEncoder turns the space into '+'.
	 */
	private String mCacheFileName;
	private int dpi;
	/**
	 * True for typed and suggestion searches, false for voice results; it only decides whether
	 * performSearch sends the keyword tracking event.
	 */
	private boolean mIsKeywordSearch = false;

	// generate a trackingId to send to each SearchResultsActivity request.
	private String trackingId;	
	
    /** Header view for the context menu */
    private SearchResultsItem mContextHeader;
	
	/**
	 * Created in onCreate and destroyed in onPause; the ad request and the share action queue
	 * their calls on it.
	 */
	private APITaskExecutor mTaskExecutor;
    
    /**
     * Monitors the image bitmap download status and initiates download of
     * next image when the previous image is finished downloading 
     */
    private class GetAllImagesTask extends AbstractNetworkAsyncTask {
        public GetAllImagesTask(Activity activity) {
            super(activity);
        }

        /**
         * Nothing is parsed here; this task sends no request of its own and only starts one
         * GetSingleImageTask per image URL.
         */
        @Override
        protected Object parseResponse(Object response) throws java.text.ParseException,
                JSONException, IOException {
            return null;
        }

        /**
         * Walks mImageUrls by index and starts a GetSingleImageTask for each usable entry, passing
         * the index so the bitmap lands on the matching SearchResult.
         */
        @Override
        protected Object doInBackground(NetworkTaskParameters... params) {
            GetSingleImageTask getImageTask;
            
            // Download each of the images
            for (int i = 0; i < mImageUrls.length; i++) {
                while (isDownloadingImage) {
                  //busy-wait until previous image finishes downloading
                }
                
                String imgUrl = mImageUrls[i];
                // The text "null", in any case, marks a result with no image URL; such rows get no
                // bitmap and keep whatever image the row layout shows.
                if (!imgUrl.equalsIgnoreCase("null")) {
                    URL url;
                    try {
                        NetworkTaskParameters parameters = new NetworkTaskParameters();
                        url = new URL(imgUrl);
                    	parameters.url = url;
                    	
                        // The index works because mImageUrls and mResults come from the same list
                        // in the same order.
                        getImageTask = new GetSingleImageTask(SearchResultsActivity.this, i);
                        getImageTask.execute(parameters);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }
    }

    /**
     * Extension of DownloadImageTask that populates the ImageView 
     * on finish
     */
    private class GetSingleImageTask extends DownloadImageTask {
        /**
         * Index into mResults of the result whose image this task downloads.
         */
        int mPosition;
        
        public GetSingleImageTask(Activity activity, int position) {
            super(activity);
            mPosition = position;
        }
        
        @Override
        protected void onPostExecute(Object result) {
            // A null result, such as a failed download, leaves the SearchResult without an image
            // and the list untouched.
            if(result != null) {
                Bitmap bm = (Bitmap)result;
                SearchResult searchResult = mResults.get(mPosition);
                searchResult.setImage(bm);
                // Redraws the rows so getView picks up the new bitmap through
                // SearchResult.getImage.
                mAdapter.notifyDataSetChanged();
                isDownloadingImage = false;
            }
        }
    }
    
	/**
	 * Custom Array Adapter for cell views
	 */
    static class SearchListAdapter extends ArrayAdapter<SearchResult> {

        /**
         * Also used by onCreateContextMenu to build its header view, which is why it is reached
         * from the outer class.
         */
        private LayoutInflater mInflater;
        /**
         * The same list object passed to super and stored in mResults, so bitmaps set on its
         * elements by GetSingleImageTask show up here.
         */
        private ArrayList<SearchResult> results;

        /**
         * Caches a row's title and image views in the row's tag so recycled rows skip
         * findViewById.
         */
        static class ViewHolder {
            private TextView title;
            private ImageView image;
        }

        public SearchListAdapter(Context context, int textViewResourceId, ArrayList<SearchResult> results) {
            super(context, textViewResourceId, results);
            mInflater = LayoutInflater.from(context);
            this.results = results;
        }
        
        @Override
        public boolean isEnabled(int position)
        {
            // Every row, including any row at the footer position, reports itself as clickable;
            // setupList's click handler filters positions itself.
            return true;
        }

        public int getCount() {
            return results.size();
        }

        /**
         * Inflates a fresh row when there is nothing to recycle or the recycled view carries no
         * ViewHolder tag; otherwise it reuses the cached views.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.search_results_item, null);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.result_title);
                holder.image = (ImageView) convertView.findViewById(R.id.result_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                // A recycled row still shows the previous item's bitmap, so it is reset to the
                // placeholder before this item's image, which may not be loaded yet, is applied.
                holder.image.setImageResource(R.drawable.no_image);
            }
            
            holder.title.setText(results.get(position).getTitle());
            Bitmap bm = results.get(position).getImage();
            // With no bitmap yet the placeholder stays until GetSingleImageTask sets one and
            // notifies the adapter.
            if(bm != null) {
                holder.image.setImageBitmap(bm);
            }
            return convertView;
        }
    }
    
    /**
     * Parse the JSON response and display the result:
     * 	A new instance of the {@link SearchListAdapter} class
     * 	is created to populate the view; displays a TextView
     * 	if the result set is empty
     */
	private class DownloadResultsTask extends AbstractNetworkAsyncTask {
    	public DownloadResultsTask(Activity activity) {
            super(activity);
        }
		
    	@Override
        protected Object parseResponse(Object response)
                throws ParseException, JSONException {
    		// Turns the JSON response body into the list of SearchResult objects that
    		// onPostExecute receives as its result.
    		ArrayList<SearchResult> products = new JsonResultsParser().parseSearchResult((String)response);
        	return products;
        }
    	
    	@SuppressWarnings("unchecked")
        @Override
    	protected void onPostExecute(Object result) {
    		// mResults is assigned even when the result is null, before the null check.
    		ArrayList<SearchResult> results = (ArrayList<SearchResult>)result;
    		mResults = results;
            if(result != null) {
				mLoadingStub.setVisibility(View.GONE);

                // An empty list inflates the empty-view stub and shows the empty-results text
                // followed by the keyword and a period, e.g. "<empty text> shoes.".
                if (results.size() == 0) {
					ViewStub emptyList = (ViewStub)findViewById(R.id.empty_view);
					View inflatedEmptyList = emptyList.inflate();
					TextView emptySearchText = (TextView)inflatedEmptyList.findViewById(R.id.empty_search_text);
					emptySearchText.setText(getResources().getString(R.string.empty_search_results1) + " " + mKeyword + ".");
					mList.setEmptyView(inflatedEmptyList);

                } else {
                	// This adapter holds the same list as mResults, which setupList's click
                	// handler and the context menu index into.
                	mAdapter = new SearchListAdapter(SearchResultsActivity.this, R.layout.search_results_item, results);
                	mAdapter.notifyDataSetChanged();
                    mList.setAdapter(mAdapter);
                    mList.setLongClickable(true);
                    // Long-press on a row then opens the menu built in onCreateContextMenu.
                    registerForContextMenu(mList);
                   
                    // Update search history
                    DatabaseHelper.getInstance(SearchResultsActivity.this).insertOrUpdateSearch(mKeyword);
                    
                    // Get all search result images
                    mImageUrls = new String[results.size()];
                    // One URL slot per result, same order, so GetAllImagesTask's index matches the
                    // result position.
                    for (int i = 0; i < results.size(); i++)
                    	mImageUrls[i] = results.get(i).getImgUrl();
                    getAllImagesTask = new GetAllImagesTask(SearchResultsActivity.this);
                    getAllImagesTask.execute();
                    
                    // Get the where ad
                    String recentBarcodes = null;
                    // Joins the validated codes of at most the first five results with commas,
                    // e.g. three results give "c1,c2,c3"; a code that validates to null appears as
                    // the text "null" because Java string concatenation prints null that way.
                    for (int i=0; i<5; i++) {
                    	if (i+1 > results.size()) {
                    		break;
                    	}
                    	if (i==0) {
                    		recentBarcodes = UpcUtility.validateCode(results.get(i).getEan());
                    	} else {
                    		recentBarcodes = recentBarcodes + "," + UpcUtility.validateCode(results.get(i).getEan());
                    	}
                    }

                    SharedPreferences sp = getSharedPreferences("redlaser_prefs", 0);
                    sp.edit();

                    // Both stored times default to 0, so on first use the 20-minute checks below
                    // pass.
                    long whereWindowClosedTime = sp.getLong("pref_where_closed_time", 0); // time user last hit where ad close button
                    long whereWindowTimeOne = sp.getLong("pref_where_windowtimeone", 0); // time whereWindowTimeTwo was stored
                    // 20*60*1000 is 1,200,000 ms. WhereAdTask shifts three load times, so time one
                    // is the third-latest load: loads at 0, 5 and 10 minutes leave time one at 0,
                    // a try at 15 minutes is skipped, and one at 21 minutes is allowed, so at most
                    // three loads fit in any 20 minutes.
                    if (System.currentTimeMillis() - whereWindowClosedTime > 20*60*1000 && System.currentTimeMillis() - whereWindowTimeOne > 20*60*1000) { // only pull ad if user has not closed window within 20 min and we have not refreshed in 20 min
                    	try {
                    		// Screen size in pixels is sent with the request so the ad can be
                    		// sized to the display.
                    		int height = getWindowManager().getDefaultDisplay().getHeight();
                    		int width = getWindowManager().getDefaultDisplay().getWidth();

                    		NetworkTaskParameters params = new NetworkTaskParameters();
                    		params.url = new URL(Util.getAPICommonParams("ads", SearchResultsActivity.this) + "&barcodes=" + recentBarcodes + "&page=search&placement=bottom&height=" + height + "&width=" + width + "&format=html");
                    		params.isRLService = true;
                    		mWhereAdTask = new WhereAdTask(SearchResultsActivity.this);
                    		// The ad call goes through mTaskExecutor, unlike the results and
                    		// suggestion tasks, which are executed directly.
                    		AsyncTaskObject obj = new AsyncTaskObject(params, mWhereAdTask);                    		
                    		mTaskExecutor.addAPICall(obj);
                    		mTaskExecutor.executeAPICalls();
                    	} catch (MalformedURLException e) {
                    		e.printStackTrace();
                    	}
                    }               

                }
            }
    		// Runs for null, empty and non-empty results alike.
    		super.onPostExecute(result);
    	}
    }

	private class DownloadSearchSuggestionsTask extends AbstractNetworkAsyncTask {
		public DownloadSearchSuggestionsTask(Activity activity) {
			super(activity);
		}
		
		@Override
		protected Object parseResponse(Object response)
		throws ParseException, JSONException {
			// The cast holds because populateSearchSuggestions is the only place that starts this
			// task, and it always passes SearchSuggestionsParameters carrying the typed term.
			JSONArray searchSuggestions = new JsonResultsParser().parseSearchSuggestions(((SearchSuggestionsParameters)mParameters).searchTerm, (String)response);
			return searchSuggestions;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			JSONArray searchSuggestions = (JSONArray)result;
			
			// A new adapter is built for each response from the current text, and it replaces the
			// results adapter on the shared list.
			mSearchSuggestionsAdapter = new SearchSuggestionsListAdapter(SearchResultsActivity.this, searchSuggestions, mSearchText.getText());
			// Suggestion rows contain an R.id.query view, which is how setupList's click handler
			// and onCreateContextMenu tell them from result rows.
			mList.setAdapter(mSearchSuggestionsAdapter);
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Sends the click log request built in setupList; its response is discarded.
	 */
	private class LogTask extends AbstractNetworkAsyncTask {
		public LogTask(Activity activity) {
			super(activity);
		}
		
		@Override
		protected Object parseResponse(Object response)
		throws ParseException, JSONException {
			return null;
		}
	}    
	
    
	/**
     * Perform the following tasks:
     * 	Set up UI elements
     * 	Set up list
     * 	Set up search bar
     * 	Reload data from internet
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before reloadData because the results task's onPostExecute queues the ad call on
        // this executor.
        mTaskExecutor = new APITaskExecutor(this,this);        
        // trackingId is an instance field, so it is null here and a fresh id is made on each
        // onCreate; the results request, the click log and the tap tracking event all carry it.
        if (trackingId == null) {
	        TrackingUtils mTrackingUtils = new TrackingUtils(this);
	        trackingId = mTrackingUtils.generateTrackingId();
        }

        setContentView(R.layout.search_results);
        ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.search_results);
		actionBar.setCustomView(R.layout.actionbar_search);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_USE_LOGO
				| ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
        // Picks where the product photo path points: internal files by default, then app-specific
        // external storage when getExternalFilesDir exists, otherwise the shared cache directory
        // when external storage is mounted writable.
        mFilePath = getFilesDir() + "/ProductPhoto.jpg";
       	// mGetExternalFilesDir is set by the static initializer and stays null when the lookup
       	// failed.
       	if (SearchResultsActivity.mGetExternalFilesDir != null) {
       		// If we can use the public external storage, then use it instead
       		// of files dir
       		File extStorageAppBasePath = getExternalFilesDirReflection(null);
       		if (extStorageAppBasePath != null) {
       			mFilePath = extStorageAppBasePath + "/ProductPhoto.jpg";
       		}
       	} else {
       		String auxStorageState = Environment.getExternalStorageState();
       		boolean mExternalStorageAvailable = false;
       		boolean mExternalStorageWriteable = false;
       		// A read-only mount marks storage available but not writable, and the check below
       		// needs both, so only MEDIA_MOUNTED switches the path.
       		if (Environment.MEDIA_MOUNTED.equals(auxStorageState)) {
       			// We can read and write the media
       			mExternalStorageAvailable = mExternalStorageWriteable = true;
       		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(auxStorageState)) {
       			// We can only read the media
       			mExternalStorageAvailable = true;
       			mExternalStorageWriteable = false;
       		}

       		if (mExternalStorageAvailable && mExternalStorageWriteable) {
	       		mFilePath = Constants.CACHEDIR + "ProductPhoto.jpg";
       		}
       	}
        
       	// setUIElements must run first because the other setup steps use mList and mSearchText;
       	// reloadData runs last because its setText fires the text watcher, which needs the search
       	// bar images already bound.
       	setUIElements();
        setupList();
        setupSearchUI();
		reloadData();
		
	    // Add this window to the ViewServer to enable debugging
		// via HierarchyViewer
		ViewServer.get(this).addWindow(this);        
    }
    
	@Override
	protected void onResume() {
		super.onResume();

		// Notify the ViewServer the window has resumed
		ViewServer.get(this).setFocusedWindow(this);
		if(mWhereAdHtml != null && mWhereAdHtml.length()<0) {
			setWhereAd();
		}
	}    
	
	@Override
	protected void onPause() {
		super.onPause();
		mTaskExecutor.destroyTaskExecutor();
	}    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);

    	// Looked up again in case the field is null when the configuration changes.
    	if (mWhereAdLayout == null) {
    		mWhereAdLayout = (LinearLayout)findViewById(R.id.where_ad_layout);
    	}
    	// The ad is hidden on every configuration change; portrait shows it again through
    	// setWhereAd, while landscape leaves the layout hidden and also hides the close button and
    	// spacer.
    	mWhereAdLayout.setVisibility(View.GONE);

    	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
    		if(mWhereAdHtml != null && mWhereAdHtml.length() > 0) {
    			setWhereAd();
    		}
    	} else {
			if(mWhereAdHtml != null && mWhereAdHtml.length() > 0) {
				mWhereAdCloseView.setVisibility(View.GONE);
				mWhereListSpacer.setVisibility(View.GONE);
			}
    	}
    }
    
    /**
     * Download the results for the keyword passed in the intent using a
     * {@link DownloadResultsTask}. The response is cached under a file name
     * built from the encoded keyword and the screen density.
     */
    private void reloadData() {
        // Get the search results feed and pass off to download task
        mKeyword = this.getIntent().getExtras().getString(INTENT_EXTRA_KEYWORD);
        try {
            // UTF-8 is a charset every Java platform must support, so the catch below does not run
            // in practice.
            mURLKeyword = URLEncoder.encode(mKeyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
		this.dpi = DensityMetricAccessor.getInstance().getDensityDpi(this);
    	this.mCacheFileName = this.mURLKeyword + "-" + this.dpi + ".xml";

        // This setText fires SEARCH_TYPE_SENSOR; isNewInstance is still true then, so it does not
        // start a suggestions request for the initial keyword.
        mSearchText.setText(mKeyword);        
        
        try {
			NetworkTaskParameters params = new NetworkTaskParameters();
			
			params.url = new URL(Util.getAPICommonParams(null, this) + "&q=" + mURLKeyword + "&trackingid=" + trackingId + "&dpi=" + this.dpi + "&currency=" + Currency.getInstance(Locale.getDefault()).getCurrencyCode() + "&v=2");
			params.isRLService = true;
			// A network failure shows an error, and dismissing it finishes this screen; the
			// response is also cached under mCacheFileName.
			params.doShowNetworkError = true;
			params.doFinishOnDismissError = true;
			params.cacheFileName = mCacheFileName;
			downloadResultsTask = new DownloadResultsTask(this);
			downloadResultsTask.execute(params);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}    	
    }
    
    /**
     * Assign user interface objects to their XML file layout objects
     */
    private void setUIElements() {
        mList = (ListView)findViewById(R.id.search_results_list);
        mSearchText = (EditText)findViewById(R.id.keyword_entry_edittext);
        mWhereAdLayout = (LinearLayout)findViewById(R.id.where_ad_layout);
        mWhereAdLayout.setVisibility(View.GONE);
        mWhereAdView = (WebView)findViewById(R.id.where_ad);
        mWhereListSpacer = findViewById(R.id.where_list_spacer);
        mWhereListSpacer.setVisibility(View.GONE);
        // Final so the close-button listener below can write through the editor.
        final SharedPreferences sp = getSharedPreferences("redlaser_prefs", 0);
        final Editor ed = sp.edit();

        mWhereAdCloseView = (ImageView)findViewById(R.id.where_ad_close);
        mWhereAdCloseView.setVisibility(View.GONE);
        // The stored close time is checked by DownloadResultsTask, which skips ad requests for 20
        // minutes after a close; clearing mWhereAdHtml stops onConfigurationChanged from showing
        // the ad again.
        mWhereAdCloseView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TrackingUtils mTrackingUtils = new TrackingUtils(SearchResultsActivity.this);
				TrackingEvent event = mTrackingUtils.new TrackingEvent();
				event.eventType = "ANDR.AD_CL";
				event.addEventData("page", "searchres");
				event.addEventData("url", mWhereAdLink);
				TrackingService.trackEvent(event);

				// whenever the user hits close, store time of click
				ed.putLong("pref_where_closed_time", System.currentTimeMillis()).commit();
				mWhereAdView.setVisibility(View.GONE);
				mWhereAdCloseView.setVisibility(View.GONE);
				mWhereAdHtml = null; // if they've closed it, clear html so windows aren't opened when closing
			}
        });
    }

    
    /**
     * Set up the ListView adapter used to display results
     */
    private void setupList() {
    	// One click handler serves both adapters; the presence of an R.id.query view in the row
    	// decides whether it is a suggestion or a result.
    	mList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				final TextView mQueryView = (TextView)v.findViewById(R.id.query);
				if(mQueryView != null) {
					// suggestion row
					mQuery = (String)mQueryView.getText();
					mIsKeywordSearch = true;
					// mIsKeywordSearch is set so performSearch sends the keyword tracking event
					// for the chosen suggestion.
					performSearch();
				} else {
					// regular result row
					if(position < mResults.size()) {
						SearchResult thisResult = mResults.get(position);
						String validatedEan = UpcUtility.validateCode(thisResult.getEan());
						TrackingUtils mTrackingUtils = new TrackingUtils(SearchResultsActivity.this);
						TrackingEvent event = mTrackingUtils.new TrackingEvent();
						event.eventType = "ANDR.TAPPED_SEARCH_RESULT";
						event.addEventData("selected_item_index", String.valueOf(position));
						event.addEventData("tracking_id", trackingId);
						event.addEventData("query", mKeyword);
						event.addEventData("barcode", validatedEan);						
						TrackingService.trackEvent(event);

						try {
							NetworkTaskParameters params = new NetworkTaskParameters();
							// Reports the tapped position and product code to the service through
							// LogTask; a malformed URL only skips the log, and the tap still
							// proceeds.
							params.url = new URL(Util.getAPICommonParams(null, SearchResultsActivity.this) + "&keyword=" + mURLKeyword + "&position=" + position + "&pid=" + validatedEan + "&trackingid=" + trackingId + "&v=2");
							LogTask task = new LogTask(SearchResultsActivity.this);
							task.execute(params);
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}	
						
						// With a list-name extra this screen acts as a picker: the tapped item
						// goes into history and its database key is returned to the caller with
						// RESULT_OK instead of opening details.
						if(getIntent().getExtras()!=null && getIntent().getExtras().getString("searchIntoListName")!=null) {
				        	String listName = getIntent().getExtras().getString("searchIntoListName");
				        	if(listName != null) {
				        		int currPos = position;
				        		SearchResult result = mAdapter.getItem(currPos);

				        		ContentValues cv = new ContentValues();
				        		cv.put("title",result.getTitle());
				        		
				        		// German locales get a different subtitle string from every other
				        		// language.
				        		if (Locale.getDefault().getLanguage().equals(Locale.GERMAN.getLanguage())) {
				        			cv.put("subtitle",getString(R.string.click_to_check_prices));										
				        		} else {
				        			cv.put("subtitle",getString(R.string.sampleSubtitle));										
				        		}
				        		
				        		cv.put("imageurl",result.getImgUrl());
				        		cv.put("barcode",result.getEan());
				        		cv.put("type",result.getType());
				        		cv.put("action","viewed");

				        		// The row key returned here is what the caller receives as
				        		// "dbKey".
				        		long dbKey = DatabaseHelper.getInstance(SearchResultsActivity.this).insertHistory(cv, true, true);
						    	Intent resultIntent = new Intent();
						    	resultIntent.putExtra("dbKey", dbKey);
						    	setResult(Activity.RESULT_OK, resultIntent);
						    	finish();
				        	}
				        } else {
				        	showProductDetails(position);
				        }
					}
				}
			}
        });
        
        // When the list gains focus the keyboard is hidden; when it loses focus, a touch on the
        // list requests focus back, and onTouch reports whether focus moved, so a touch that moves
        // it is consumed.
        mList.setOnFocusChangeListener(new OnFocusChangeListener() {
        	public void onFocusChange(View v, boolean hasFocus) {
        		Log.d(TAG,"list focus: " + hasFocus);
        		if(hasFocus) {
        			InputMethodManager imm = (InputMethodManager)getSystemService(
    					      Context.INPUT_METHOD_SERVICE);
        			imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
        			mList.setOnTouchListener(null);
        		} else {
        			mList.setOnTouchListener(new OnTouchListener() {
        				public boolean onTouch(View v, MotionEvent event) {
        					Log.d(TAG,"list touched");
        					return mList.requestFocus();
        				}
        			});
        		}
        	}
        });
        
        // The list starts with focus so the keyboard is not raised for the search field on entry.
        mList.requestFocus();

        if(mLoadingStub == null) {
    		mLoadingStub = (ViewStub)findViewById(R.id.loading_view);
    	}
    	// Stays visible until DownloadResultsTask delivers a non-null result.
    	mLoadingStub.setVisibility(View.VISIBLE);    	
    }

    private void setupSearchUI() {
    	//SearchBar
        mSearchText.setHint(R.string.search_hint);
        mSearchText.setInputType(InputType.TYPE_CLASS_TEXT);
        // The watcher is attached before reloadData sets the initial text, so it sees that first
        // change.
        mSearchText.addTextChangedListener(SEARCH_TYPE_SENSOR);
        mSearchText.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
	            // Acting only on ACTION_UP makes one Enter press start one search; other keys, and
	            // the key-down half, return false and are left to the field.
	            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
	            	mQuery = mSearchText.getText().toString();
	            	
	    			InputMethodManager imm = (InputMethodManager)getSystemService(
	    				      Context.INPUT_METHOD_SERVICE);
	    			imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);

	            	mIsKeywordSearch = true;
	            	performSearch();
	            	handled = true;
	            } 
	            return handled;
			}
        });
        
        // Once the search field holds focus, the next touch on the list pulls focus back to it.
        mSearchText.setOnFocusChangeListener(new OnFocusChangeListener() {
        	public void onFocusChange(View v, boolean hasFocus) {
        		if(hasFocus) {
        			mList.setOnTouchListener(new OnTouchListener() {
        				public boolean onTouch(View v, MotionEvent event) {
        					Log.d(TAG,"list touched");
        					return mList.requestFocus();
        				}
        			});
        		}
        	}
        });

        mSearchText.clearFocus();
        
        mClearTextImage = (ImageView)findViewById(R.id.clear_text);
        mClearTextImage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Empty text takes the watcher's empty branch, which shows the mic and toggle
				// icons again and puts the results adapter back.
				mSearchText.setText("");
			}
        });
        mSearchBarMicImageView = (ImageView)findViewById(R.id.searchBarMicImageView);
        mSearchBarMicImageView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startVoiceRecognitionActivity();
			}
		});
        mSearchBarToggleImageView = (ImageView)findViewById(R.id.searchBarToggleImageView);
        mSearchBarToggleImageView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				TrackingUtils mTrackingUtils = new TrackingUtils(SearchResultsActivity.this);
				TrackingEvent event = mTrackingUtils.new TrackingEvent();
				event.eventType = "ANDR.TOGGLED_BARCODE_SEARCH";
				TrackingService.trackEvent(event);
				// Opens manual entry with CLEAR_TOP and closes this screen.
				Intent intent = new Intent(SearchResultsActivity.this, ManualEntryActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);		
                finish();
			}
		});
        
		// test to see if we can use voice recognition
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		// A missing recognizer is only logged; the mic button stays visible and clickable.
		if (activities.size() == 0) {
			Log.e(TAG,"recognizer not present");
		}
		

    }
    
	private void startVoiceRecognitionActivity() {
		TrackingUtils mTrackingUtils = new TrackingUtils(SearchResultsActivity.this);
		TrackingEvent event = mTrackingUtils.new TrackingEvent();
		event.eventType = "ANDR.VOICE_SEARCH";
		TrackingService.trackEvent(event);			
		
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
		// Request code 2 is the one onActivityResult matches for voice results.
		startActivityForResult(intent, 2);
	}
    
    /**
     * Pass the barcode associated with the SearchResult object at the
     * passed position to {@link ProductDetailsActivity}
     * 
     * @param position position of relevant SearchResult object
     */
    private void showProductDetails(int position) {
		// Only results whose code passes UpcUtility.validateCode open details; others are logged
		// and ignored.
		SearchResult thisResult = mResults.get(position);
		String validatedEan = UpcUtility.validateCode(thisResult.getEan());
		try {
			if (validatedEan != null) {
				Intent intent = new Intent(this, ProductDetailsActivity.class);
				intent.setAction(validatedEan);
				intent.putExtra("barcode", validatedEan);
				intent.putExtra("barcode_type", 1);
				intent.putExtra("do_update_date", true);
				startActivity(intent);
			} else {
				Log.d(TAG, "no EAN available");
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not open the tapped product", e);
		}
    }
    
    /**
     * Cancels a running suggestions download and starts a new
     * {@link #mDownloadSearchSuggestionsTask} for the current search text
     */
    private void populateSearchSuggestions() {
    	// Only a RUNNING task is cancelled; a cancelled AsyncTask does not call onPostExecute, so
    	// an older term's suggestions cannot replace the list after a newer request starts.
    	if(mDownloadSearchSuggestionsTask != null && mDownloadSearchSuggestionsTask.getStatus() == Status.RUNNING) {
    		mDownloadSearchSuggestionsTask.cancel(true);
    	}
    	
    	try {
    		SearchSuggestionsParameters params = new SearchSuggestionsParameters();
    		// The raw term is kept for the parser, while the URL carries its UTF-8 encoded form
    		// along with the site id from Util.
    		params.searchTerm = mSearchText.getText().toString();
    		params.url = new URL("http://autosug.ebay.com/autosug?kwd=" + URLEncoder.encode(mSearchText.getText().toString(), "utf-8") + "&_dg=1&sId=" + Util.getEbaySiteId() + "&_cb=0&_dl=0");
    	    params.isRLService = true;
			mDownloadSearchSuggestionsTask  = new DownloadSearchSuggestionsTask(this);
			mDownloadSearchSuggestionsTask.execute(params);
    	} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    }
    
    static {
		// Runs once when the class loads, before any instance uses mGetExternalFilesDir.
		initializeCompatibility();
    }
    /**
     * Declared after the static block but without an initializer, so the value set during that
     * block is kept; null when the method lookup failed.
     */
    private static Method mGetExternalFilesDir;
       	
    /** Query the new information and compatibility methods */
   	private static void initializeCompatibility() {
       try {
           // getMethod also finds public inherited methods, so this succeeds on platform versions
           // whose Context provides getExternalFilesDir and throws NoSuchMethodException
           // otherwise.
           mGetExternalFilesDir = SearchResultsActivity.class.getMethod("getExternalFilesDir", String.class);
       } catch (NoSuchMethodException e) {
           Log.d(TAG, "getExternalFilesDir method not found");
       }
   	}
    	
   	private String mFilePath;
   	
   	/**
     * Calls getExternalFilesDir(null) through reflection and returns the
     * directory in which external files associated with the app are stored.
     */
   	public File getExternalFilesDirReflection(String type) {
   		try {
   			return (File)mGetExternalFilesDir.invoke(this, new Object[] { null });
   		} catch (InvocationTargetException ite) {
   			throw new RuntimeException(ite);
   		} catch (IllegalAccessException ie) {
   			throw new RuntimeException(ie);
   		}
	}
    
    private void performSearch() {
		Log.d(TAG, "Performing search: " + mQuery);
		// The query is copied to SearchHistoryActivity.mQuery before the empty check, so even an
		// empty query is shared there.
		SearchHistoryActivity.mQuery = mQuery;
        if(mQuery.length() > 0) {
			InputMethodManager imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);

        	// Long.valueOf accepts up to 19 digits, so a 12- or 13-digit code counts as numeric.
        	if(isNumeric(mQuery)) {
				// A numeric query that fails validation does nothing further; e.g. "-5" parses as
				// a long but is then passed to UpcUtility, and nothing opens unless it validates.
				mValidatedEan = UpcUtility.validateCode(mQuery.toString());
				if (mValidatedEan != null) {
					TrackingUtils mTrackingUtils = new TrackingUtils(SearchResultsActivity.this);
					TrackingEvent event = mTrackingUtils.new TrackingEvent();
					event.eventType = "ANDR.BARCODE_SEARCH";
					event.addEventData("barcode", mValidatedEan);
					TrackingService.trackEvent(event);
					Intent intent = new Intent(SearchResultsActivity.this, ProductDetailsActivity.class);
					intent.setAction(mValidatedEan);
					intent.putExtra("barcode", mValidatedEan);
					intent.putExtra("barcode_type", 1);
					intent.putExtra("do_update_date", true);
					
					// getExtras is non-null here because this screen was started with the keyword
					// extra that reloadData reads.
					String listName = getIntent().getExtras().getString("searchIntoListName");
					if (listName != null) {
						intent.putExtra("searchIntoListName", listName);
						// FORWARD_RESULT makes the details screen's result go to this screen's
						// caller, keeping the list-pick flow intact.
						intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
					}
					startActivity(intent);
				}
            } else {
				if (mIsKeywordSearch) {
		            TrackingUtils mTrackingUtils = new TrackingUtils(SearchResultsActivity.this);
		            TrackingEvent event = mTrackingUtils.new TrackingEvent();
		            event.eventType = "ANDR.KEYWORD_SEARCH";
		            event.addEventData("text", mQuery);
		            TrackingService.trackEvent(event);
				}
            	// A keyword search opens a new instance of this screen with CLEAR_TOP. The
            	// list-name extra and this screen's result are passed on so a pick still returns
            	// to the caller.
            	Intent intent = new Intent(this, SearchResultsActivity.class);
        		intent.putExtra(SearchResultsActivity.INTENT_EXTRA_KEYWORD, mQuery);
        		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
            	String listName = getIntent().getExtras().getString("searchIntoListName");
				if (listName != null) {
					intent.putExtra("searchIntoListName", listName);
					intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				}	
				startActivity(intent);            	
            }
        }
    }
    /**
     * TextWatcher for the search text field. Implementes
     * onTextChanged method to decide whether to clear the
     * search list and repopulate the auto-suggest information
     */
    private final TextWatcher SEARCH_TYPE_SENSOR = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
			int count) {
			// Non-empty text swaps the mic and toggle icons for the clear icon and requests
			// suggestions, except on the first non-empty change, which is the keyword set by
			// reloadData.
			if(s.length() > 0) {
				mSearchBarMicImageView.setVisibility(View.GONE);
				mSearchBarToggleImageView.setVisibility(View.GONE);
				mClearTextImage.setVisibility(View.VISIBLE);
				if(!isNewInstance) {
					populateSearchSuggestions();
				}
				isNewInstance = false;
			} else {
				// Emptying the field cancels a running suggestions request so it cannot overwrite
				// the restored results; mAdapter is still null if results have not arrived.
				if(mDownloadSearchSuggestionsTask != null && mDownloadSearchSuggestionsTask.getStatus() == Status.RUNNING) {
					mDownloadSearchSuggestionsTask.cancel(true);
				}
				mClearTextImage.setVisibility(View.INVISIBLE);
				mSearchBarMicImageView.setVisibility(View.VISIBLE);
				mSearchBarToggleImageView.setVisibility(View.VISIBLE);
				mList.setAdapter(mAdapter);
			}
		}
    };
    
    /**
     * Any string Long.valueOf rejects counts as non-numeric, e.g. "12 34" or a 20-digit number,
     * which then goes down the keyword path in performSearch.
     */
    private boolean isNumeric(String s) {
    	boolean numeric = false;
    	try {
    		Long.valueOf(s); //test, see if we can parse
    		numeric = true;
    	} catch (Exception e){
    		//catches NumberFormat or null pointer exceptions
    	}
    	return numeric;
    }

    /**
     * Return the search text field when the voice recognition task finishes
     */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 2, the voice request, is handled; other codes fall through with no
		// action.
		if (requestCode == 2 && resultCode == RESULT_OK) {
			if (data == null) {
				TrackingUtils mTrackingUtils = new TrackingUtils(SearchResultsActivity.this);
				TrackingEvent event = mTrackingUtils.new TrackingEvent();
				event.eventType = "ANDR.VOICE_INPUT_RESULT";
				event.addEventData("result", "null");
				TrackingService.trackEvent(event);
				
			} else {
				ArrayList<String> matches = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				// The first entry is the recognizer's top match; setting it in the field also
				// fires the watcher, which requests suggestions for it.
				String result = matches.get(0);
				mSearchText.setText(result);
				mQuery = result;
				TrackingUtils mTrackingUtils = new TrackingUtils(SearchResultsActivity.this);
				TrackingEvent event = mTrackingUtils.new TrackingEvent();
				event.eventType = "ANDR.VOICE_INPUT_RESULT";
				event.addEventData("result", result);
				TrackingService.trackEvent(event);
				// Voice searches skip the keyword tracking event because the voice result event
				// above has already been sent.
				mIsKeywordSearch = false;
				performSearch();
				
			}
		} else {
			// A cancelled or failed recognition is tracked together with its result code.
			if (requestCode == 2 && resultCode != RESULT_OK) {
				TrackingUtils mTrackingUtils = new TrackingUtils(SearchResultsActivity.this);
				TrackingEvent event = mTrackingUtils.new TrackingEvent();
				event.eventType = "ANDR.VOICE_INPUT_ERROR";
				event.addEventData("error", "error code: " + resultCode);
				TrackingService.trackEvent(event);
			}
		}
	}

    /**
     * Associate the implemented menu resource with the search results context menu
     */
	@Override
    public void onCreateContextMenu(ContextMenu menu,
            View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterContextMenuInfo info = 
        	(AdapterView.AdapterContextMenuInfo) menuInfo;
        // Suggestion rows get no context menu.
        if (info.targetView.findViewById(R.id.query) != null) {
            return;
        }
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_results_context, menu);

        // The header view is built once and reused; if it is still attached to an earlier parent,
        // it is detached first.
        if (mContextHeader == null) {
            mContextHeader = new SearchResultsItem(SearchResultsActivity.this, mAdapter.mInflater);
        } else if (mContextHeader.getParent() != null) {
            ((ViewGroup) mContextHeader.getParent()).removeView(mContextHeader);
        }

        // Uses mAdapter because results are the only rows that reach this point.
        menu.setHeaderTitle(mAdapter.getItem(info.position).getTitle());
    }
    
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.search_result_context_share:
			// The share helper takes arrays, so a single result is wrapped as one-element arrays
			// with the "single" mode.
			SearchResult result = mResults.get(info.position);
			String[] title = { result.getTitle() };
			String[] barcode = { result.getEan() };
			ShareUtils.shareItem(SearchResultsActivity.this, SearchResultsActivity.this, mTaskExecutor, title, barcode, "single", null);
			return true;
		case R.id.search_result_context_details:
			showProductDetails(info.position);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}  


    /**
     * Override default Menu button functionality
     */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
    }
	
	/**
	 * Custom WebView client that takes over a WebView click to start another activity
	 */
	private class TakeoverWebViewClient extends WebViewClient {
		/**
		 * Every link tapped inside the ad is tracked and opened with ACTION_VIEW in another app;
		 * returning true stops the WebView from loading it itself.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			TrackingUtils mTrackingUtils = new TrackingUtils(SearchResultsActivity.this);
			TrackingEvent event = mTrackingUtils.new TrackingEvent();
			event.eventType = "ANDR.AD_T";
			event.addEventData("page", "searchres");
			event.addEventData("url", url);
			TrackingService.trackEvent(event);
			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
			return true;
		}
	}
	
	/**
     * Notify the ViewServer that the activity has been destroyed
     */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		System.gc();
		// Remove the window from the ViewServer
		ViewServer.get(this).removeWindow(this);
	}

	/**
	 * Shows the where ad: prepends a viewport header to the ad HTML,
	 * URL encodes it and loads it into the WebView
	 */
	private void setWhereAd() {
		// Does nothing without ad HTML, which is why closing the ad clears mWhereAdHtml.
		if(mWhereAdHtml != null && mWhereAdHtml.length() > 0) {
			mWhereAdLayout.setVisibility(View.VISIBLE);
			mWhereAdCloseView.setVisibility(View.VISIBLE);
			// A viewport header is prepended so the ad renders at the device's density.
			String s = "<head><meta name='viewport' content='target-densityDpi=device-dpi'/></head>";
			mWhereAdView.getSettings().setJavaScriptEnabled(true);
			mWhereAdView.setVerticalScrollBarEnabled(false);
			
			// Move events are consumed so the ad cannot scroll, while taps still reach the WebView
			// client.
			mWhereAdView.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						return true; // disable where ad scroll
					}
					return false;
				}
			});
			
			mWhereAdView.setWebViewClient(new TakeoverWebViewClient());		
			try {
				// URLEncoder encodes spaces as '+', which loadData would not read back as spaces,
				// so they are turned into %20.
				mWhereAdView.loadData(URLEncoder.encode(s + mWhereAdHtml, "UTF-8").replaceAll("\\+", "%20"), "text/html", "UTF-8");
				Display display = getWindowManager().getDefaultDisplay();
				final int width = display.getWidth();
				// Keeps a 640:100 ratio, e.g. a 720 px wide screen gives 72000/640 = 112 px, with
				// integer division dropping the .5.
				final int height = width*100/640;
				mWhereAdView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Adds the non-selectable footer only once; the adapter is set again so the list
			// includes the new footer, which older platform versions need when footers are added
			// after setAdapter.
			if (mList.getFooterViewsCount() == 0) {
				View footer = getLayoutInflater().inflate(R.layout.splitactionbar_view_footer, null);
				mList.addFooterView(footer, null, false);
				mList.setAdapter(mAdapter);
			}
		} 
	}

	private class WhereAdTask extends AbstractNetworkAsyncTask {

		public WhereAdTask(Activity activity) {
			super(activity);
		}
		@Override
		protected Object parseResponse(Object response) throws ParseException, JSONException {
			// Turns the JSON response into the ad HTML string that onPostExecute shows.
			String result = new JsonParser().parseWhereAdsResult((String)response);
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			// With no result or no activity, nothing is stored or shown and super.onPostExecute is
			// not called.
			if(result != null && mActivity != null) {
				SharedPreferences sp = mActivity.getSharedPreferences("redlaser_prefs", 0);
				Editor ed = sp.edit();
				String html = (String)result;
				if (html!=null && html.length()>0){
					mWhereAdHtml = html;
	
					// Finds the first href in the ad; group(0) keeps the "href=" prefix, so for
					// href="a/b" it yields href="a/b" and splitting on '"' gives ["href=", "a/b"],
					// making the link a/b.
					Pattern pattern = Pattern.compile("href=['\"]?([^'\" >]+)");
					Matcher matcher = pattern.matcher(html);
					if (matcher.find()) {
						String foundLink = matcher.group(0);
						String[] split = foundLink.split("\"");
						// A single-quoted or unquoted href yields no second part, so mWhereAdLink
						// keeps its earlier value.
						if (split.length > 1) {
							mWhereAdLink = split[1];
						}
					}
					setWhereAd();

					TrackingUtils mTrackingUtils = new TrackingUtils(SearchResultsActivity.this);
					TrackingEvent event = mTrackingUtils.new TrackingEvent();
					event.eventType = "ANDR.AD_V";
					event.addEventData("page", "searchres");
					event.addEventData("url", mWhereAdLink);
					TrackingService.trackEvent(event);
					
					// Shifts the three stored load times one slot older and records now as the
					// latest, giving DownloadResultsTask the third-latest load time as its rate
					// limit.
					long whereWindowTimeTwo = sp.getLong("pref_where_windowtimetwo", 0); // time whereWindowTimeThree was stored
					long whereWindowTimeThree = sp.getLong("pref_where_windowtimethree", 0); // time of the latest ad load
					ed.putLong("pref_where_windowtimeone", whereWindowTimeTwo).commit(); // shift the old time 2 to be the new time 1
					ed.putLong("pref_where_windowtimetwo", whereWindowTimeThree).commit(); // shift old time 3 to be new time 2 (could be zero)
					ed.putLong("pref_where_windowtimethree", System.currentTimeMillis()).commit(); // store the time of this ad load

				} 
				super.onPostExecute(result);
			}
		}
	}	
	
	/**
	 * Carries the typed term alongside the URL so DownloadSearchSuggestionsTask.parseResponse can
	 * pass it to the parser.
	 */
	private class SearchSuggestionsParameters extends NetworkTaskParameters {
		public String searchTerm;
	}

	@Override
	public void onShareFinish() {}
	
	@Override
    public void onResponseReceived(Object result) {}

	@Override
	public boolean isActive() {
		// Reports the isActive field the base class keeps for this screen.
		return isActive;
	}
	
	@Override
	public void onLocationFailed(){}

}
