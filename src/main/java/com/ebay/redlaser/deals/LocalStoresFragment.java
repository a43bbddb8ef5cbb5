/*
 * Shows a paged list of nearby stores below a small Google map whose gestures are turned off, and
 * places map markers from the cached store response. Each resume asks for the last known location
 * under separate tags. onLastLocationReceived fills the shared static search location when it is
 * empty, then either centers the map, sets up the view or builds the options menu. Reaching the
 * end of the list computes the next page number and runs GetNearbyLocal through the task executor.
 * Its onPostExecute appends the stores, builds the screen and adapter on the first page, and
 * broadcasts so the map menu item can be enabled. Map, marker and menu taps open
 * LocalStoresMapActivity with the search location and zoom.
 */
package com.ebay.redlaser.deals;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ebay.redlaser.R;
import com.ebay.redlaser.common.DensityMetricAccessor;
import com.ebay.redlaser.common.RedLaserApplication;
import com.ebay.redlaser.history.cache.ImageWorker;
import com.ebay.redlaser.location.ILocationConnectionListener;
import com.ebay.redlaser.location.LocationUtils;
import com.ebay.redlaser.network.DiskCache;
import com.ebay.redlaser.tasks.AbstractNetworkAsyncTask;
import com.ebay.redlaser.tasks.AsyncTaskObject;
import com.ebay.redlaser.tasks.NetworkTaskParameters;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.CacheUtils;
import com.ebay.redlaser.utils.Util;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Serves as the list's scroll listener for paging, as the IAPITaskExecutor handed to the task
 * executor, and as the location listener whose isActive answer lets callbacks be dropped while
 * paused.
 */
public class LocalStoresFragment extends SherlockFragment implements AbsListView.OnScrollListener, IAPITaskExecutor, ILocationConnectionListener{
    protected static final String TAG = LocalStoresFragment.class.getSimpleName();
    
    /**
     * Stores requested per page. A page shorter than this marks the last page, and the list item
     * count is divided by it when the next page number is computed.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Static, so the search location outlives any one fragment instance and can be set through
     * setSearchLoc; while it is null, the first received location fills it.
     */
    private static LatLng mSearchLoc = null;
    /**
     * Copy of mSearchLoc taken in onPause; onResume compares the two to detect that the search
     * moved while the fragment was paused.
     */
    private static LatLng mOldSearchLoc = null;
    
    /**
     * Tags passed with each last-location request; onLastLocationReceived compares them to decide
     * whether to center the map, set up the view or build the options menu.
     */
    private static final String TAG_CENTER_MAP_TO_LAST_LOCATION = "center_map_to_last_location";
    private static final String TAG_SETUP_VIEW = "setup_view";
    private static final String TAG_SETUP_OPTIONS_MENU = "setup_options_menu";
    
    // map zoom level for google maps
    private static float mMapZoom = 13;
    
    // api call executor
    private APITaskExecutor mTaskExecutor;
    
    // list view of local stores
    private ListView mList;
    
    // google map shown above the list
    private GoogleMap mMap;
    
    // parent view
    private View mView;
    /**
     * Spacer footer inflated by setupScreen. It is replaced by an end footer once a page comes
     * back empty, and onScroll hides it when no further pages will load.
     */
    private View mListFooter;
    private SupportMapFragment mMapFragment;
    
    /**
     * Loading indicator stub, looked up lazily by whichever of setupScreen or loadLocalStores runs
     * first.
     */
    private ViewStub mLoadingView;
    /**
     * Screen density, used to build the cache file name of the nearby-stores response.
     */
    private int dpi;
    /**
     * 1-based page number appended to the next request; onScroll recomputes it from the item count
     * before every call.
     */
    private int mPageNum = 1;
    
    /**
     * True from onResume until onPause; isActive returns it so location and network results that
     * arrive while paused are ignored.
     */
    private boolean mIsActive = false;

    // list adapter for view
    LocalStoresListAdapter mAdapter;
    /**
     * mMapsMenu stays null until setupOptionsMenu inflates the menu from a location callback, so
     * code touching it checks for null or runs only after the item exists.
     */
    MenuItem mMapsMenu;
    /**
     * Menu and inflater are kept from onCreateOptionsMenu because inflation is deferred until the
     * location callback arrives.
     */
    Menu mMenu;
    MenuInflater mMenuInflater;

    
    // call api to get nearby stores
    GetNearbyLocal mTask;
    
    // initialize array list for search results
    ArrayList<LocationObject> mResults = new ArrayList<LocationObject>();
    
    // helper variables for paging
    private boolean mHasResults = true;
    /**
     * Paging stops when mHasResults is false (an empty page came back) or mMaxResultsHit is true
     * (a page was shorter than PAGE_SIZE); onResume resets both when the search location changed.
     */
    private boolean mMaxResultsHit = false;
    
    @Override
    public void onCreate(Bundle icicle) {
        Log.d(TAG, "created!");
        super.onCreate(icicle);
        
        // Created once per fragment; onPause calls destroyTaskExecutor on this same object, and
        // later calls from makeLocalCall keep using it.
        mTaskExecutor = new APITaskExecutor(getActivity(), this);
        
        // get dpi
        dpi = DensityMetricAccessor.getInstance().getDensityDpi(getActivity());
        
        // inform framework we have options menu
        setHasOptionsMenu(true);
    }

    /* (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the hosting container attaches the returned view itself.
        mView = inflater.inflate(R.layout.localstores_view, null);
        
        mList = (ListView) mView.findViewById(R.id.list);
        mList.setOnScrollListener(this);
        
        // Try to obtain the map from the SupportMapFragment.
        mMapFragment = ((SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map));
        
        // getMap is null when the map cannot be shown. The map fragment is then hidden, and every
        // later map step checks mMap before running.
        mMap = mMapFragment.getMap();
        if(mMap != null) {
            mMap.setIndoorEnabled(true);
            
            // One-shot listener: once a non-null fix is available it removes itself, so later
            // device movement never moves the camera.
            mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {
                    // Reads the map's own my-location value instead of the location passed to the
                    // callback, and does nothing until that value exists.
                    Location myLoc = mMap.getMyLocation();
                    if(myLoc != null) {
                        // A known search location keeps the camera.
                        if(mSearchLoc == null) {
                            mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(myLoc.getLatitude(), myLoc.getLongitude())));
                        }
                        mMap.setOnMyLocationChangeListener(null);
                    }
                }
            });
            
            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng position) {
                    Log.d(TAG, "map clicked!");
                    
                    // Map taps are ignored until an adapter exists, which happens only after the
                    // first page of stores has loaded.
                    if(mAdapter != null) {
                        // launch activity because map's gestures are disabled
                        Intent i = new Intent(getActivity(), LocalStoresMapActivity.class);
                        // Without a search location the activity is started with no position or
                        // zoom extras.
                        if(mSearchLoc != null) {
                            Log.d(TAG, "setting search loc: " + mSearchLoc.latitude + "," + mSearchLoc.longitude);
                            i.putExtra("lat", mSearchLoc.latitude);
                            i.putExtra("lon", mSearchLoc.longitude);
                            i.putExtra("zoom", mMapZoom);
                        }
                        
                        startActivity(i);
                    }
                }
            });
            
        } else {
            mMapFragment.getView().setVisibility(View.GONE);
        }
        
        return mView;
    }

    /**
     * centers google map to latlng of last known location
     */
    private void centerMapToLastLocation(Location loc) {
        Log.d(TAG, "center map");
        
        if(mMap != null) {
            Log.d(TAG, "centering map!");
            mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(loc.getLatitude(), loc.getLongitude())));
        }
    }
    
    /**
     * Static setter shared by all instances. Passing null makes the next received location become
     * the search location.
     */
    public static void setSearchLoc(LatLng searchLoc) {
        mSearchLoc = searchLoc;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Registered here and unregistered in onPause, so the loaded broadcast only updates the
        // menu while the fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mLocalStoresLoadedReceiver, new IntentFilter("intent_localstores_loaded"));
        
        mIsActive  = true;

        
        // if the search location changed while we were paused, drop the old results so they get reloaded
        if(mSearchLoc != null && mOldSearchLoc != null && (mMap != null)) {
            // Exact comparison, so any change of position counts. ArrayAdapter.clear empties the
            // list the adapter was built with, which is mResults. The next page therefore counts
            // as a first page, and the screen and adapter are rebuilt.
            if(mSearchLoc.latitude != mOldSearchLoc.latitude || mSearchLoc.longitude != mOldSearchLoc.longitude) {
                if(mAdapter != null) {
                    // The old spacer is removed because setupScreen inflates and adds a fresh one
                    // when the first page arrives again.
                    mList.removeFooterView(mListFooter);
                    mAdapter.clear();
                    mMap.clear();
                    mMaxResultsHit = false;
                    mHasResults = true;
                }
            }
        }
        
        if(mMap != null) {
            // The saved zoom is reapplied on every resume; with gestures and controls disabled,
            // the map works only as a static preview.
            mMap.moveCamera(CameraUpdateFactory.zoomTo(mMapZoom));
            mMap.setMyLocationEnabled(true);
            
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.getUiSettings().setZoomControlsEnabled(false);
            mMap.getUiSettings().setAllGesturesEnabled(false);
            
            // Separate requests, each with its own tag; centering is requested only when no search
            // location is set. onLastLocationReceived sends each one to centering or to view setup.
            if(mSearchLoc == null) {
                LocationUtils.requestLastLocation(getActivity(), this, TAG_CENTER_MAP_TO_LAST_LOCATION);
            }
            // The view-setup request is made on every resume, even when centering was skipped
            // because a search location already exists.
            LocationUtils.requestLastLocation(getActivity(), this, TAG_SETUP_VIEW);
           
            // A known search location sets the camera; no centering on the device position was
            // requested above.
            if(mSearchLoc != null) {
                mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(mSearchLoc.latitude, mSearchLoc.longitude)));
            }
        }
        
        if(mMapsMenu != null) {
            // Undoes the disabling done in onOptionsItemSelected once the user comes back from the
            // map activity.
            if(!mMapsMenu.isEnabled() && mMap != null) {
                mMapsMenu.setEnabled(true);
            }
        }
    }
    
    // broadcastreceiver for notifying menuitem that we've loaded stores
    boolean isLoaded = false;
    /**
     * isLoaded is only ever set to true, so once any page has loaded, a menu built later starts
     * with its map item enabled.
     */
    private BroadcastReceiver mLocalStoresLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("intent_localstores_loaded")) {
                isLoaded = true;
                if(mMap != null && mMapsMenu != null) {
                    mMapsMenu.setEnabled(isLoaded);
                }
            }
        }
    };
    
    /**
     * No items are inflated here. The menu stays empty until a TAG_SETUP_OPTIONS_MENU callback
     * with a location reaches setupOptionsMenu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater mi) {
        // clear old menu items
        menu.clear();
        
        mMenu = menu;
        mMenuInflater = mi;
        
        // get menu info
        LocationUtils.requestLastLocation(getActivity(), this, TAG_SETUP_OPTIONS_MENU);
    }
    
    
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        Log.d(TAG, "item clicked");
        //Handle item selection
        switch (item.getItemId()) {
        case R.id.menu_map:
            Log.d(TAG, "maps option item clicked");
            
            // Disabled so repeated taps don't stack activities; onResume enables it again when a
            // map is available.
            mMapsMenu.setEnabled(false);
            Intent i = new Intent(getActivity(), LocalStoresMapActivity.class);
            if(mSearchLoc != null) {
                Log.d(TAG, "maps option item clicked, searchLoc = " + mSearchLoc.latitude + "," + mSearchLoc.longitude);
                i.putExtra("lat", mSearchLoc.latitude);
                i.putExtra("lon", mSearchLoc.longitude);
                i.putExtra("zoom", mMapZoom);
                // The new-task and clear-top flags are added only when a search location is passed
                // along.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            
            startActivity(i);
            break;
        default:
            break;
        }
        // Still delegates to super after handling the map item, so its return value is what the
        // framework sees.
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * With a location, shows the list and the loading indicator; the store request itself comes
     * from onScroll once the list reports it is at its end. Without one, removes the map fragment
     * and shows the sample view.
     */
    private void setupView(Location loc) {
        TextView errorText = (TextView) mView.findViewById(R.id.error_message);
        LinearLayout sampleView = (LinearLayout) mView.findViewById(R.id.sample_view);
        
        if(loc != null) {
            mList.setVisibility(View.VISIBLE);
            
            // load local stores
            loadLocalStores();
            
            errorText.setVisibility(View.GONE);
            sampleView.setVisibility(View.GONE);
        } else {
            mList.setVisibility(View.GONE);
            getActivity().getSupportFragmentManager().beginTransaction().remove(mMapFragment).commit();
            errorText.setVisibility(View.GONE);
            sampleView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        
        mIsActive = false;
        
        if(mMap != null) {
            mMap.setMyLocationEnabled(false);
        }
        
        // Saved here so onResume can tell whether setSearchLoc moved the search while the fragment
        // was paused.
        mOldSearchLoc = mSearchLoc;
        
        // cancel any calls we haven't finished
        mTaskExecutor.destroyTaskExecutor();
        
        // Stops location callbacks while paused, together with the isActive check in each
        // callback.
        LocationUtils.stopListeningForConnection(getActivity(), this);
        
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLocalStoresLoadedReceiver);
    }
    
    /**
     * Static zoom shared by all instances, 13 by default. onResume applies it, and every launch of
     * LocalStoresMapActivity passes it as "zoom".
     */
    public static void setMapZoom(float zoom) {
        mMapZoom = zoom;
    }
    
    public static float getMapZoom() {
        return mMapZoom;
    }
    
    
    /**
     * Empty; paging is driven only by the positions reported to onScroll.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /* (non-Javadoc)
     * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView, int, int, int)
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // load newer stuff
        boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
        
        // loadMore is true when the last visible row reaches the item count. With an empty list, 0
        // + 0 >= 0 holds, which is how the first page gets requested.
        if(loadMore) {
            if(mHasResults && !mMaxResultsHit) {
                // Only one request at a time: the call is skipped while the previous task is still
                // running.
                if(mTask == null || mTask.getStatus() != AsyncTask.Status.RUNNING) {
                    mPageNum = 0;

                    if(totalItemCount > 0) {
                        // Example: 20 stores plus the spacer footer give 21 items, (21 - 1) / 20 =
                        // 1, then the increment asks for page 2; an empty list gives page 1.
                        mPageNum = (int) ((totalItemCount - 1) / PAGE_SIZE);
                    }
                    mPageNum++;
                    Log.d(TAG, "Making nearby call for page " + mPageNum);
                    
                    makeLocalCall();
                 }
            } else {
                // Once paging is over, the footer is hidden, except while the list is still empty.
                if(mListFooter != null && totalItemCount != 0) {
                    mListFooter.setVisibility(View.GONE);
                }
            }
        }
    }
    
    /**
     * set up screen elements
     */
    private void setupScreen() {
        // Runs when the first page arrives; a fresh spacer is inflated on each run and added by
        // setupList.
        mListFooter = LayoutInflater.from(getActivity()).inflate(R.layout.daily_deal_spacer, null);
        
        if(mLoadingView == null) {
            mLoadingView = (ViewStub) mView.findViewById(R.id.loading_view);
        }
        mLoadingView.setVisibility(View.GONE);

        TextView errorText = (TextView) mView.findViewById(R.id.error_message);
        errorText.setVisibility(View.GONE);
        
        // Markers come from the cached response, which is read before setupList attaches the
        // footer and click handling.
        populateMap();
        
        setupList();
    }

    
    /**
     * if no data is being loaded, puts up a loading view
     */
    private void loadLocalStores() {
        // Hides any earlier error and shows the loading indicator only while no stores are listed;
        // it makes no network call itself.
        TextView error = (TextView) mView.findViewById(R.id.error_message);
        error.setVisibility(View.GONE);
        
        if(mLoadingView == null) {
            mLoadingView = (ViewStub) mView.findViewById(R.id.loading_view);
        }
        
        // loading view
        if( (mAdapter != null && mAdapter.isEmpty()) || mAdapter == null) {
            // The indicator stays up until onPostExecute or onLocationFailed hides it.
            mLoadingView.setVisibility(View.VISIBLE);
        }
    }
    
    
    /**
     * make local call
     */
    private void makeLocalCall() {
        Log.d(TAG, "make nearby call");
        
        
        try {
            // Prepare task's arguments
            NetworkTaskParameters params = new NetworkTaskParameters();
            // Same dpi-based cache file name that populateMap reads markers from.
            params.cacheFileName = CacheUtils.getMoreLocalStoresCacheFileName(dpi);
            params.doShowNetworkError = true;
            params.needsLocation = true;
            
            String urlStr;
            
            // The search coordinates are appended only when a map exists and a search location is
            // set; otherwise the URL carries only the page size and page number.
            if(mMap != null && mSearchLoc != null) {
                urlStr = Util.getAPICommonParams("nearbystores", getActivity())
                        + "&pagesize=" + PAGE_SIZE + "&pagenum=" + mPageNum + "&searchLoc=" + mSearchLoc.latitude + "," + mSearchLoc.longitude;
            } else {
                urlStr = Util.getAPICommonParams("nearbystores", getActivity())
                        + "&pagesize=" + PAGE_SIZE + "&pagenum=" + mPageNum;
            }
            
            // If the URL is malformed, the catch below prints the trace, no task is queued, and
            // mTask keeps its previous value.
            params.url = new URL(urlStr);
            params.isRLService = true;
            
            // Init task
            mTask = new GetNearbyLocal(getActivity());
    
            // Add call to executor
            AsyncTaskObject obj = new AsyncTaskObject(params, mTask);
            // mTask is kept so onScroll can see whether a request is still running before starting
            // another.
            mTaskExecutor.addAPICall(obj);
            
            // Execute tasks
            mTaskExecutor.executeAPICalls();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Parses cache and populates the map with markers. If mMap is null (doesn't have google
     * play services or error), does nothing
     */
    private void populateMap() {
        // Local copy that shadows the dpi field but is computed the same way, so it names the same
        // cache file.
        int dpi = DensityMetricAccessor.getInstance().getDensityDpi(getActivity());
        
        // try to read from cache
        DiskCache cache = new DiskCache(getActivity());
        // With no cached file nothing happens, and any markers already on the map stay.
        InputStream in = cache.getFromDisk(CacheUtils.getMoreLocalStoresCacheFileName(dpi));
        
        if(in != null) {
            try {
                if(mMap != null) {
                    // need to check if map is null, since we might not be able to display it (no google play services)
                    ArrayList<LocationObject> result = JsonParser.parseNearbyResults(cache.streamToString(in));
                    // Clears the map before adding markers so markers from an earlier response
                    // don't pile up.
                    mMap.clear();
                    // loop through array and set up markers
                    for(int i = 0; i < result.size(); i++) {
                        LocationObject obj = result.get(i);
                        // The store center is a "latitude,longitude" string, split on the comma
                        // into its two parts.
                        String[] latlong = obj.getCenter().split(",");
                        Float lat = Float.valueOf(latlong[0]);
                        Float lng = Float.valueOf(latlong[1]);
                        LatLng coords = new LatLng(lat, lng);
                        
                        mMap.addMarker(new MarkerOptions().position(coords).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_smalltag)));
                        // Set again for every marker; each call replaces the previous listener, so
                        // one shared handler serves all markers.
                        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                // Opens the full map only when the list holds stores; returning
                                // true consumes the tap, so the map's default marker behavior does
                                // not run.
                                if(mAdapter != null && !mAdapter.isEmpty()) {
                                    Log.d(TAG, "map marker clicked");

                                    // launch activity because map's gestures are disabled
                                    Intent i = new Intent(getActivity(), LocalStoresMapActivity.class);
                                    if(mSearchLoc != null) {
                                        Log.d(TAG, "map marker clicked, searchloc = " + mSearchLoc.latitude + "," + mSearchLoc.longitude);
                                        i.putExtra("lat", mSearchLoc.latitude);
                                        i.putExtra("lon", mSearchLoc.longitude);
                                        i.putExtra("zoom", mMapZoom);
                                    }
                                    
                                    startActivity(i);
                                }

                                return true;
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    
    /**
     * set list view
     */
    private void setupList() {
        if(mList != null) {
            // The footer is added as non-selectable, so taps on it never reach the item click
            // listener.
            mList.addFooterView(mListFooter, null, false);
            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes mResults directly; the list has no header rows that would
                    // shift the index.
                    LocationObject item = mResults.get(position);
                    
                    // track
                    TrackingUtils.TrackingEvent tEvent = (new TrackingUtils(getActivity())).new TrackingEvent();
                    tEvent.eventType = "ANDR.DL_L_LIST_T";
                    tEvent.addEventData("m_name", item.getMerchantName());
                    // Position is reported 1-based, so the first store is tracked as "1".
                    tEvent.addEventData("pos", String.valueOf(position + 1));
                    TrackingService.trackEvent(tEvent);
                    
                    // go to store details
                    Intent i = new Intent(getActivity(), LocalStoreDetailsActivity.class);
                    // The whole LocationObject is passed as an extra for the details screen.
                    i.putExtra("localstore", item);
                    startActivity(i);
                }
            });
        }
    }
    

    /**
     * Empty; results are handled by GetNearbyLocal.onPostExecute instead.
     */
    @Override
    public void onResponseReceived(Object result) {
    
    }
    
    /**
     * One page request. parseResponse turns the response text into store objects, and
     * onPostExecute merges them into the list on the UI thread.
     */
    private class GetNearbyLocal extends AbstractNetworkAsyncTask {
        /**
         * Constructor
         * @param activity
         */
        public GetNearbyLocal(Activity activity) {
            super(activity);
        }

        /*
         * (non-Javadoc)
         * @see com.ebay.redlaser.tasks.AbstractNetworkAsyncTask#parseResponse(java.lang.Object)
         */
        @Override
        protected Object parseResponse(Object obj) throws ParseException, JSONException, IOException {
            // The response is cast to String; parse failures surface as the declared
            // ParseException, JSONException or IOException.
            String response = (String) obj;
            
            // get return obj
            ArrayList<LocationObject> result = JsonParser.parseNearbyResults(response);
            
            return result;
        }
        
        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            
            // Results that arrive after onPause are dropped, so no views are touched while the
            // fragment is inactive.
            if(LocalStoresFragment.this.isActive()) {
                if(result != null) {
                    TextView errorText = (TextView) mView.findViewById(R.id.error_message);
                    errorText.setVisibility(View.GONE);
                    ArrayList<LocationObject> newResults = (ArrayList<LocationObject>)result;
                    
                    // remove loading view
                    if(mLoadingView != null) {
                        mLoadingView.setVisibility(View.GONE);
                    }
                    
                    // An empty page ends paging. The end footer replaces the spacer if stores were
                    // already listed; otherwise the empty message is shown.
                    if(newResults.size() == 0) {
                        // no more hits
                        mHasResults = false;

                        mList.removeFooterView(mListFooter);
                        // make sure we have at least 1 result
                        if(mResults.size() > 0) {
                            mListFooter = LayoutInflater.from(LocalStoresFragment.this.getActivity()).inflate(R.layout.splitactionbar_view_footer, null);
                            mList.addFooterView(mListFooter, null, false);
                        } else {
                            errorText.setText(R.string.msg_empty_local_stores);
                            errorText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Example: a page of 7 stores sets mMaxResultsHit, so onScroll requests no
                        // more; a full page of 20 allows another request.
                        if(newResults.size() < PAGE_SIZE) {
                            mMaxResultsHit = true;
                        } else {
                            mMaxResultsHit = false;
                        }
                        mHasResults = true;
                        
                        mResults.addAll(newResults);

                        // Sizes match only when mResults was empty before this page, for example
                        // 20 new stores added to an empty list; that first page builds the screen
                        // and a new adapter.
                        if(mResults.size() == newResults.size()) {
                            setupScreen();
                            
                            // initialize new data adapter
                            mAdapter = new LocalStoresListAdapter(LocalStoresFragment.this.getActivity(), R.layout.localstores_listitem, mResults);
                            mAdapter.notifyDataSetChanged();
                            mList.setAdapter(mAdapter);
                        } else {
                            // Later pages: the adapter already reads mResults, so setting it again
                            // and notifying refreshes the rows.
                            mAdapter.setResults(mResults);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                    
                    // broadcast so we can enable options menu
                    Intent i = new Intent();
                    // Sent after every non-null result, including an empty page, so the menu's map
                    // item can be enabled.
                    i.setAction("intent_localstores_loaded");
                    LocalBroadcastManager.getInstance(LocalStoresFragment.this.getActivity()).sendBroadcast(i);
                } else {
                    // A null result (a failed request or parse) hides the loader and shows the
                    // empty-stores message.
                    if(mLoadingView != null) {
                        mLoadingView.setVisibility(View.GONE);
                    }
                    TextView errorText = (TextView) mView.findViewById(R.id.error_message);
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(R.string.msg_empty_local_stores);
                }
            }
        }
    }
    
    /**
     * listview adapter
     */
    private class LocalStoresListAdapter extends ArrayAdapter<LocationObject> {
        /**
         * Row adapter over the fragment's result list; its rows come from the custom getView
         * below.
         */
        Context mContext;
        ImageWorker mImageWorker;
        
        public LocalStoresListAdapter(Context context, int textViewResourceId, ArrayList<LocationObject> results) {
            super(context, textViewResourceId, results);
            mContext = context;
            // The adapter has no list field of its own, so this assigns the fragment's mResults,
            // which getView reads.
            mResults = results;
            
            if(context != null) {
                RedLaserApplication app = (RedLaserApplication) ((Activity) context).getApplication();
                mImageWorker = app.getImageWorker();
            }
        }
        
        /**
         * Also assigns the fragment's mResults; onPostExecute passes the same list, so the
         * adapter's backing list stays in step.
         */
        public void setResults(ArrayList<LocationObject> results) {
            mResults = results;
        }

        /**
         * Holds row subviews in the row's tag so recycled rows skip findViewById.
         */
        private class ViewHolder {
            private ImageView image;
            private TextView storeName;
            private TextView distance;
            private TextView deals;
            private FrameLayout dealsgleam;
        }
        
        
        //Overriding getView method to do our own formatting
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            
          
            //check convertview
            if (convertView == null || convertView.getTag() == null) {
                // A new row is inflated when there is nothing to recycle or the recycled view
                // carries no holder.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.localstores_listitem, null);
                
                viewHolder = new ViewHolder();
                viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
                viewHolder.storeName = (TextView) convertView.findViewById(R.id.store_name);
                viewHolder.distance = (TextView) convertView.findViewById(R.id.distance);
                viewHolder.deals = (TextView) convertView.findViewById(R.id.deals_text);
                viewHolder.dealsgleam = (FrameLayout) convertView.findViewById(R.id.deals_gleam);
                
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Reads the fragment's mResults rather than the ArrayAdapter's own storage.
            LocationObject item = mResults.get(position);
            
            // set logo
            String url = item.getLogoUrl();
            // A logo is loaded only when an ImageWorker was found and the layout has an image view;
            // a missing URL clears the recycled row's logo.
            if(mImageWorker != null && (viewHolder.image != null)) {
                // Logo loading is delegated to the application's shared ImageWorker, which may be
                // absent.
                mImageWorker.loadImage(url, viewHolder.image, 0);
            }
            
            // set item names
            viewHolder.storeName.setText(item.getMerchantName());
            
            // set distances
            double miles = Utils.metersToMiles(item.getDistance());
            DecimalFormat d = new DecimalFormat("#.#");
            // Example: a distance that converts to 1.26 miles shows as "1.3" and 2.0 shows as "2",
            // since "#.#" keeps at most one decimal; the unit text is lowercased.
            viewHolder.distance.setText(d.format(miles) + " " + mContext.getResources().getString(R.string.miles).toLowerCase());
            
            // dealcount
            int dealcount = item.getDealCount();
            // Zero deals hides the badge but keeps its space; one deal uses the singular string;
            // any other count uses the lowercased plural.
            if(dealcount == 0) {
                viewHolder.dealsgleam.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.dealsgleam.setVisibility(View.VISIBLE);
                if(dealcount == 1) {
                    viewHolder.deals.setText(dealcount + " " + mContext.getResources().getString(R.string.deal));
                } else {
                    viewHolder.deals.setText(dealcount + " " + mContext.getResources().getString(R.string.deals).toLowerCase());
                }
            }
  
            return convertView;
        }

    }


    @Override
    public void onLocationFailed() {
        // Only while active: the loader is hidden and the location-unavailable message is shown.
        if(isActive()) {
            if(mLoadingView != null) {
                mLoadingView.setVisibility(View.GONE);
            }
            
            TextView errorText = (TextView) mView.findViewById(R.id.error_message);
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(R.string.msg_location_unavailable);
        }
    }


    @Override
    public boolean isActive() {
        return mIsActive;
    }


    @Override
    public void onLastLocationReceived(String tag, Location loc) {
        // Callbacks while paused or without a location do nothing, so none of the three tagged
        // actions runs then.
        if(isActive() && loc != null) {
            // The first location received fills an empty search location before the tag is
            // handled, so later requests and map taps can pass coordinates.
            if(mSearchLoc == null) {
                mSearchLoc = new LatLng(loc.getLatitude(), loc.getLongitude());
            }
            
            if(tag.equals(TAG_CENTER_MAP_TO_LAST_LOCATION)) {
                Log.d(TAG, "location received, centering map");
                centerMapToLastLocation(loc);
            } else if(tag.equals(TAG_SETUP_VIEW)) {
                setupView(loc);
            } else if(tag.equals(TAG_SETUP_OPTIONS_MENU)) {
                setupOptionsMenu(loc);
            }
        }
    }


    private void setupOptionsMenu(Location loc) {
        // Without a location the menu stays empty. With one, the map item is enabled only if a map
        // exists and a page has already loaded.
        if(loc != null) {
            // inflate options menu
            mMenuInflater.inflate(R.menu.localstores_options, mMenu);
            
            mMapsMenu = mMenu.findItem(R.id.menu_map);
            
            if(mMap != null) {
                mMapsMenu.setEnabled(isLoaded);
            } else {
                mMapsMenu.setEnabled(false);
            }
        }
    }
}
