/*
 * Shows nearby stores as markers on a Google map in a full-screen activity. On resume it centers
 * the camera on the search point passed in the intent, or on the device's last known location via
 * LocationUtils, and then starts a "nearbystores" request through APITaskExecutor. When that
 * request finishes, setupScreen installs the camera, button and info-window listeners and reads
 * the cache file named for the current density to add one marker per store not yet drawn. Every
 * camera move makes its position the new search point and fires another request, so markers pile
 * up as the user pans. The static search point and zoom outlive each instance and are copied back
 * to LocalStoresFragment.
 */
package com.ebay.redlaser.deals;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.net.ParseException;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ebay.redlaser.R;
import com.ebay.redlaser.common.DensityMetricAccessor;
import com.ebay.redlaser.location.ILocationConnectionListener;
import com.ebay.redlaser.location.LocationUtils;
import com.ebay.redlaser.network.DiskCache;
import com.ebay.redlaser.notification.RLNotificationService;
import com.ebay.redlaser.tasks.AbstractNetworkAsyncTask;
import com.ebay.redlaser.tasks.AsyncTaskObject;
import com.ebay.redlaser.tasks.NetworkTaskParameters;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.CacheUtils;
import com.ebay.redlaser.utils.Util;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONException;

public class LocalStoresMapActivity extends SherlockFragmentActivity implements IAPITaskExecutor, ILocationConnectionListener
{
	/**
	 * The request in flight; makeLocalCall cancels it before replacing it.
	 */
	private GetNearbyLocal mNearbyLocalTask;
	private SupportMapFragment mMapFragment;
	private GoogleMap mMap;
	private APITaskExecutor mTaskExecutor;
	protected static final String TAG = "LocalStoresMapActivity";
	private int dpi;
	/**
	 * Static, so it is shared by every instance in the process; a launch without extras keeps the
	 * last value and recenters there instead of on the device location.
	 */
	private static LatLng mSearchPoint;
	private boolean mRedrawn = false;
	/**
	 * Static default zoom, replaced by the intent extra and by each camera change.
	 */
	private static float mMapZoom = 13;
	/**
	 * Tag passed to requestLastLocation so onLastLocationReceived can tell its own replies apart.
	 */
	private static final String TAG_CENTER_MAP = "center_map";
	public static final String INTENT_EXTRA_SEARCH_POINT_LAT = "lat";
	public static final String INTENT_EXTRA_SEARCH_POINT_LONG = "lon";
	public static final String INTENT_EXTRA_MAP_ZOOM = "zoom";
	public static final String INTENT_EXTRA_REDRAW = "redraw";
		
	/**
	 * Keyed by "merchantId,locationId", the same string stored as each marker's snippet, so an
	 * info window can find its store; entries are never removed.
	 */
	Hashtable<String, LocationObject> mStores = new Hashtable<String, LocationObject>();
	ArrayList<Marker> mMarkers = new ArrayList<Marker>();
	
	/**
	 * True between onResume and onPause; isActive reports it so location callbacks do nothing
	 * while paused.
	 */
	private boolean mIsActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	Log.d(TAG, "create");
        super.onCreate(savedInstanceState);
        mTaskExecutor = new APITaskExecutor(this, this);
        
        getSupportActionBar().hide();
        
        // Density selects the cache file name used both by the request and by setLocalStores.
        dpi = DensityMetricAccessor.getInstance().getDensityDpi(LocalStoresMapActivity.this);
        
        // instantiating the control parents
        setContentView(R.layout.localstores_mapview);
		
		mMapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
		mMap = mMapFragment.getMap();
		mMap.setIndoorEnabled(true);
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
		
        // getting extras from the intent
        if(getIntent().getExtras() != null)
        {        	
        	// Bundle.getDouble returns 0.0 for a missing key, so extras lacking lat or lon give a
        	// point at 0 on that axis.
        	mSearchPoint = new LatLng(getIntent().getExtras().getDouble(INTENT_EXTRA_SEARCH_POINT_LAT), 
        			getIntent().getExtras().getDouble(INTENT_EXTRA_SEARCH_POINT_LONG));
        	
        	Log.d(TAG, "getting search point from LocalStoresFragment:" + mSearchPoint.latitude + "," + mSearchPoint.longitude);
        	
        	mMapZoom = getIntent().getExtras().getFloat(INTENT_EXTRA_MAP_ZOOM, 13);
        	
        	mRedrawn = getIntent().getExtras().getBoolean(INTENT_EXTRA_REDRAW);
        }
    }
    
    @Override
    protected void onResume()
    {
    	Log.d(TAG, "resume");
    	super.onResume();
    	mIsActive = true;
    	
    	// Turning on the my-location layer is what makes the map deliver fixes to the listener set
    	// next.
    	mMap.setMyLocationEnabled(true);
    	    	
    	Log.d(TAG, "zooming camera");
    	// One-shot listener: after the first fix it recenters once and removes itself.
    	mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

			@Override
			public void onMyLocationChange(Location location)
			{
				if(mSearchPoint == null)
				{
					// center the map to my location
					Log.d(TAG, "no set search point, requesting center map");
			    	LocationUtils.requestLastLocation(LocalStoresMapActivity.this, LocalStoresMapActivity.this, TAG_CENTER_MAP);
				}
				else
				{
					Log.d(TAG, "location change, centering map to search point: " + mSearchPoint.latitude + "," + mSearchPoint.longitude);
					// centering the map to the search point
					
					//FIXME: is there a better way to force the map fragment to update?
					if(mMapFragment != null && mMapFragment.getView() != null)
						mMapFragment.getView().setVisibility(View.GONE);

					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mSearchPoint.latitude, mSearchPoint.longitude), mMapZoom));
					
					// Detaching and reattaching the fragment in two separate commits makes it
					// rebuild its view at the camera just set.
					FragmentManager mgr = getSupportFragmentManager();
					android.support.v4.app.FragmentTransaction trans = mgr.beginTransaction();
					trans.detach(mMapFragment);
					trans.commit();
					
					android.support.v4.app.FragmentTransaction trans2 = mgr.beginTransaction();
					trans2.attach(mMapFragment);
					trans2.commit();
					
					if(mMapFragment != null && mMapFragment.getView() != null)
						mMapFragment.getView().setVisibility(View.VISIBLE);
				}
				
				// Clearing the listener stops later fixes from pulling the camera back after the
				// user has panned.
				mMap.setOnMyLocationChangeListener(null);
			}
		});
    	
    	// Centers right away as well, without waiting for a first fix; the search-point branch is
    	// skipped while the fragment has no view yet.
    	if(mSearchPoint == null)
    	{
    		// center the map to my location
			Log.d(TAG, "no set search point, requesting center map");
	    	LocationUtils.requestLastLocation(LocalStoresMapActivity.this, LocalStoresMapActivity.this, TAG_CENTER_MAP);
    	}
    	else
    	{
			Log.d(TAG, "centering map to search point: " + mSearchPoint.latitude + "," + mSearchPoint.longitude);
    		
    		// centering the map to the search point
    		if(mMapFragment.getView() != null)
    		{
				mMapFragment.getView().setVisibility(View.GONE);
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mSearchPoint.latitude, mSearchPoint.longitude), mMapZoom));
	
				FragmentManager mgr = getSupportFragmentManager();
				android.support.v4.app.FragmentTransaction trans = mgr.beginTransaction();
				trans.detach(mMapFragment);
				trans.commit();
				
				android.support.v4.app.FragmentTransaction trans2 = mgr.beginTransaction();
				trans2.attach(mMapFragment);
				trans2.commit();
				
				mMapFragment.getView().setVisibility(View.VISIBLE);
    		}
    	}
    	
    	// A fresh request is issued on every resume, whichever way the map was centered.
    	makeLocalCall();
    }
    
    @Override
    protected void onStart()
    {
    	super.onStart();
    	// Each binding is undone in onStop; the connection callbacks are empty, and
    	// BIND_AUTO_CREATE keeps each service running while bound.
    	bindService(new Intent(this, TrackingService.class), mTrackingConnection, Context.BIND_AUTO_CREATE);
    	bindService(new Intent(this, LocationUtils.getLocationServiceClass(this)), mLocationConnection, Context.BIND_AUTO_CREATE);
    	bindService(new Intent(this, RLNotificationService.class), mNotificationsConnection, Context.BIND_AUTO_CREATE);
    }
    
    @Override
    protected void onStop()
    {
    	super.onStop();
    	unbindService(mTrackingConnection);
    	unbindService(mLocationConnection);
    	unbindService(mNotificationsConnection);
    }
    
	@Override
	protected void onPause()
	{
		super.onPause();
		mIsActive = false;
		
		// saving the zoom level and search point to use when reopening the fragment
		if(mMap != null)
		{
			LocalStoresFragment.setMapZoom(mMap.getCameraPosition().zoom);
			LocalStoresFragment.setSearchLoc(mMap.getCameraPosition().target);
		}
		
		mTaskExecutor.destroyTaskExecutor();
		// Stops LocationUtils callbacks once the activity is no longer in front.
		LocationUtils.stopListeningForConnection(LocalStoresMapActivity.this, LocalStoresMapActivity.this);
	}
    
    /**
     * Runs after each completed request, so listeners are reinstalled every time, while
     * setLocalStores only adds stores that are not yet drawn.
     */
    private void setupScreen()
    {
    	Log.d(TAG, "setup screen");
    	// adding some listeners for camera changes (to get new stores when changing search points)
    	mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition position)
			{
				// Fires for programmatic moves too, so any moveCamera or animateCamera also
				// triggers a new request at the new center.
				mSearchPoint = position.target;
				Log.d(TAG, "camera changed. new search point: " + mSearchPoint.latitude + "," + mSearchPoint.longitude);
				
				makeLocalCall();
				mMapZoom = position.zoom;
				LocalStoresFragment.setMapZoom(mMapZoom);
				LocalStoresFragment.setSearchLoc(mSearchPoint);
			}
		});
    	
    	// setup "center to my location" button
    	ImageView imgUp = (ImageView) findViewById(R.id.center_map);
		imgUp.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mMap != null)
				{
					// Null until the map has a fix, in which case the button does nothing.
					Location loc = mMap.getMyLocation();
					if(loc != null)
					{
						Log.d(TAG, "centering map");
						mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(loc.getLatitude(), loc.getLongitude())));
					}
				}
			}
		});
		
		ImageView back = (ImageView) findViewById(R.id.back_arrow);
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		TextView title = (TextView) findViewById(R.id.title_text);
		title.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		ImageView close = (ImageView) findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		// Markers are added before the adapter is replaced; the adapter is only consulted when a
		// marker is tapped.
		setLocalStores();
		mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
    		
    		// One view per adapter instance, reused for every marker; each field is either filled
    		// or blanked and hidden on each call, so no text from a previous marker is left
    		// behind.
    		View mView = getLayoutInflater().inflate(R.layout.localstore_map_detail_overlay2, null);

			@Override
			public View getInfoWindow(Marker marker)
			{
				TextView store = (TextView) mView.findViewById(R.id.store);
				TextView address1 = (TextView) mView.findViewById(R.id.address1);
				TextView address2 = (TextView) mView.findViewById(R.id.address2);
				TextView deals = (TextView) mView.findViewById(R.id.deals);
				
				// The snippet holds the store key; with no matching store the view is returned as
				// last filled.
				LocationObject obj = mStores.get(marker.getSnippet());
				if(obj != null)
				{
					if(obj.getMerchantName()!= null)
					{
						store.setVisibility(View.VISIBLE);
						store.setText(obj.getMerchantName());
					}
					else
					{
						store.setText("");
						store.setVisibility(View.GONE);
					}
					
					if(obj.getAddress() != null)
					{
						address1.setVisibility(View.VISIBLE);
						address1.setText(obj.getAddress());
					}
					else
					{
						address1.setText("");
						address1.setVisibility(View.GONE);
					}
					
					// The second line appears only when city, state and postal are all present,
					// e.g. "City, ST. 12345".
					if(obj.getCity() != null && obj.getState() != null && obj.getPostal() != null)					
					{
						address2.setText(obj.getCity() + ", " + obj.getState() + ". " + obj.getPostal());
						address2.setVisibility(View.VISIBLE);
					}
					else
					{
						address2.setText("");
						address2.setVisibility(View.GONE);
					}
					
					// Exactly 1 uses the singular string; every other count, 0 included, uses the
					// lowercased plural, e.g. "3 deals".
					if(obj.getDealCount() == 1)
						deals.setText(obj.getDealCount() + " " + getResources().getString(R.string.deal));
					else
						deals.setText(obj.getDealCount() + " " + getResources().getString(R.string.deals).toLowerCase());
				}
					    
			    return mView;
			}

			@Override
			public View getInfoContents(Marker marker)
			{
				// Returning null here while getInfoWindow returns a view makes the whole info
				// window the custom layout.
				return null;
			}
		});
		
		mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			
			@Override
			public void onInfoWindowClick(Marker marker)
			{
				Log.d(TAG, "info window clicked");
				Intent intent = new Intent(LocalStoresMapActivity.this, LocalStoreDetailsActivity.class);
				// Passes the store found by the marker's snippet key to the details screen.
				intent.putExtra("localstore", mStores.get(marker.getSnippet()));
				startActivity(intent);
			}
		});
    }
    
    private void centerToMyLocation(Location loc)
	{
		Log.d(TAG, "moving camera to my location: " + loc.getLatitude() + "," + loc.getLongitude());
		// Also becomes the search point, so the next request searches around the device location.
		mSearchPoint = new LatLng(loc.getLatitude(), loc.getLongitude());
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), mMapZoom));
	}
    
    private void makeLocalCall()
	{
		Log.d(TAG, "making local call");
		try
		{
			NetworkTaskParameters taskParams = new NetworkTaskParameters();
			// Same file name that setLocalStores reads after the request completes.
			taskParams.cacheFileName = CacheUtils.getMoreLocalStoresCacheFileName(dpi);
			taskParams.needsLocation = true;
			String sb;
			// Without a search point the query omits searchLoc, e.g. "...&pagesize=30" versus
			// "...&searchLoc=40.7,-74.0&pagesize=30"; either way at most 30 stores per page are
			// asked for.
			if(mSearchPoint == null)
			{
				sb = Util.getAPICommonParams("nearbystores", LocalStoresMapActivity.this) + "&pagesize=30";
			}
			else
			{
				sb = Util.getAPICommonParams("nearbystores", LocalStoresMapActivity.this) + "&searchLoc=" + mSearchPoint.latitude + "," + mSearchPoint.longitude + "&pagesize=30";
			}
			
			taskParams.url = new URL(sb);
			taskParams.isRLService = true;
			// Cancelling the old task and the executor's active calls leaves only the newest
			// request to reach setupScreen.
			if(mNearbyLocalTask != null)
			{
				if(!mNearbyLocalTask.isCancelled())
					mNearbyLocalTask.cancel(true);
			}
			mNearbyLocalTask = new GetNearbyLocal(this);
			AsyncTaskObject taskObject = new AsyncTaskObject(taskParams, mNearbyLocalTask);
			mTaskExecutor.cancelActiveAPICalls();
			mTaskExecutor.addAPICall(taskObject);
			mTaskExecutor.executeAPICalls();
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
	}
    
    /**
     * Synchronized on the activity, so two calls cannot update mStores at the same time.
     */
    private synchronized void setLocalStores()
	{
    	// Recomputed locally; it shadows the field but yields the same cache name.
    	int dpi = DensityMetricAccessor.getInstance().getDensityDpi(this);		

		DiskCache cache = new DiskCache(this);
		InputStream contentStream = cache.getFromDisk(CacheUtils.getMoreLocalStoresCacheFileName(dpi));
		if (contentStream != null)
		{
			try
			{
				String result = cache.streamToString(contentStream);
		
				ArrayList<LocationObject> stores = JsonParser.parseNearbyResults(result);
				
				ArrayList<LocationObject> newStores = new ArrayList<LocationObject>();
				
				for(int i = 0; i < stores.size(); i++)
				{
					LocationObject store = stores.get(i);
					String merchId = store.getMerchantId();
					String locId = store.getLocationId();
					String key = merchId + "," + locId;
					// A store already drawn is skipped, so panning back over an area adds no
					// duplicate markers and the first copy seen is kept.
					if(!mStores.containsKey(key))
					{
						newStores.add(store);
						mStores.put(key, store);
					}
				}
				
				// Only stores first seen in this pass get markers, so each store is drawn once.
				for(int i = 0; i < newStores.size(); i++)
				{
					LocationObject store = newStores.get(i);
					String loc = store.getCenter();
					// Center is a "lat,lon" string; parsing it as Float keeps about seven
					// significant digits, so 37.4219983 is rounded to within roughly 0.000002
					// degrees.
					String[] res = loc.split(",");
					Float lat = Float.valueOf(res[0]);
					Float lon = Float.valueOf(res[1]);
					
					LatLng point = new LatLng(lat, lon);
	
					Marker marker = mMap.addMarker(new MarkerOptions()
					.position(point)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_smalltag)));
					mMarkers.add(marker);
					// Setting the snippet to the mStores key is what lets the info window and its
					// click handler find the store.
					marker.setSnippet(store.getMerchantId() + "," + store.getLocationId());
				}
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
    
    /**
     * Parses the response body as a JSON list of stores; the screen is rebuilt from the disk cache
     * in setupScreen rather than from that parsed list.
     */
    private class GetNearbyLocal extends AbstractNetworkAsyncTask
	{			
	  /**
	   * Constructor for the class.
	   *
	   * @param activity  The calling activity.
	   */
	  public GetNearbyLocal(final Activity activity)
	  {
	    super(activity);
	  }

	  @SuppressWarnings("unchecked")
	  @Override
	  protected Object parseResponse(final Object result) throws ParseException, JSONException, IOException
	  {
		  String jsonString = (String) result;
		  ArrayList<LocationObject> stores = JsonParser.parseNearbyResults(jsonString);
		  return stores;
	  }

	  @SuppressWarnings("unchecked")
	  @Override
	  protected void onPostExecute(final Object result)
	  {
	    // The base class handles the result first; setupScreen then reads stores from the cache
	    // file.
	    super.onPostExecute(result);
	    setupScreen();
	  }
	}

	@Override
	public void onResponseReceived(Object arg0)
	{
	}

	/**
	 * Lets location callbacks skip toasts and camera moves after onPause.
	 */
	@Override
	public boolean isActive()
	{
		return mIsActive;
	}
	
	/**
	 * Empty callbacks; these connections exist only so onStart and onStop can bind and unbind the
	 * service.
	 */
	protected ServiceConnection mLocationConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{

		}

		public void onServiceDisconnected(ComponentName name)
		{

		}
	};
	
	protected ServiceConnection mTrackingConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			
		}
		
		public void onServiceDisconnected(ComponentName name)
		{
			
		}
	};
	
	protected ServiceConnection mNotificationsConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			
		}
		
		public void onServiceDisconnected(ComponentName name)
		{
			
		}
	};

	@Override
	public void onLocationFailed()
	{
		if(isActive())
		{
			// The toast is shown only while the activity is in front.
			Toast.makeText(this, getResources().getText(R.string.msg_location_unavailable), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onLastLocationReceived(String tag, Location location)
	{
		if(isActive())
		{
			// Only replies tagged TAG_CENTER_MAP with a non-null location move the camera;
			// anything else is ignored.
			if (tag.equals(TAG_CENTER_MAP) && location != null)
			{
				Log.d(TAG, "center to my location:" + location.getLatitude() + "," + location.getLongitude());
				centerToMyLocation(location);
			}
		}
	}
}
