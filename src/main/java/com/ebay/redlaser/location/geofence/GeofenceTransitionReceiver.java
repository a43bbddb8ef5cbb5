/*
 * Keeps Google Play Services geofences around the device's location current while store alerts are
 * enabled in shared preferences. Broadcasts for boot, location provider changes, geofence
 * transitions and a settings-change action lead to starting location updates, fetching nearby
 * regions, or removing geofences and stopping updates. Work that needs a connected LocationClient
 * is recorded as a bit in the static mRequestType and replayed in onConnected once the client
 * connects; otherwise it runs at once. A location fix triggers getRegions, whose NearbyTask parses
 * the server reply, replaces the previous geofences with a halo plus one fence per store location,
 * and saves their centres and radii in shared preferences. The client, the pending flags, the
 * current geofence list and the registered listener are static, so every receiver instance shares
 * them across broadcasts.
 */
package com.ebay.redlaser.location.geofence;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.ebay.redlaser.location.FusedLocationService;
import com.ebay.redlaser.location.LocationUtils;
import com.ebay.redlaser.tasks.AbstractNetworkAsyncTask;
import com.ebay.redlaser.tasks.NetworkTaskParameters;
import com.ebay.redlaser.utils.Util;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The receiver is also the callback target for the LocationClient, so connection events and
 * geofence add or remove results come back to the instance that built the client.
 */
public class GeofenceTransitionReceiver extends BroadcastReceiver implements
        GooglePlayServicesClient.ConnectionCallbacks,
        LocationClient.OnAddGeofencesResultListener,
        GooglePlayServicesClient.OnConnectionFailedListener,
        LocationClient.OnRemoveGeofencesResultListener {

    private static final String TAG = "GeofenceTransitionReceiver";

    private PendingIntent mTransitionPendingIntent;
    /**
     * Static and created lazily by the first instance that needs it; its connection callbacks stay
     * bound to that instance, so onConnected replays pending work with that instance's mContext.
     */
    private static LocationClient mLocationClient;
    /**
     * Built once in requestStandardLocationUpdates and reused; startLocationUpdates needs it to be
     * non-null.
     */
    private static LocationRequest mLocationRequest;
    private Context mContext;
    /**
     * Instance-level guard against a second connect() from addGeofences or requestRemoveGeofences
     * while one is pending; onConnected clears it.
     */
    private boolean mInProgress;
    /**
     * Last list handed to addGeofences; NearbyTask reads its request IDs to remove these fences
     * before installing the next set.
     */
    private static List<Geofence> mCurrentGeofences;
    /**
     * IDs consumed by removeGeofences, held here so the removal can run later from onConnected or
     * addRegions.
     */
    private static List<String> mGeofencesToRemove;
    /**
     * Bitmask of pending REQUEST_TYPE values, set while the client is disconnected and cleared bit
     * by bit in onConnected. For example, a location fix while disconnected ORs in GET_REGIONS (2)
     * and STOP_LOC_UPDATES (64), giving 66.
     */
    private static int mRequestType;
    /**
     * These geofences never expire.
     */
    private static final long GEOFENCE_EXPIRATION_TIME = Geofence.NEVER_EXPIRE;

    /**
     * Each value is a distinct power of two, so several requests fit in one int and each is tested
     * with a bitwise AND.
     */
    private enum REQUEST_TYPE {
        NONE(0),
        CONNECT(1),
        GET_REGIONS(2),
        ADD_REGIONS(4),
        REMOVE_INTENT(8),
        REMOVE_REGIONS(16),
        START_LOC_UPDATES(32),
        STOP_LOC_UPDATES(64);
        private final int value;

        private REQUEST_TYPE(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    /**
     * Handles one fix at a time: an update fetches regions for that position and then unregisters
     * this listener, so updates resume only when requestStandardLocationUpdates runs again.
     */
    private LocationListener mLocationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            Log.d(TAG, "location updated: " + location.getLatitude() + "," + location.getLongitude());
            // we received a new current location, so request to get new geofences
            Log.d(TAG, "requesting new geofences");
            // When disconnected, both steps are queued; onConnected checks GET_REGIONS before
            // STOP_LOC_UPDATES, which keeps the same order as the connected branch.
            if (!mLocationClient.isConnected()) {
                mRequestType |= REQUEST_TYPE.GET_REGIONS.value();
                mRequestType |= REQUEST_TYPE.STOP_LOC_UPDATES.value();
                mLocationClient.connect();
            } else {
                getRegions();
                stopLocationUpdates();
            }
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        // Remembered for getRegions, removeGeofences and the pending intent, which may run later
        // from onConnected.
        mContext    = context;
        if (mLocationClient == null) {
            mLocationClient   = new LocationClient(context, this, this);
        }

        // All store-alert settings and saved geofence data live in this one private preferences
        // file.
        SharedPreferences sp = context.getSharedPreferences("redlaser_prefs", Context.MODE_PRIVATE);

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // phone was rebooted, request location updates if alerts are enabled
            Log.d(TAG, "phone booted up");
            // Boot and provider changes restart updates only if store alerts are on; the default
            // of false means nothing happens until the setting has been saved.
            if (sp.getBoolean("com.ebay.redlaser.pref_store_alerts_enabled", false)) {
                requestStandardLocationUpdates();
            }
        }

        else if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
            // location provider settings changed, request location updates if alerts are enabled
            Log.d(TAG, "changed phone location settings");

            if (sp.getBoolean("com.ebay.redlaser.pref_store_alerts_enabled", false)) {
                requestStandardLocationUpdates();
            }
        }

        else if (intent.getAction().equals("com.ebay.redlaser.intent_geofence_transition")) {
            // we received a transition into or out of a geofence, so request to get new geofences
            Log.d(TAG, "geofence transition received");
            if (sp.getBoolean("com.ebay.redlaser.pref_store_alerts_enabled", false)) {
                Log.d(TAG, "requesting new geofences");
                if (!mLocationClient.isConnected()) {
                    mRequestType |= REQUEST_TYPE.GET_REGIONS.value();
                    mRequestType |= REQUEST_TYPE.STOP_LOC_UPDATES.value();
                    mLocationClient.connect();
                } else {
                    getRegions();
                    stopLocationUpdates();
                }
            }
        }

        else if (intent.getAction().equals("com.ebay.redlaser.intent_geofenct_settings_changed")) {
            // Turning alerts off tears everything down only when the fused location service class
            // is in use; with any other class this branch does nothing. Turning them on starts
            // updates, which lead to a fresh fetch on the next fix.
            if (!sp.getBoolean("com.ebay.redlaser.pref_store_alerts_enabled", false)) {
                Log.d(TAG, "store alerts turned off");
                // FusedLocationService's removal runs first, then this receiver queues
                // REMOVE_INTENT and STOP_LOC_UPDATES, each connecting if needed.
                if (LocationUtils.getLocationServiceClass(context).equals(FusedLocationService.class)) {
                    // remove fused service geofences
                    FusedLocationService.requestRemoveGeofenceIntent();
                    // remove this receiver's geofences (remove all)
                    requestRemoveGeofenceIntent();
                    // stop location updates
                    requestStopLocationUpdates();
                }
            } else {
                requestStandardLocationUpdates();
            }
        }
    }

    /**
     * Does nothing unless the client is connected and has a last known location. With a fix at
     * 37.5, -122.1, the URL ends in "&loc=37.5,-122.1" after the common "nearby" parameters.
     * Results arrive asynchronously in NearbyTask.onPostExecute.
     */
    private void getRegions() {
        Log.d(TAG, "getRegions");
        if(mLocationClient.isConnected()) {
            Log.d(TAG, "getRegions - location client connected");
            Location loc = mLocationClient.getLastLocation();
            if(loc != null) {
                try {
                    NetworkTaskParameters params = new NetworkTaskParameters();
                    params.url = new URL(Util.getAPICommonParams("nearby", mContext) +
                            "&loc=" + loc.getLatitude() + "," + loc.getLongitude());
                    params.isRLService = true;
                    Log.d(TAG, "url = " + params.url);
                    params.needsLocation = true;
                    NearbyTask task = new NearbyTask(mContext);
                    task.execute(params);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores the IDs, then removes them at once if connected, or queues REMOVE_REGIONS and
     * connects once; an addGeofences call before onConnected shares that connect, and addRegions
     * then performs this removal before adding.
     */
    public void requestRemoveGeofences(List<String> geofenceRequestIds) {

        mGeofencesToRemove = geofenceRequestIds;

        if (mLocationClient == null) {
            mLocationClient = new LocationClient(mContext, this, this);
        }

        if (!mLocationClient.isConnected()) {
            mRequestType |= REQUEST_TYPE.REMOVE_REGIONS.value();
            if (!mInProgress) {
                mInProgress = true;
                mLocationClient.connect();
            }
        } else {
            removeGeofences();
        }

    }

    private void removeGeofences() {
        // remove geofences matching the stored geofence request IDs

        Log.d(TAG, "remove geofences");
        // A null or empty ID list is a no-op. Each ID also drops the three preference keys written
        // for it; for ID "12_7" these are com.ebay.redlaser.geofence_12_7_radius, _lat and _lon,
        // and the "halo" ID matches the halo keys.
        if (mGeofencesToRemove != null && mGeofencesToRemove.size() > 0) {
            mLocationClient.removeGeofences(mGeofencesToRemove, this);
            // remove geofence(s) from shared prefs
            SharedPreferences.Editor ed = mContext.getSharedPreferences("redlaser_prefs", Context.MODE_PRIVATE).edit();
            for (int i = 0; i < mGeofencesToRemove.size(); i++) {
                String keyPrefix = "com.ebay.redlaser.geofence_" + mGeofencesToRemove.get(i);
                ed.remove(keyPrefix + "_radius");
                ed.remove(keyPrefix + "_lat");
                ed.remove(keyPrefix + "_lon");
                ed.commit();
            }
        }
    }

    /**
     * Clears only the given bits: with mRequestType 34 (GET_REGIONS 2 plus START_LOC_UPDATES 32),
     * removing 2 leaves 32.
     */
    private void removeRequestType(int requestVal) {
        Log.d(TAG, "removing request type: " + requestVal);
        mRequestType &= ~requestVal;
    }

    private void addRegions() {
        // a pending removal of old geofences runs before the new ones are added
        if ((REQUEST_TYPE.REMOVE_REGIONS.value() & mRequestType) != 0) {
            removeRequestType(REQUEST_TYPE.REMOVE_REGIONS.value());
            removeGeofences();
        }
        // Kept in the field so removeIntent can reuse the same intent.
        mTransitionPendingIntent = getTransitionPendingIntent();
        mLocationClient.addGeofences(mCurrentGeofences, mTransitionPendingIntent, this);
        Log.d(TAG, "disconnecting location client");
        // The client is disconnected right after the add is queued, so any later request finds it
        // disconnected and goes through a new connect().
        mLocationClient.disconnect();
    }

    /**
     * Static, so any receiver instance can unregister the listener that another instance
     * registered.
     */
    private static LocationListener mRegisteredLocationListener;

    private void startLocationUpdates() {
        // Unregisters any earlier listener first, so at most one listener from this class is
        // registered at a time.
        stopLocationUpdates();
        mRegisteredLocationListener = mLocationListener;
        mLocationClient.requestLocationUpdates(mLocationRequest, mLocationListener);
    }

    private void stopLocationUpdates() {
        if (mRegisteredLocationListener != null) {
            mLocationClient.removeLocationUpdates(mRegisteredLocationListener);
            mRegisteredLocationListener = null;
        }
    }

    @Override
    public void onAddGeofencesResult(int i, String[] strings) {
    }

    /**
     * The same component, request code 0 and FLAG_UPDATE_CURRENT give a PendingIntent equal to any
     * made earlier, which lets removeIntent match geofences registered by a previous call.
     * Transitions are delivered to ReceiveTransitionsIntentService.
     */
    private PendingIntent getTransitionPendingIntent() {
        Intent intent = new Intent(mContext, ReceiveTransitionsIntentService.class);
        return PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Runs the pending actions in the fixed order the checks below appear, whatever order they
     * were requested in, except that addRegions runs a pending region removal first. Each flag is
     * cleared before its action runs, so an action that sets its
     * own flag again leaves it pending for the next connect.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "connected");
        mInProgress = false;
        Log.d(TAG, "mRequestType=" + mRequestType);
        if ((REQUEST_TYPE.CONNECT.value() & mRequestType) != 0) {
            removeRequestType(REQUEST_TYPE.CONNECT.value());
            Log.d(TAG, "connected");
        }

        if ((REQUEST_TYPE.GET_REGIONS.value() & mRequestType) != 0) {
            removeRequestType(REQUEST_TYPE.GET_REGIONS.value());
            Log.d(TAG, "getting new geofence regions");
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
            stopLocationUpdates();
        }
    }

    /**
     * Static, so it relies on mLocationClient having been created by an earlier onReceive or
     * add/remove request. It queues REMOVE_INTENT and calls connect() without checking the
     * connection state.
     */
    public static void requestRemoveGeofenceIntent() {
        // remove current geofences
        mRequestType |= REQUEST_TYPE.REMOVE_INTENT.value();
        mLocationClient.connect();
    }

    // sees if there is an existing pending intent and removes associated geofences
    private void removeIntent() {

        // The intent is looked up again, so geofences added by any instance are removed as well.
        if (mTransitionPendingIntent == null) {
            mTransitionPendingIntent = getTransitionPendingIntent();
        }
        // Removing by PendingIntent drops every geofence registered with it, the halo included,
        // and leaves the saved preference keys in place.
        if (mTransitionPendingIntent != null) {
            mLocationClient.removeGeofences(mTransitionPendingIntent, this);
        }
    }

    @Override
    public void onDisconnected() {
    }

    /**
     * Merchant "12" and location "7" give "12_7"; removeGeofences builds preference keys from this
     * ID.
     */
    private String createRequestId(String merchantId, String locationId) {
        return merchantId + "_" + locationId;
    }

    public void addGeofences() {

        if (mLocationClient == null) {
            mLocationClient = new LocationClient(mContext, this, this);
        }

        if (!mLocationClient.isConnected()) {
            // mInProgress is set here and in requestRemoveGeofences and is cleared in onConnected.
            // The flag is always queued, but only the first request that finds the client
            // disconnected calls connect().
            mRequestType |= REQUEST_TYPE.ADD_REGIONS.value();
            if (!mInProgress) {
                mInProgress = true;
                mLocationClient.connect();
            }
        } else {
            addRegions();
        }
    }

    @Override
    public void onRemoveGeofencesByRequestIdsResult(int i, String[] strings) {
    }

    @Override
    public void onRemoveGeofencesByPendingIntentResult(int i, PendingIntent pendingIntent) {
    }

    private void requestStopLocationUpdates() {
        // Unlike addGeofences, this path and requestStandardLocationUpdates do not check
        // mInProgress, so each may call connect() on its own.
        if (!mLocationClient.isConnected()) {
            mRequestType |= REQUEST_TYPE.STOP_LOC_UPDATES.value();
            mLocationClient.connect();
        } else {
            stopLocationUpdates();
        }
    }

    private void requestStandardLocationUpdates() {
        // set up location request if needed
        if (mLocationRequest == null) {
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            // Asks for an update about every 60 seconds at balanced-power accuracy.
            mLocationRequest.setInterval(60000L);
            // Sets the fastest interval to the value the request already reports, which leaves it
            // as it was.
            mLocationRequest.setFastestInterval(mLocationRequest.getFastestInterval());
        }

        if (!mLocationClient.isConnected()) {
            mRequestType |= REQUEST_TYPE.START_LOC_UPDATES.value();
            mLocationClient.connect();
        } else {
            startLocationUpdates();
        }
        Log.d(TAG, "requesting location updates after phone state change, mRequestType=" + mRequestType);
    }

    private class NearbyTask extends AbstractNetworkAsyncTask {
        public NearbyTask(Context context) {
            super(context);
        }

        @Override
        protected Object parseResponse(Object rawInput) throws ParseException, JSONException, IOException {
            // The raw response is cast to String and handed to GeofenceParser; only a
            // GeofenceRegion result leads to any change below.
            return GeofenceParser.parse((String) rawInput);
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            Log.d(TAG, "geofence response received");
            if(result == null) {
                Log.d(TAG, "result is null");
                return;
            }
            else if (result instanceof GeofenceRegion) {

                // remove old geofences
                if (mCurrentGeofences != null) {
                    ArrayList<String> requestIdList = new ArrayList<String>();
                    for (int i = 0; i < mCurrentGeofences.size(); i++) {
                        requestIdList.add(mCurrentGeofences.get(i).getRequestId());
                    }
                    requestRemoveGeofences(requestIdList);
                }

                // add new geofences
                Log.d(TAG, "adding new geofences");
                ArrayList<Geofence> geofenceList = new ArrayList<Geofence>();
                GeofenceRegion geofenceRegion = (GeofenceRegion) result;
                GeofenceRegion.GeofenceLocation[] geofenceLocations = geofenceRegion.getLocations();

                // A zero radius marks an invalid response; nothing is added and mCurrentGeofences
                // keeps the old list.
                if (geofenceRegion.getRadius() == 0) {
                    Log.d(TAG, "invalid region");
                } else {
                    SharedPreferences.Editor ed = mContext.getSharedPreferences("redlaser_prefs", Context.MODE_PRIVATE).edit();
                    // generate geofence list
                    String requestIds = "";

                    // halo region
                    Log.d(TAG, "adding geofence halo at " + geofenceRegion.getCenterLat() + ", " + geofenceRegion.getCenterLon());
                    // The halo is a circle around the region centre with request ID "halo";
                    // entering or leaving it fires a transition through the pending intent.
                    Geofence geofenceRegionObject = new Geofence.Builder().setRequestId("halo")
                            .setCircularRegion(geofenceRegion.getCenterLat(), geofenceRegion.getCenterLon(), geofenceRegion.getRadius())
                            .setExpirationDuration(GEOFENCE_EXPIRATION_TIME)
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build();
                    geofenceList.add(geofenceRegionObject);
                    ed.putString("com.ebay.redlaser.geofence_halo_radius", String.valueOf(geofenceRegion.getRadius()));
                    ed.putString("com.ebay.redlaser.geofence_halo_lat", String.valueOf(geofenceRegion.getCenterLat()));
                    ed.putString("com.ebay.redlaser.geofence_halo_lon", String.valueOf(geofenceRegion.getCenterLon()));
                    // requestIds becomes a semicolon-separated list that starts with "halo", for
                    // example "halo;12_7;12_9".
                    requestIds += geofenceRegionObject.getRequestId();

                    // geofence regions
                    for (int i = 0; i < geofenceLocations.length; i++) {
                        GeofenceRegion.GeofenceLocation loc = geofenceLocations[i];
                        Log.d(TAG, "adding geofence region at " + loc.getCenterLat() + ", " + loc.getCenterLon());
                        // Each store gets the ID merchantId_locationId and the same never-expire,
                        // enter-and-exit settings as the halo.
                        GeofenceObject geofenceObject = new GeofenceObject(createRequestId(loc.getMerchantId(), loc.getLocationId()), loc
                                .getCenterLat(), loc.getCenterLon(), loc.getRadius(), GEOFENCE_EXPIRATION_TIME, Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
                        Geofence geofence = geofenceObject.toGeofence();
                        geofenceList.add(geofence);
                        ed.putString("com.ebay.redlaser.geofence_" + geofence.getRequestId() + "_radius", String.valueOf(loc.getRadius()));
                        ed.putString("com.ebay.redlaser.geofence_" + geofence.getRequestId() + "_lat", String.valueOf(loc.getCenterLat()));
                        ed.putString("com.ebay.redlaser.geofence_" + geofence.getRequestId() + "_lon", String.valueOf(loc.getCenterLon()));

                        requestIds += ";" + geofence.getRequestId();
                    }

                    // write new geofence ids to prefs
                    ed.putString("com.ebay.redlaser.pref_geofence_reqids", requestIds);
                    // One commit writes the halo keys, the per-store keys and the ID list
                    // together.
                    ed.commit();

                    // update current geofence list
                    mCurrentGeofences = geofenceList;
                    addGeofences();
                }
            }
        }
    }

}
