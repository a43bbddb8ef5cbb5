/*
 * Runs a bound Android service that keeps one process-wide Google Play services LocationClient and
 * uses it for three jobs: standard location broadcasts, geofences built from a server answer, and
 * short bursts of fast fixes sent as one JSON batch. Any action that needs the client while it is
 * disconnected sets a bit in the shared mRequestType mask and calls connect(). onConnected then
 * clears and runs each queued bit in a fixed order. Binding checks the Cloud Messaging
 * registration, restores or fetches geofences and starts standard updates, while unbinding and
 * destruction stop them. The static entry points reach the same static client, so they depend on a
 * service instance having created it.
 */
package com.ebay.redlaser.location;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ebay.redlaser.common.RedLaserApplication;
import com.ebay.redlaser.home.HomeActivity;
import com.ebay.redlaser.location.geofence.GeofenceObject;
import com.ebay.redlaser.location.geofence.GeofenceParser;
import com.ebay.redlaser.location.geofence.GeofenceRegion;
import com.ebay.redlaser.location.geofence.ReceiveTransitionsIntentService;
import com.ebay.redlaser.tasks.AbstractNetworkAsyncTask;
import com.ebay.redlaser.tasks.AsyncTaskObject;
import com.ebay.redlaser.tasks.NetworkTaskParameters;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.Util;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own connection, geofence-result and API-response callback, so the client and the
 * task executor report back into this instance.
 */
public class FusedLocationService extends Service implements
	GooglePlayServicesClient.ConnectionCallbacks,
	LocationClient.OnAddGeofencesResultListener,
	GooglePlayServicesClient.OnConnectionFailedListener,
	LocationClient.OnRemoveGeofencesResultListener,
	IAPITaskExecutor
{
	private static final String TAG = "FusedLocationService";
	
    /**
     * Returned unchanged from every onBind call; it is a plain Binder with no methods of its own.
     */
    private final IBinder mBinder = new Binder();
    
    /**
     * Assigned in onBind only after registerBackground has started; the background task checks for
     * null and creates its own instance if needed.
     */
    GoogleCloudMessaging gcm;
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    
    // Defines the allowable request types.
    private enum REQUEST_TYPE {
    	/**
    	 * Each constant after NONE is a distinct power of two, so requests combine as bits of
    	 * mRequestType and value() gives that bit; NONE is zero and is never tested.
    	 */
    	NONE  (0),
    	CONNECT (1),
    	GET_REGIONS (2),
    	ADD_REGIONS (4),
    	REMOVE_INTENT (8),
    	REMOVE_REGIONS (16),
    	START_LOC_UPDATES (32),
    	STOP_LOC_UPDATES (64),
    	START_FAST_LOC_UPDATES (128),
    	STOP_FAST_LOC_UPDATES (256);

    	private final int value;
    	
    	private REQUEST_TYPE(int value) {
    		this.value = value;
    	}
    	
    	public int value() {
    		return this.value;
    	}
    };
	
	// Defines the types of LocationListener requests
	private enum LOCATION_LISTENER_REQUEST_TYPE { ADD, REMOVE, NOTIFY_AND_REMOVE_ALL };
	
	// Bitmask of pending REQUEST_TYPE values, handled once the client is connected
    private static int mRequestType;
    /**
     * Set by addGeofences and requestRemoveGeofences when they start a connection, and cleared in
     * onConnected and onConnectionFailed; other paths call connect() without checking it.
     */
    private boolean mInProgress;
 	/**
 	 * Static, so it is shared by every instance and by the static helpers; it is created in
 	 * onCreate or onBind and set to null in onDestroy.
 	 */
 	private static LocationClient mLocationClient;
 	/**
 	 * Built once by requestStandardLocationUpdates with a 60 s interval and kept across service
 	 * instances because it is static.
 	 */
 	private static LocationRequest mLocationRequest;
 	/**
 	 * Built once by getPosData with a 1 s interval for fast bursts.
 	 */
 	private static LocationRequest mFastLocationRequest;
    /**
     * The last intent passed to addGeofences; removeIntent uses it to drop every fence registered
     * with it.
     */
    private static PendingIntent mTransitionPendingIntent;
    /**
     * Fences from the latest server answer, or rebuilt from preferences in onBind; addRegions
     * registers this list.
     */
    private List<Geofence> mCurrentGeofences;
    /**
     * Ids from the latest requestRemoveGeofences call, kept so that a removal deferred to
     * onConnected still knows what to remove.
     */
    private List<String> mGeofencesToRemove;
    /**
     * Callers waiting for a connection, keyed by tag; onConnected answers every entry and then
     * clears it.
     */
    private static HashMap<String, ILocationConnectionListener> mConnectionListeners = new HashMap<String, ILocationConnectionListener>();
    /**
     * Fast-fix JSON strings gathered between getPosData and sendPosData, which empties the list.
     */
    private static ArrayList<String> mPositions = new ArrayList<String>();
    /**
     * Handler that holds the current 30 s burst timer, kept so a newer burst or a full batch can
     * cancel it.
     */
    private static Handler mFastLocationHandler;

	/**
	 * These fences do not expire.
	 */
	private static final long GEOFENCE_EXPIRATION_TIME = Geofence.NEVER_EXPIRE;
	
	public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	
	/**
	 * Created on the first bind with this service as both context and IAPITaskExecutor; getRegions
	 * queues the nearby request on it.
	 */
	APITaskExecutor mTaskExecutor;
	/**
	 * Empty when no id is stored for the current app version; otherwise it holds the stored or
	 * newly registered id.
	 */
	String mRegid;
	
	/**
	 * Rebroadcasts every standard update inside the app under the action intent_location_update,
	 * with the Location as the extra named location.
	 */
	private LocationListener mLocationListener = new LocationListener() {
		
		@Override
		public void onLocationChanged(Location location) {
			Log.d(TAG, "Location updated: lat=" + location.getLatitude() + ", long=" + location.getLongitude() + ", accuracy=" + location.getAccuracy());
			Intent intent = new Intent();
			intent.setAction("intent_location_update");
			intent.putExtra("location", location);
			LocalBroadcastManager.getInstance(FusedLocationService.this).sendBroadcast(intent);
		}
	};
	
	/**
	 * Static so that the static burst methods can add and remove it. Each fix is stored as text
	 * such as {"latlon":"10.5,20.25","time":123123}.
	 */
	private static LocationListener mFastLocationListener = new LocationListener() {
		
		@Override
		public void onLocationChanged(Location location) {
			Log.d(TAG, "Fast location updated: lat=" + location.getLatitude() + ", long=" + location.getLongitude() + ", accuracy=" + location.getAccuracy());
			
			try {
				JSONObject pos = new JSONObject();
				pos.put("latlon", String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude()));
				pos.put("time", location.getTime());
				
				// A seed from getPosData counts toward the six, so one seed plus five fixes ends
				// the batch.
				mPositions.add(pos.toString());
				
				// Did we get six fixes?
				if (mPositions.size() >= 6) {
	    			// The 30 s timer in getPosData does the same stop-and-send, so it is cancelled
	    			// here once this batch is sent.
	    			if (mFastLocationHandler != null) {
	    				mFastLocationHandler.removeCallbacks(mFastLocationUpdateTimer);
	    			}
	    			// Does the same stop and send as the timer; sendPosData empties mPositions, so
	    			// the next burst starts from zero.
	    			requestStopFastLocationUpdates();
	    			sendPosData();
	    		}				

			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
	};
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// A client is made only when none exists, so a second instance reuses the connection of
		// the first.
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(this, this, this);
			mLocationClient.connect();
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Disconnecting the shared client also drops its location updates; the next instance
		// creates a new client in onCreate.
		if (mLocationClient.isConnected()) {
			try {
				stopLocationUpdates();
			} catch (DeadObjectException e) {
				e.printStackTrace();
			}
		}
		// Drops a stop queued by onUnbind, so that no later connection runs it for this client.
		removeRequestType(REQUEST_TYPE.STOP_LOC_UPDATES.value());
		mLocationClient.disconnect();
		mLocationClient = null;
		// A late answer would otherwise make a new client for this destroyed service.
		if (mTaskExecutor != null) {
			mTaskExecutor.destroyTaskExecutor();
		}
	}
	
	/**
	 * Answers at once when connected; otherwise it stores the listener under tag for onConnected
	 * to answer. Nothing happens when no client exists or the tag is already waiting, and this
	 * method never calls connect() itself.
	 */
	static void requestLastLocation(ILocationConnectionListener listener, String tag) {
		if (mLocationClient != null && mLocationClient.isConnected()) {
			listener.onLastLocationReceived(tag, mLocationClient.getLastLocation());
		}
		else if (mLocationClient != null && !mLocationClient.isConnected() && !mConnectionListeners.containsKey(tag)) {
			Log.d(TAG, "Location client is not connected!");
			try {
				// A null tag makes this throw MissingParameterException, which is caught below, so
				// the listener is not stored.
				doLocationConnectionListenerRequest(LOCATION_LISTENER_REQUEST_TYPE.ADD, listener, tag);
			} catch (MissingParameterException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * False until a FusedLocationService has been created in this process.
	 */
	static boolean hasLocationClient() {
		return mLocationClient != null;
	}
	
	/**
	 * Removes every tag mapped to this listener, because REMOVE matches by value and ignores tags.
	 */
	static void stopListeningForConnection(ILocationConnectionListener listener) {
		try {
			doLocationConnectionListenerRequest(LOCATION_LISTENER_REQUEST_TYPE.REMOVE, listener, null);
		} catch (MissingParameterException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Synchronized on the class, so adds, removals and the notify loop on the shared map do not
	 * interleave.
	 */
	private static synchronized void doLocationConnectionListenerRequest(
			LOCATION_LISTENER_REQUEST_TYPE type,
			ILocationConnectionListener listener,
			String tag) throws MissingParameterException {
		
		switch (type) {
		case ADD:
			if (tag == null)
				throw new MissingParameterException("tag is required!");
			
			mConnectionListeners.put(tag, listener);
			
			break;
		case REMOVE:
			// The singleton set makes removeAll drop every entry whose value equals listener.
			mConnectionListeners.values().removeAll(java.util.Collections.singleton(listener));
			break;
		case NOTIFY_AND_REMOVE_ALL: 
			// Entries are removed through the iterator so the map can be emptied while it is
			// walked, and each listener is called before its entry is removed.
			Iterator<String> itr = mConnectionListeners.keySet().iterator();
			
			while(itr.hasNext()) {
				String itrTag = itr.next();
				ILocationConnectionListener connectionListener = mConnectionListeners.get(itrTag);
				// This case is reached only from onConnected, so the client exists and is
				// connected here.
				connectionListener.onLastLocationReceived(itrTag, mLocationClient.getLastLocation());
				itr.remove();
			}
			
			break;
		}
	}
		

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind");
		
		// Only the first bind creates the executor; it is kept across rebinds.
		if (mTaskExecutor == null) {
			mTaskExecutor = new APITaskExecutor(this, this);
		}
		
		// Unlike onCreate, this does not connect; the code below queues bits and connects when
		// needed.
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(this, this, this);
		}
		
		/*
		 * Register ourselves with Google Cloud Messaging if we haven't yet
		 */
		SharedPreferences sp = this.getSharedPreferences("redlaser_prefs", MODE_PRIVATE);
		// If this flag is false, registration runs on every bind, even when an id is stored.
		boolean registered = sp.getBoolean("com.ebay.redlaser.pref_push_registration_successful", false);
		
		// Comes back empty when no id is saved or when it was saved under a different app version.
		mRegid = getRegistrationId(getApplicationContext());
		
		Log.d(TAG, "mRegid length:" + mRegid.length());
		
		if (mRegid.length() == 0 || !registered) {
			Log.d(TAG, "regid is null or previous registration failed, registering");
			registerBackground();
		}
		
		gcm = GoogleCloudMessaging.getInstance(this);

		
		// Geofencing runs only when store alerts are enabled; standard location updates start
		// below either way.
		if (sp.getBoolean("com.ebay.redlaser.pref_store_alerts_enabled", false)) {
			/*
			 * Get our regions.
			 */
			String geofenceReqIds = sp.getString("com.ebay.redlaser.pref_geofence_reqids", null);
			if (geofenceReqIds != null && geofenceReqIds.length() > 0) {
				// Ids are separated by semicolons as onResponseReceived writes them, for example
				// halo;7_3;7_4.
				String[] requestIds = geofenceReqIds.split(";");
				if (requestIds != null && requestIds.length != 0) {
					// With saved ids, the fences are only rebuilt into mCurrentGeofences. They are
					// not registered with the client here, and no server request is made.
					getCurrentSavedGeofences(requestIds);
				}
				else 
				{
		        	/*
		        	 * Start the Nearby API request if we're already connected
		        	 * Otherwise, set a flag and start the connection - we'll
		        	 * get a callback in onConnected() and start the
		        	 * request then.
		        	 */
					if (!mLocationClient.isConnected()) {
						mRequestType |= REQUEST_TYPE.GET_REGIONS.value();
						mLocationClient.connect();
		        	}
					else {
						getRegions();
					}
				}
			}
			else {
	        	/*
	        	 * Start the Nearby API request if we're already connected
	        	 * Otherwise, set a flag and start the connection - we'll
	        	 * get a callback in onConnected() and start the
	        	 * request then.
	        	 */
				if (!mLocationClient.isConnected()) {
					// No saved ids, so regions are fetched from the server now, or once the client
					// connects.
					mRequestType |= REQUEST_TYPE.GET_REGIONS.value();
					mLocationClient.connect();
	        	}
				else {
					getRegions();
				}
			}
			
			Log.d(TAG, "requesting new regions, mRequestType=" + mRequestType);
		}
		// Runs on every bind, whatever the alert setting.
		requestStandardLocationUpdates();
		return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "onUnbind");
		// A disconnected client is connected only so that updates can be removed. Returning true
		// asks Android to call onRebind instead of onBind for a later client, so the setup in
		// onBind does not run again then.
		if (!mLocationClient.isConnected()) {
			mRequestType |= REQUEST_TYPE.STOP_LOC_UPDATES.value();
			mLocationClient.connect();
		}
		else {
			try {
				stopLocationUpdates();
			} catch (DeadObjectException e) {
				e.printStackTrace();
			}
		}
		return true;
	}
	
	/**
	 * Runs the queued requests in bit order. If a new server answer queued both REMOVE_REGIONS and
	 * ADD_REGIONS, the add runs first and the removal second. Each bit is cleared before its
	 * action runs, so that action may queue it again.
	 */
	@Override
	public void onConnected(Bundle arg0)
	{
		Log.d(TAG, "connected");
		// Resets the guard so that the next disconnected geofence call starts a connection again.
		mInProgress = false;
		
		// Waiting last-location callers are answered before any queued work runs.
		if (mConnectionListeners.size() > 0) {
			try {
				doLocationConnectionListenerRequest(LOCATION_LISTENER_REQUEST_TYPE.NOTIFY_AND_REMOVE_ALL, null, null);
			} catch (MissingParameterException e) {
				e.printStackTrace();
			}
		}
		
		/*
		 * Handle the pending requests
		 */
		Log.d(TAG, "mRequestType=" + mRequestType);
		// Only cleared here; no code in this class sets CONNECT.
		if ((REQUEST_TYPE.CONNECT.value() & mRequestType) != 0) {
			removeRequestType(REQUEST_TYPE.CONNECT.value());
			Log.d(TAG, "connected");
		}
		if ((REQUEST_TYPE.GET_REGIONS.value() & mRequestType) != 0) {
			removeRequestType(REQUEST_TYPE.GET_REGIONS.value());
			Log.d(TAG, "getting new geofence regions");
			// Asynchronous: the fences arrive later through onResponseReceived.
			getRegions();
		}
		if ((REQUEST_TYPE.ADD_REGIONS.value() & mRequestType) != 0) {
			removeRequestType(REQUEST_TYPE.ADD_REGIONS.value());
			Log.d(TAG, "adding geofence regions");
			addRegions();
		}
		if ((REQUEST_TYPE.REMOVE_INTENT.value() & mRequestType) != 0) {
			removeRequestType(REQUEST_TYPE.REMOVE_INTENT.value());
			Log.d(TAG, "removing intent");
			removeIntent();
		}
		if ((REQUEST_TYPE.REMOVE_REGIONS.value() & mRequestType) != 0) {
			removeRequestType(REQUEST_TYPE.REMOVE_REGIONS.value());
			Log.d(TAG, "removing geofence regions");
			removeGeofences();
		}
		if ((REQUEST_TYPE.START_LOC_UPDATES.value() & mRequestType) != 0) {
			removeRequestType(REQUEST_TYPE.START_LOC_UPDATES.value());
			Log.d(TAG, "requesting location updates");
			startLocationUpdates();
		}
		if ((REQUEST_TYPE.STOP_LOC_UPDATES.value() & mRequestType) != 0) {
			removeRequestType(REQUEST_TYPE.STOP_LOC_UPDATES.value());
			Log.d(TAG, "stopping location updates");
			try {
				stopLocationUpdates();
			} catch (DeadObjectException e) {
				e.printStackTrace();
			}
		}
		if ((REQUEST_TYPE.START_FAST_LOC_UPDATES.value() & mRequestType) != 0) {
			removeRequestType(REQUEST_TYPE.START_FAST_LOC_UPDATES.value());
			Log.d(TAG, "starting fast location updates");
			startFastLocationUpdates();
		}
		if ((REQUEST_TYPE.STOP_FAST_LOC_UPDATES.value() & mRequestType) != 0) {
			removeRequestType(REQUEST_TYPE.STOP_FAST_LOC_UPDATES.value());
			Log.d(TAG, "stopping fast location updates");
			stopFastLocationUpdates();
		}		
	}

	@Override
	public void onDisconnected() {
		Log.d(TAG, "disconnected");
	}

	@Override
	public void onAddGeofencesResult(int arg0, String[] arg1) {
		Log.d(TAG, "onAddGeofenceResult");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Resets the guard so the next geofence call tries again. Queued bits stay in mRequestType
		// until a later connection succeeds.
		mInProgress = false;
		
		if (result.hasResolution()) {
	        // Only failures that have a resolution are passed on to HomeActivity; others are
	        // dropped.
	        HomeActivity.resolvePlayServices(result);
	    }
	}

	@Override
	public void onRemoveGeofencesByPendingIntentResult(int arg0,
			PendingIntent arg1) {
		
	}

	@Override
	public void onRemoveGeofencesByRequestIdsResult(int arg0, String[] arg1) {
		
	}
	
	/**
	 * Acts only on a GeofenceRegion; null is logged, and any other type is ignored.
	 */
	@Override
	public void onResponseReceived(Object result)
	{
		Log.d(TAG, "geofence response received");

		if (result == null) {
			Log.d(TAG, "result is null");
		}
		else if (result instanceof GeofenceRegion) {
			
			// The old fences are removed by request id first; that removal also deletes their
			// stored coordinates.
			if (mCurrentGeofences != null) {
				/*
				 * Delete the current geofence regions.
				 */
	    		ArrayList<String> removeIds = new ArrayList<String>();
	    		
				for(int i=0;i<mCurrentGeofences.size();i++) {
	    			removeIds.add(mCurrentGeofences.get(i).getRequestId());
	    		}
	    		
	    		requestRemoveGeofences(removeIds);
			}
    		
    		Log.d(TAG, "adding new geofences");
    		
    		ArrayList<Geofence> geofences = new ArrayList<Geofence>();
    		
    		GeofenceRegion region = (GeofenceRegion)result;
    		GeofenceRegion.GeofenceLocation[] locations = region.getLocations();
    		
    		// A zero radius rejects the whole answer. The removal above still went ahead and the
    		// stored id list keeps its old value, so on the next bind getCurrentSavedGeofences
    		// skips those ids because they have no coordinates.
    		if (region.getRadius() == 0) {
    			Log.d(TAG, "invalid region");
    		}
    		else {
        		SharedPreferences sp = getSharedPreferences("redlaser_prefs", Context.MODE_PRIVATE);    	
        		SharedPreferences.Editor ed = sp.edit();
        		
        		String reqIds="";
        		
        		/*
        		 * Add the halo
        		 */
        		// TODO: Make the expiration duration configurable.
        		Log.d(TAG, "adding geofence halo at " + region.getCenterLat() + ", " + region.getCenterLon());
        		// The halo is a fence with the fixed id halo around the region centre, using the
        		// region radius. It is stored like a merchant fence so it can be restored by id.
        		Geofence geoRegion =
						new Geofence.Builder().setRequestId("halo")
						.setCircularRegion(
							region.getCenterLat(),
							region.getCenterLon(),
							region.getRadius()
						)
						.setExpirationDuration(GEOFENCE_EXPIRATION_TIME)
						.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
								Geofence.GEOFENCE_TRANSITION_EXIT)
						.build();
        		geofences.add(geoRegion);
        		
        		ed.putString("com.ebay.redlaser.geofence_halo_radius",
        				String.valueOf(region.getRadius()));
        		ed.putString("com.ebay.redlaser.geofence_halo_lat",
        				String.valueOf(region.getCenterLat()));
        		ed.putString("com.ebay.redlaser.geofence_halo_lon",
        				String.valueOf(region.getCenterLon()));
        		
        		// The id list starts with halo, and each location adds ";" plus its id, for
        		// example halo;7_3;7_4 for two locations of merchant 7.
        		reqIds += geoRegion.getRequestId();

        		/*
        		 * Add the merchant locations
        		 */
	    		for(int i=0;i<locations.length;i++) 
	    		{
	    			GeofenceRegion.GeofenceLocation location = locations[i];
	    			
	    			Log.d(TAG, "adding geofence region at " + location.getCenterLat() + ", " + location.getCenterLon());

	    			GeofenceObject geofenceObject = new GeofenceObject(
							createRequestId(location.getMerchantId(), location.getLocationId()), 
							location.getCenterLat(),
							location.getCenterLon(),
							location.getRadius(),
							GEOFENCE_EXPIRATION_TIME,
							Geofence.GEOFENCE_TRANSITION_ENTER |
							Geofence.GEOFENCE_TRANSITION_EXIT
						);
	    			
	    			Geofence geofence = geofenceObject.toGeofence();
	    			geofences.add(geofence);
	    			
	    			ed.putString("com.ebay.redlaser.geofence_" + geofence.getRequestId() + "_radius",
	    					String.valueOf(location.getRadius()));
	    			
	    			ed.putString("com.ebay.redlaser.geofence_" + geofence.getRequestId() + "_lat",
	    					String.valueOf(location.getCenterLat()));
	    			
	    			ed.putString("com.ebay.redlaser.geofence_" + geofence.getRequestId() + "_lon",
	    					String.valueOf(location.getCenterLon()));
	    			
	    			reqIds += ";" + geofence.getRequestId();
	    		}
	    		
	    		ed.putString("com.ebay.redlaser.pref_geofence_reqids",
	    				reqIds);
	    		
	    		// Committed before adding, so the stored list describes these fences even when
	    		// registration waits for onConnected.
	    		ed.commit();
	    		
	    		/*
	    		 * Add these geofences
	    		 */
	    		mCurrentGeofences = geofences;
	    		addGeofences();
    		}
		}
	}
	
	/**
	 * Rebuilds fences from stored coordinates with ENTER and EXIT transitions and no expiry,
	 * matching what onResponseReceived registered. It only sets mCurrentGeofences and leaves
	 * registration to addGeofences.
	 */
	private void getCurrentSavedGeofences(String[] requestIds) {
		if (requestIds != null && requestIds.length != 0) {
			ArrayList<Geofence> geofences = new ArrayList<Geofence>();
			
			for(int i=0;i<requestIds.length;i++) {
				String id = requestIds[i];
				SharedPreferences sp = getSharedPreferences("redlaser_prefs", Context.MODE_PRIVATE);
				
				// The keys match those written in onResponseReceived. An id whose keys were removed
				// with its fence is skipped.
				String lat = sp.getString("com.ebay.redlaser.geofence_" + id + "_lat", "");
				String lon = sp.getString("com.ebay.redlaser.geofence_" + id + "_lon", "");
				String radius = sp.getString("com.ebay.redlaser.geofence_" + id + "_radius", "");
				if (lat.length() == 0 || lon.length() == 0 || radius.length() == 0) {
					continue;
				}
			
				GeofenceObject geofenceObject = new GeofenceObject(
						id,
						Double.valueOf(lat),
						Double.valueOf(lon),
						Float.valueOf(radius),
						GEOFENCE_EXPIRATION_TIME,
						Geofence.GEOFENCE_TRANSITION_ENTER |
						Geofence.GEOFENCE_TRANSITION_EXIT
					);
	    			
	    			Geofence geofence = geofenceObject.toGeofence();
				geofences.add(geofence);
			}
			mCurrentGeofences = geofences;
		}
	}
	
	/**
	 * An id saved under another app version is treated as missing, so onBind registers again after
	 * an update.
	 */
	private String getRegistrationId(Context context) {
	    SharedPreferences prefs = getSharedPreferences("redlaser_prefs", Context.MODE_PRIVATE);
	    String registrationId = prefs.getString("com.ebay.redlaser.pref_gcm_registration_id", "");
	    if (registrationId.length() == 0) {
	        Log.d(TAG, "Registration not found.");
	        return "";
	    }
	    // Check if app was updated; if so, the registration id is cleared
	    int registeredVersion = prefs.getInt("com.ebay.redlaser.pref_gcm_app_version", Integer.MIN_VALUE);
	    int currentVersion = Util.getAppVersion(context);
	    if (registeredVersion != currentVersion) {
	        Log.v(TAG, "App version changed or registration expired.");
	        return "";
	    }
	    
	    Log.d(TAG, "registration id found");
	    return registrationId;
	}
	 
	/**
	 * Registers off the main thread. On success it saves the id together with the current version.
	 * On IOException nothing is stored, so a later bind tries again.
	 */
	private void registerBackground() {
	    new AsyncTask() {

	    	@Override
	        protected String doInBackground(Object[] params) {
	            String msg = "";
	            try {
	                if (gcm == null) {
	                    gcm = GoogleCloudMessaging.getInstance(FusedLocationService.this);
	                }
	                mRegid = gcm.register(SENDER_ID);
	                msg = "Device registered, registration id=" + mRegid;
	                
	                // Persist the regID - no need to register again.
	                setRegistrationId(FusedLocationService.this, mRegid);
	            } catch (IOException ex) {
	                msg = "Error :" + ex.getMessage();
	            }
	            return msg;
	        }
	    }.execute(null, null, null);
	}
	 
	/**
	 * Saves the version alongside the id so that getRegistrationId can tell when the app has
	 * changed.
	 */
	private void setRegistrationId(Context context, String regId) {
	    SharedPreferences prefs = getSharedPreferences("redlaser_prefs", Context.MODE_PRIVATE);
	    int appVersion = Util.getAppVersion(context);
	    Log.v(TAG, "Saving regId on app version " + appVersion);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString("com.ebay.redlaser.pref_gcm_registration_id", regId);
	    editor.putInt("com.ebay.redlaser.pref_gcm_app_version", appVersion);
	    editor.commit();
	}


	/**
	 * Clears bits with AND NOT; for example, mask 36 (ADD_REGIONS 4 plus START_LOC_UPDATES 32)
	 * with value 4 leaves 32.
	 */
	private void removeRequestType(int value)
	{
		Log.d(TAG, "removing request type: " + value);
		mRequestType = mRequestType & ~value;
	}
	
	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so all
	 * fences share one intent, which removeIntent can clear.
	 */
	private PendingIntent getTransitionPendingIntent() {
        Intent intent = new Intent(this, ReceiveTransitionsIntentService.class);
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

	/**
	 * For example, merchant 7 with location 3 gives 7_3; these ids are also part of the preference
	 * keys.
	 */
	private String createRequestId(String merchId, String locId) {
		return merchId + "_" + locId;
	}
	
	public void addGeofences() {
		
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(this, this, this);
		}
		
		if (!mLocationClient.isConnected()) {
			// While mInProgress is set, further calls made before connecting queue their bit
			// without connecting again.
			mRequestType |= REQUEST_TYPE.ADD_REGIONS.value();
			if (!mInProgress) {
				mInProgress = true;
                mLocationClient.connect();
			}
		}
		else {
			addRegions();
		}
	}
	
    /**
     * The list is stored before the connection check, so a second call made before connecting
     * replaces the first, and only the latest ids are removed.
     */
    public void requestRemoveGeofences(
            List<String> geofenceIds) {

        mGeofencesToRemove = geofenceIds;

        if (mLocationClient == null) {
			mLocationClient = new LocationClient(this, this, this);
		}
		
		if (!mLocationClient.isConnected()) {
			mRequestType |= REQUEST_TYPE.REMOVE_REGIONS.value();
			if (!mInProgress) {
				mInProgress = true;
                mLocationClient.connect();
			}
		}
		else {
			removeGeofences();
		}
    }
    
    /**
     * Needs a connected client and a non-null mGeofencesToRemove. The stored coordinates are
     * deleted without waiting for the removal result, whose callback does nothing.
     */
    private void removeGeofences() {
		Log.d(TAG, "remove geofences");
		mLocationClient.removeGeofences(mGeofencesToRemove, this);
		
		SharedPreferences sp = getSharedPreferences("redlaser_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();

		/*
		 * Remove any geofence regions we're storing in our preferences
		 */
		for(int i=0;i<mGeofencesToRemove.size();i++) 
		{
			ed.remove("com.ebay.redlaser.geofence_" + mGeofencesToRemove.get(i) + "_radius");
			ed.remove("com.ebay.redlaser.geofence_" + mGeofencesToRemove.get(i) + "_lat");
			ed.remove("com.ebay.redlaser.geofence_" + mGeofencesToRemove.get(i) + "_lon");
			ed.commit();
		}
    }
    
    /**
     * Removes every fence registered with the last stored intent; it does nothing when no fences
     * were added in this process.
     */
    private void removeIntent() {
    	if (mTransitionPendingIntent != null) {
			mLocationClient.removeGeofences(mTransitionPendingIntent, this);
		}
    }
    
    public static void requestRemoveGeofenceIntent() {
    	// Queued even if the client is already connected. The removal itself runs from
    	// onConnected.
    	// With no service running there is no client to connect.
    	if (mLocationClient == null) {
    		return;
    	}
    	mRequestType |= REQUEST_TYPE.REMOVE_INTENT.value();
        mLocationClient.connect();
    }
    
    @Override
	public void onLocationFailed() {
		
	}
    
    @Override
	public boolean isActive() {
		return true;
	}
    
    /**
     * Queues one NearbyTask on the executor with needsLocation set and runs it. A malformed URL is
     * only logged, so the fences stay unchanged.
     */
    private void getRegions() {
    	Log.d(TAG, "getting new geofences");
    	try {
			NetworkTaskParameters otherParams = new NetworkTaskParameters();
			otherParams.url = new URL(Util.getAPICommonParams("nearby", this));
			otherParams.isRLService = true;
			otherParams.needsLocation = true;
			
			NearbyTask task = new NearbyTask(FusedLocationService.this);
			AsyncTaskObject obj = new AsyncTaskObject(otherParams, task);
			mTaskExecutor.addAPICall(obj);
			mTaskExecutor.executeAPICalls();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Parses the response body string with GeofenceParser; onPostExecute only hands over to the
	 * base class.
	 */
	private class NearbyTask extends AbstractNetworkAsyncTask {

		public NearbyTask(Context context) {
			super(context);
		}

		@Override
		protected Object parseResponse(Object resultObj)
				throws ParseException, JSONException, IOException 
		{
			return GeofenceParser.parse((String)resultObj);
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Needs a connected client and a non-null mCurrentGeofences. It stores the intent so
	 * removeIntent can drop these fences later.
	 */
	private void addRegions() {
		mTransitionPendingIntent = getTransitionPendingIntent();
		mLocationClient.addGeofences(mCurrentGeofences, mTransitionPendingIntent, FusedLocationService.this);
	}
	
	/**
	 * Relies on requestStandardLocationUpdates having built mLocationRequest before it queues or
	 * calls this.
	 */
	private void startLocationUpdates() {
		mLocationClient.requestLocationUpdates(mLocationRequest, mLocationListener);
	}
	
	/**
	 * A disconnected client is skipped, so this is safe to call from both onUnbind and onDestroy.
	 */
	private void stopLocationUpdates() throws DeadObjectException {
		if (mLocationClient.isConnected()) {
			if (mLocationListener != null) {
				mLocationClient.removeLocationUpdates(mLocationListener);
			}
		}
	}
	
	/**
	 * Needs a connected client and mFastLocationRequest, which getPosData builds before it queues
	 * or calls this.
	 */
	private static void startFastLocationUpdates() {
		mLocationClient.requestLocationUpdates(mFastLocationRequest, mFastLocationListener);
	}
	
	private static void stopFastLocationUpdates() {
		mLocationClient.removeLocationUpdates(mFastLocationListener);
	}
	
	private void requestStandardLocationUpdates() {
		if (mLocationRequest == null) {
    		mLocationRequest = LocationRequest.create();
    		/*
    		 * Set the update interval
    		 */
    		// TODO: configurable
    		mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    		// 60000 ms means about one update per minute at balanced power accuracy.
    		mLocationRequest.setInterval(60000);
    		/*
    		 * Fix the fastest update interval at its current value
    		 */
    		mLocationRequest.setFastestInterval(mLocationRequest.getFastestInterval());
		}
		
		if (!mLocationClient.isConnected()) {
			mRequestType |= REQUEST_TYPE.START_LOC_UPDATES.value();
			mLocationClient.connect();
		}
		else {
			startLocationUpdates();
		}
		
		Log.d(TAG, "requesting location updates, mRequestType=" + mRequestType);
	}
	
	/**
	 * Starts a fast-fix burst: 1 s updates, seeded with the last known location when already
	 * connected, plus a 30 s timer that stops the burst and sends whatever it has. A new call
	 * cancels the previous timer. It needs a client from a running service and a calling thread
	 * with a Looper for the Handler.
	 */
	public static void getPosData() {

		if (mFastLocationRequest == null) {
    		mFastLocationRequest = LocationRequest.create();
    		/*
    		 * Set the update interval
    		 */
    		mFastLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    		mFastLocationRequest.setInterval(1000);
    		/*
    		 * Fix the fastest update interval at its current value
    		 */
    		mFastLocationRequest.setFastestInterval(mFastLocationRequest.getFastestInterval());
		}

    	// When disconnected, no seed is added, and the count of six starts with the first fix
    	// after connecting.
    	if (!mLocationClient.isConnected()) {
			mRequestType |= REQUEST_TYPE.START_FAST_LOC_UPDATES.value();
			mLocationClient.connect();
		}
		else { // Just use the last location to get things started.
			try {
				final Location loc = mLocationClient.getLastLocation();
				if (loc != null) {
					JSONObject pos = new JSONObject();
					pos.put("latlon", String.valueOf(loc.getLatitude()) + "," + String.valueOf(loc.getLongitude()));
					pos.put("time", loc.getTime());
					
					mPositions.add(pos.toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			startFastLocationUpdates();
		}

		// 30000/1000 logs the burst length as 30 seconds.
		Log.d(TAG, "starting fast location updates for " + 30000/1000 + " seconds");

		if (mFastLocationHandler != null) {
			mFastLocationHandler.removeCallbacks(mFastLocationUpdateTimer);
		}
		// The Handler is bound to the calling thread's Looper, so the timer runs on that thread.
		Handler handler = new Handler();
		mFastLocationHandler = handler;
		handler.postDelayed(mFastLocationUpdateTimer, 30000);
	}
	
	/**
	 * Ends a burst that never reached six fixes; for example, after four fixes in 30 s it sends
	 * those four.
	 */
	static Runnable mFastLocationUpdateTimer = new Runnable() {

		@Override
		public void run() {
			requestStopFastLocationUpdates();
			sendPosData();
		}
	};
	
	private static void requestStopFastLocationUpdates() {
		if (mLocationClient == null) {
			// A disconnected client has already dropped its updates.
			return;
		}
		if (!mLocationClient.isConnected()) {
			mRequestType |= REQUEST_TYPE.STOP_FAST_LOC_UPDATES.value();
			mLocationClient.connect();
		}
		else {
			stopFastLocationUpdates();
		}
	}
	
	/**
	 * Joins the stored strings into JSON array text, for example two fixes give [a,b]. With no
	 * fixes the extra is null rather than []. The application context is used because this method
	 * is static, and the list is emptied after the broadcast.
	 */
	private static void sendPosData() {
		
		// Serialize to JSON string. Example string is:
		// [{"latlon":"10.5,20.25", "time":123123}, {"latlon":"10.5,20.75", "time":123123}]
		String dataPts = null;
		for (int i=0; i<mPositions.size(); i++) {
			if (dataPts == null) {
				dataPts = "[";
			} else {
				dataPts += ",";
			}
			dataPts += mPositions.get(i);
		}
		
		if (dataPts != null)
			dataPts += "]";

		final Intent intent = new Intent();
		intent.setAction("com.ebay.redlaser.intent.POSDATA_RECEIVED");
		intent.putExtra("com.ebay.redlaser.intent.extra.POSDATA", dataPts);
		LocalBroadcastManager.getInstance(RedLaserApplication.getContext()).sendBroadcast(intent);
		
		mPositions.clear();
	}
}
