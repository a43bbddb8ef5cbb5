/*
 * Runs one network call for a host activity that implements APIStatusListener, first deciding
 * whether the call can use the cached location fix or must wait for a fresh one. On create it asks
 * LocationUtils for the last location under a tag. onLastLocationReceived routes the reply by that
 * tag, either into executeAPICall or, after a timed-out wait, into locationUpdateFailed. When a
 * fresh fix is needed, a local broadcast receiver races a three-second timeout, and whichever
 * fires first shuts the other off. The single APICallTask parses and delivers the response through
 * the listener and then removes the fragment; onPause cancels the task and ends any wait.
 */
package com.ebay.redlaser.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragment;
import com.ebay.redlaser.location.ILocationConnectionListener;
import com.ebay.redlaser.location.LocationUtils;
import com.ebay.redlaser.location.base.ILastLocationFinder;
import com.ebay.redlaser.tasks.AbstractNetworkAsyncTask;
import com.ebay.redlaser.tasks.NetworkTaskParameters;

import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;

public class APICallerFragment extends SherlockFragment
		implements ILocationConnectionListener {
	
	/**
	 * Log tags below combine this prefix with the fragment's own tag.
	 */
	private static final String TAG = "APICallerFragment"; 
	
	/**
	 * Passed to requestLastLocation and matched in onLastLocationReceived to tell the first lookup
	 * from the fallback lookup after a timeout, so the two values must stay different.
	 */
	private static final String TAG_EXECUTE_API_CALL = "execute_api_call";
	private static final String TAG_EXECUTE_LOCATION_FAILED_RUNNABLE = "execute_location_failed_runnable";
	
	/**
	 * Filled in onAttach from the listener; may be null, in which case the task is executed with
	 * no arguments.
	 */
	NetworkTaskParameters mParams;
	Activity mActivity;
	ILastLocationFinder mLastLocationFinder;

	APIStatusListener mListener;
	/**
	 * Android's AsyncTask can be executed only once, so only one of the execution paths below may
	 * reach this instance.
	 */
	APICallTask mTask;
	
	/**
	 * Posts the three-second location timeout on the looper of the thread that constructs the
	 * fragment.
	 */
	private Handler mLocationTimeoutHandler = new Handler();
	/**
	 * True from onCreate until onPause; exposed through isRunning.
	 */
	private boolean mIsRunning = false;
	
	/**
	 * Implemented by the host activity; onAttach casts the activity to it, and the task and the
	 * location paths call back into it.
	 */
	public interface APIStatusListener {
		/** Parses the raw response -- only called while the listener is active */
		public Object onParseResponse(Object response, APICallerFragment fragment) throws ParseException, JSONException, IOException;
		/** Delivers the parsed response -- only called while the listener is active */
		public void onResponseReceived(Object o, APICallerFragment fragment);	
		/** Indicates whether the listener is active */
		public boolean isActive();
		/** Provides the parameters for the api call **/
		public NetworkTaskParameters onPrepareAPIParameters(APICallerFragment fragment);
		/** Location not found **/
		public void onLocationFailed(APICallerFragment fragment);
	}
	
	public boolean isRunning() {
		return mIsRunning;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
			try {
				mListener = (APIStatusListener) activity;
				mParams = mListener.onPrepareAPIParameters(this);
				
				mActivity = activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString()
						+ " must implement APIStatusListener");
			}
		
		// keep this fragment across activity re-creation
		setRetainInstance(true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mIsRunning = true;
		
		// The task is bound to the activity captured in onAttach.
		mTask = new APICallerFragment.APICallTask(mActivity);
		 
		if (mListener != null) {
			
			// The answer arrives in onLastLocationReceived under TAG_EXECUTE_API_CALL.
			LocationUtils.requestLastLocation(getActivity(), this, TAG_EXECUTE_API_CALL);

		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mIsRunning = false;
		
		if (mTask != null) {
			mTask.cancel(true);
			mLocationTimeoutHandler.removeCallbacks(mLocationFailedRunnable);
			LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mLocationUpdateReceiver);
		}
		
		if (mLastLocationFinder != null) {
			mLastLocationFinder.cancel();
		}
		LocationUtils.stopListeningForConnection(getActivity(), this);
	}
	
	/**
	 * Runs when no fresh fix arrived within three seconds: it drops the receiver so a late
	 * broadcast cannot also run the task, then asks again for the last location under the fallback
	 * tag, which leads to locationUpdateFailed.
	 */
	private Runnable mLocationFailedRunnable = new Runnable() {
		public void run() {
			
			// no location update arrived before the timeout -- fall back to the last known location
			Log.d(TAG+getTag(), "location not received on time!!");
			
			mLocationTimeoutHandler.removeCallbacks(mLocationFailedRunnable);
			Log.d(TAG+"-"+getTag(), "unregister location update receiver -- executing task without using location");
			LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mLocationUpdateReceiver);
			LocationUtils.requestLastLocation(getActivity(), APICallerFragment.this, TAG_EXECUTE_LOCATION_FAILED_RUNNABLE);
		}
	};
	
	/**
	 * Removing the timeout first keeps the fallback path from executing the same task a second
	 * time.
	 */
	private BroadcastReceiver mLocationUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			/**  location updated -- execute the task once with the received location */

			if (intent.getAction().equals("intent_location_update")) {
				mLocationTimeoutHandler.removeCallbacks(mLocationFailedRunnable);
				Log.d(TAG+"-"+getTag(), "location update received -- making api calls!");

				Location location = (Location)intent.getExtras().getParcelable("location");

				// POST calls keep their parameters as they are; all others get the received
				// location added by Util.setAPILocationParam.
				if (mParams.doHttpPost) {
					mTask.execute(mParams);	
				} else  {
					NetworkTaskParameters locParams = Util.setAPILocationParam(location, mActivity, mParams); 
					mTask.execute(locParams);
				}
				// only one update is needed -- unregister
				LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLocationUpdateReceiver);
				
			} 
		}
	};
	
	/**
	 * Example of the freshness test: a fix taken 150000 ms ago fails the 120000 ms age limit and
	 * counts as stale even at 20 m accuracy, while a fix 60000 ms old with accuracy exactly 500
	 * passes, because both tests are strictly greater-than.
	 */
	private void executeAPICall(Location location) {

		if (location != null) {
			Log.d(TAG+"-"+getTag(), "best cached location returned: lat=" + location.getLatitude() + " long="
					+ location.getLongitude() +  " accuracy=" + location.getAccuracy() + " time=" + location.getTime());
		} 
		
		// Location expires after a 2 minutes in cache OR location's accuracy is worse than within 500 meters
		if (location == null || 
				(System.currentTimeMillis() - location.getTime() > 120000) 
					|| (location.getAccuracy() > 500)) {
			Log.d(TAG+"-"+getTag(), "location data is stale -- waiting for update!");

			// With null parameters the task runs with no arguments whether or not a fix exists.
			if (mParams == null) {
				Log.d(TAG+"-"+getTag(), "executing task");
				mTask.execute();	
			} else if (location != null)  {
				
				// do not need location for this api call
				if (!mParams.needsLocation) {
					// A stale but non-null fix for a call that doesn't need location: run now with
					// the original parameters.
					Log.d(TAG+"-"+getTag(), "no location needed -- executing task");
					mTask.execute(mParams);	
				} else if (mParams.needsLocation) {
					
					// wait for a fresh location update -- the receiver unregisters itself once it has received 
					// a location fix
					LocalBroadcastManager.getInstance(mActivity).registerReceiver(mLocationUpdateReceiver, new IntentFilter("intent_location_update"));

					Log.d(TAG+"-"+getTag(), "location timeout set for 3 seconds -- trying to get fresh location update");
					// The runnable is removed again by the receiver when a fix arrives, or by
					// onPause.
					mLocationTimeoutHandler.postDelayed(mLocationFailedRunnable, 3000L);
	
					
				} 
			} else {
				// location services not enabled -- execute task
				Log.d(TAG+"-"+getTag(), "location services not enabled -- executing task");
				// Here the parameters go out unchanged, even when needsLocation is set.
				mTask.execute(mParams);	
			}
		} else {

			Log.d(TAG+"-"+getTag(), "location data is available -- making API calls");
			
			// Here the fix is fresh and non-null. POST calls never carry it, calls without
			// parameters run with no arguments, and other calls get it added.
			if (mParams == null) {
				Log.d(TAG+"-"+getTag(), "executing task");
				mTask.execute();
			} else if (mParams.doHttpPost) {
				Log.d(TAG+"-"+getTag(), "http post -- executing task without location");
				mTask.execute(mParams);	
				
			} else if (location != null) {
				Log.d(TAG+"-"+getTag(), "executing task with location");

				NetworkTaskParameters locParams = Util.setAPILocationParam(location, mActivity, mParams); 
				mTask.execute(locParams);
			}
		}
	}
	
	/**
	 * Fallback after the timeout. A null fix leaves the task unexecuted and reports through
	 * onLocationFailed; a non-null fix is used as is, without the age and accuracy checks.
	 */
	private void locationUpdateFailed(Location location) {
		if (location != null) {
			Log.d(TAG+"-"+getTag(), "best cached location returned: lat=" + location.getLatitude() + " long=" + location.getLongitude() + " accuracy=" + location.getAccuracy() + " time=" + location.getTime());
		}
		
		if (location == null) {
			Log.d(TAG+"-"+getTag(), "no cached location available -- onLocationFailed called");
			
			mListener.onLocationFailed(this);
			
		} else {
			Log.d(TAG+"-"+getTag(), "using coarse cached location");
			
			// mParams is non-null here, since the timeout that leads to this method is only posted
			// when parameters exist.
			if (mParams.doHttpPost) {
				Log.d(TAG+"-"+getTag(), "http post -- don't use location! executing task");
				mTask.execute(mParams);
				
			} else {
				Log.d(TAG+"-"+getTag(), "using coarse ccached location -- executing task");
				
				NetworkTaskParameters locParams = Util.setAPILocationParam(location, mActivity, mParams); 
				mTask.execute(locParams);
			}
		}
	}
	
	/**
	 * Both hooks check isActive, so an inactive listener gets no callbacks and parsing yields
	 * null.
	 */
	private class APICallTask extends AbstractNetworkAsyncTask  {

		APICallTask(Activity a) {
			super(a);
		}
		
		@Override
		protected Object parseResponse(Object response) throws ParseException, JSONException, IOException {
			if (mListener.isActive()) {
				return mListener.onParseResponse(response, APICallerFragment.this);
			} else {
				return null;
			}			
		}
		
		@Override
		protected void onPostExecute(Object o) {
			// The fragment removes itself after every completed call, whether or not the listener
			// was active.
			super.onPostExecute(o);

			// don't attempt to call the listener if it is no longer active
			if (mListener.isActive()) {
				mListener.onResponseReceived(o, APICallerFragment.this);
			}
			
			// remove the fragment
			getFragmentManager().beginTransaction().remove(APICallerFragment.this).commit();
		}
	}

	@Override
	public void onLastLocationReceived(String tag, Location location) {

		if (tag.equals(TAG_EXECUTE_API_CALL)) {
			executeAPICall(location);
		} else if (tag.equals(TAG_EXECUTE_LOCATION_FAILED_RUNNABLE)) {
			locationUpdateFailed(location);
		}
	}
	
	
}
