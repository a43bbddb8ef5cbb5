/*
 * Collects app tracking events into a local database table and periodically uploads them as one
 * JSON batch. Callers hand events to the static trackEvent, which either buffers them or forwards
 * them to a worker thread that writes each one as a row. While a client is bound, a repeating
 * timer, connectivity broadcasts and a retry backoff all take the same path: request the last
 * location, then postData builds the batch from the table and posts it through the task executor.
 * A 200 response clears the table, while any other status or no network starts the backoff.
 */
package com.ebay.redlaser.tracking;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.ParseException;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.location.ILocationConnectionListener;
import com.ebay.redlaser.location.LocationUtils;
import com.ebay.redlaser.network.SerializedNVP;
import com.ebay.redlaser.tasks.AbstractNetworkAsyncTask;
import com.ebay.redlaser.tasks.AsyncTaskObject;
import com.ebay.redlaser.tasks.NetworkTaskParameters;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.NetworkUtils;
import com.ebay.redlaser.utils.Util;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingService extends Service implements
		IAPITaskExecutor, ILocationConnectionListener {
	private static final String TAG = "TrackingService";	
	
	/**
	 * Tag for location requests made here; onLastLocationReceived posts only for this tag and
	 * ignores others.
	 */
	private static final String TAG_POST_DATA = "post_data";
	
	/**
	 * Static so the static trackEvent can reach the worker without a service instance; reads and
	 * writes happen under the TrackingService.class lock.
	 */
	private static InsertTrackingDataThread mInsertThread = null;
	private static Handler mBackOffHandler = new Handler();
	/**
	 * Holds events that arrive while no worker handler exists; they are flushed ahead of the next
	 * event once the handler is ready.
	 */
	private static ArrayList<TrackingUtils.TrackingEvent> mEventQueue = 
								new ArrayList<TrackingUtils.TrackingEvent>();
	
	private APITaskExecutor mTaskExecutor;
	
	private final IBinder mBinder = new Binder();
	private Handler mDumpHandler = new Handler();
	private NetworkBackoff backOff = new NetworkBackoff();
	
	/**
	 * Set true after a non-200 response and false after a 200, so a connectivity change triggers
	 * an immediate post only when the last post failed.
	 */
	private boolean mDoDump = false;
	private long trackingInterval = 0; 
	
	/**
	 * Each run asks for the last location, which leads to postData, then reschedules itself; the
	 * interval is read from prefs each time, so a changed setting applies from the next cycle
	 * (default 600000 ms, i.e. 10 minutes).
	 */
	private Runnable mDumpTimer = new Runnable() {

		@Override
		public void run() {
			Log.d(TAG, "run dump timer");
			LocationUtils.requestLastLocation(TrackingService.this, TrackingService.this, TAG_POST_DATA);
			SharedPreferences sp = TrackingService.this.getSharedPreferences("redlaser_prefs", MODE_PRIVATE);
			trackingInterval = sp.getLong("pref_tracking_interval", 600000L);
			mDumpHandler.postDelayed(mDumpTimer, trackingInterval);
		}
		
	};
	
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// Only reacts when the network is up and there is failed data waiting, so ordinary
				// connectivity changes cause no upload.
				if (NetworkUtils.isNetworkAvailable(TrackingService.this) &&
						mDoDump) {
					Log.d(TAG, "connectivity broadcast receiver received");
					LocationUtils.requestLastLocation(TrackingService.this, TrackingService.this, TAG_POST_DATA);
					SharedPreferences sp = TrackingService.this.getSharedPreferences("redlaser_prefs", MODE_PRIVATE);
					trackingInterval = sp.getLong("pref_tracking_interval", 600000L);
					// Removing before posting keeps a single pending timer instead of stacking a
					// second one.
					mDumpHandler.removeCallbacks(mDumpTimer);
					mDumpHandler.postDelayed(mDumpTimer, trackingInterval);
				}
			}
		}
		
	};
	
	private class PostDataTask extends AbstractNetworkAsyncTask {

		public PostDataTask(Context appContext) {
			super(appContext);
			// Paired with stopPostingTrackingData in onPostExecute, which runs on every completion
			// path, including a null response.
			DatabaseHelper.getInstance(TrackingService.this).startPostingTrackingData();
		}

		@Override
		protected Object doInBackground(NetworkTaskParameters... taskParams) {
			
			Iterator<SerializedNVP> itr = taskParams[0].httpPostParams.iterator();
			while (itr.hasNext()) {
				Log.d(TAG, "posting tracking data: " + ((SerializedNVP)itr.next()).toString());
			}
			
			Object response = null;
			// Offline, no request is made: the regular timer is cancelled and the backoff takes
			// over retries, and the null result makes onPostExecute skip status handling.
			if (!NetworkUtils.isNetworkAvailable(TrackingService.this)) {
				Log.d(TAG, "network unavailable. Not Posting. Starting backoff algo");
				mDumpHandler.removeCallbacks(mDumpTimer);
				if (!backOff.isBackOffRunning) {
					backOff.startBackoff();
				}
			} else {
				response = super.doInBackground(taskParams);
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			Log.d(TAG, "post response: " + (HttpResponse)result);
			HttpResponse response = (HttpResponse) result;
			if (response != null) {
				int statusCode = response.getStatusLine().getStatusCode();
				try {
					Log.d(TAG, "post response = " + statusCode);
					// Only exactly 200 counts as success; any other status, including other 2xx
					// codes, goes to the failure branch.
					if (statusCode == 200) {
						Log.d(TAG, "200 post successful. Clearing tracking table");
						DatabaseHelper.getInstance(TrackingService.this).clearTrackingTable();
						mDoDump = false;
						// The timer was cancelled when the backoff began, so a success during
						// backoff restores the regular schedule.
						if (backOff.getIsBackOffRunning()) {
							Log.d(TAG, "stopping backoff");
							backOff.stopBackoff();
							mDumpHandler.removeCallbacks(mDumpTimer);
							mDumpHandler.postDelayed(mDumpTimer, trackingInterval);
						}
					} else {
						Log.d(TAG, "post failed, reponse = " + statusCode);
						mDoDump = true;
						if (!backOff.isBackOffRunning) {
							backOff.startBackoff();
						}
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			} else {
				Log.d(TAG, "response is null");
			}
			DatabaseHelper.getInstance(TrackingService.this).stopPostingTrackingData();
			super.onPostExecute(result);
		}

		@Override
		protected Object parseResponse(Object response) throws ParseException,
				JSONException {
			// Returns the raw response unchanged so onPostExecute can read the HTTP status itself.
			return response;
		}
		
	}
	
	/** Method for clients */
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind");
		
		SharedPreferences sp = this.getSharedPreferences("redlaser_prefs", MODE_PRIVATE);
		// Falls back to 300000 ms (5 minutes) here when the preference is unset.
		trackingInterval = sp.getLong("pref_tracking_interval", 300000L);
		mDumpHandler.postDelayed(mDumpTimer, trackingInterval);
		
		// Starts the insert worker only if none exists; the reference is static, so it is shared
		// across service instances.
		if (mInsertThread == null) {
			mInsertThread = new InsertTrackingDataThread();
			mInsertThread.start();
		}
		return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "onUnbind");
		
		// Makes one last upload attempt for rows written so far before the timers are cancelled.
		LocationUtils.requestLastLocation(this, this, TAG_POST_DATA);
		
		mDumpHandler.removeCallbacks(mDumpTimer);
		if (backOff.getIsBackOffRunning()) {
			backOff.stopBackoff();
		}
		
		// Uses the same class lock as trackEvent, so no event is sent to a thread while its
		// reference is being cleared.
		synchronized (TrackingService.class) {
			if (mInsertThread != null) {
				Message msg = new Message();
				msg.what = InsertTrackingDataThread.MSG_STOP;
				mInsertThread.mHandler.sendMessage(msg);
				mInsertThread = null;
			}
		}
		
		mTaskExecutor.destroyTaskExecutor();
		// Returning true makes the system call onRebind instead of onBind for later binds.
		// onRebind reposts mDumpTimer.
		return true;
	}
	
	@Override
	public void onRebind(Intent intent) {
		Log.d(TAG, "onRebind");
		super.onRebind(intent);
		// Reuses the interval last read from prefs rather than reading it again.
		mDumpHandler.postDelayed(mDumpTimer, trackingInterval);
		if (mTaskExecutor == null) {
			mTaskExecutor = new APITaskExecutor(this, this);
		}
		if (mInsertThread == null) {
			mInsertThread = new InsertTrackingDataThread();
			mInsertThread.start();
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the service.
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		SharedPreferences sp = this.getSharedPreferences("redlaser_prefs", MODE_PRIVATE);
		trackingInterval = sp.getLong("pref_tracking_interval", 600000L);
		mTaskExecutor = new APITaskExecutor(this, this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(connectivityReceiver);
	}
	
	/**
	 * Synchronized on the instance so triggers from the timer, backoff and connectivity receiver
	 * build batches one at a time.
	 */
	private synchronized void postData(Location location) {
		Log.d(TAG, "post data");
		JSONObject jsonData = new TrackingUtils(this).generateJSONObject();
		// A null object means the table had no rows; nothing is sent and the timer and backoff
		// state stay as they are.
		if (jsonData == null) {
			Log.d(TAG, "no new events to post");
		} else {
			try {
				List<SerializedNVP> nameValuePairList = Util.getCommonParamsKVP(this, location);
				nameValuePairList.add(new SerializedNVP("data", jsonData.toString()));
				
				NetworkTaskParameters params = new NetworkTaskParameters();
				params.url = new URL(Util.getAPICommonParams("data.redlaser.com/b/", this));
				params.isRLService = true;
				params.doHttpPost = true;
				params.httpPostParams = nameValuePairList;
				
				PostDataTask task = new PostDataTask(this);
				AsyncTaskObject obj = new AsyncTaskObject(params, task);
				
				// The call is queued and then run; the response is handled by
				// PostDataTask.onPostExecute, not by onResponseReceived.
				mTaskExecutor.addAPICall(obj);
				mTaskExecutor.executeAPICalls();
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
	}

	@Override
	public void onResponseReceived(Object obj) {
		
	}

	@Override
	public void onLocationFailed() {
		// A failed location lookup still uploads, passing a null location to the common
		// parameters.
		postData(null);
	}

	@Override
	public void onLastLocationReceived(String tag, Location location) {
		if (tag.equals(TAG_POST_DATA)) {
			postData(location);
		}
	}

	@Override
	public boolean isActive() {
		return true;
	}
	
	/**
	 * Stamps each event with "ts" in milliseconds. Once the worker's handler exists, earlier queued
	 * events are sent first, so inserts keep the order of the calls.
	 */
	public static synchronized void trackEvent(TrackingUtils.TrackingEvent event) {
		//add the timestamp
		event.addEventData("ts", String.valueOf(System.currentTimeMillis()));
		// The null handler check covers the window after start() but before the worker's run() has
		// created its handler.
		if (mInsertThread == null || mInsertThread.mHandler == null) {
			Log.d(TAG, "queueing tracking event: " + event.eventType);
			mEventQueue.add(event);
		} else {
			if (mEventQueue.size() > 0 ) {
				Log.d(TAG, "clearing event queue");
				for (int i = 0; i < mEventQueue.size(); i++) {
					TrackingUtils.TrackingEvent te = (TrackingUtils.TrackingEvent)mEventQueue.get(i);
					Message msg = new Message();
					msg.what = InsertTrackingDataThread.MSG_TRACKING_EVENT;
					msg.obj = te;
					mInsertThread.mHandler.sendMessage(msg);
				}
				mEventQueue.clear();
				Log.d(TAG, "event queue size: " + mEventQueue.size());
			}
			Message msg = new Message();
			msg.what = InsertTrackingDataThread.MSG_TRACKING_EVENT;
			msg.obj = event;
			mInsertThread.mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Stores the timestamp in its own "ts" column and joins every other parameter into "meta" as
	 * alternating name and value lines; for params a=1, ts=5, b=2 the row gets ts "5" and meta
	 * "a\n1\nb\n2".
	 */
	private void insertTrackingData(TrackingUtils.TrackingEvent trackingData) {
		String metaString = null;
		ContentValues cv = new ContentValues();
		cv.put("e", trackingData.eventType);
		ArrayList<TrackingUtils.EventData> eventData = trackingData.eventData;
		if (eventData.size() > 0) {
			for (int i = 0; i < eventData.size(); i++) {
				TrackingUtils.EventData e = (TrackingUtils.EventData) eventData.get(i);
				// The first non-ts parameter starts the string so the joined form has no leading
				// newline.
				if ((metaString == null) && (!e.paramName.equals("ts"))) {
					metaString = e.paramName + "\n" + e.paramData;
				} else if (e.paramName.equals("ts")){
					cv.put("ts", e.paramData);
				} else {
					metaString = metaString + "\n" + e.paramName + "\n" + e.paramData;
				}
			}
		}
		// Meta stays null when the event carries only "ts" or no parameters.
		cv.put("meta", metaString);
		DatabaseHelper.getInstance(this).insertTrackingData(cv);
	}
	
	private class InsertTrackingDataThread extends Thread {
		public static final int MSG_TRACKING_EVENT = 0;
		public static final int MSG_STOP = 1;
		
		/**
		 * Volatile because it is assigned on the worker thread but read by trackEvent on the
		 * caller's thread.
		 */
		public volatile Handler mHandler;
		
		@Override
		public void run() {
			// The looper must be prepared before the handler is created so the handler is bound to
			// this thread's queue.
			Looper.prepare();
			mHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case MSG_TRACKING_EVENT:
						TrackingUtils.TrackingEvent event = (TrackingUtils.TrackingEvent) msg.obj;
						Log.d(TAG, "tracking event: " + event.eventType);
						insertTrackingData(event);
						break;
						
					case MSG_STOP:
						Log.d(TAG, "stopping tracking db write thread");
						// quit() drops any messages still queued behind this one. onUnbind has
						// already cleared mInsertThread, so trackEvent queues events again until
						// a new thread starts.
						Looper.myLooper().quit();
						synchronized (TrackingService.class) {
							// Clears the static reference only if it still points at this thread,
							// so a newer worker started by onRebind is kept.
							if (mInsertThread == InsertTrackingDataThread.this) {
								mInsertThread = null;
							}
						}
						break;
					}
				}
				
			};
			Looper.loop();
		}
	};
	
	/**
	 * Retries posting with growing delays while posts fail; delays run 1, 3, 7, 15, 31 and 63
	 * minutes, then stay at 60 minutes until stopBackoff resets them.
	 */
	private class NetworkBackoff {
		private static final int maxBackOffTimeMs = 60*60*1000;
		private int currentBackOffTimeMs = 60*1000;
		private int currentBackOffTimeMin = 1;
		private boolean isBackOffRunning = false; 
		
		Runnable mNetworkBackOffRunnable = new Runnable() {

			@Override
			public void run() {
				Log.d(TAG, "backoff post data");
				LocationUtils.requestLastLocation(TrackingService.this, TrackingService.this, TAG_POST_DATA);
				if (currentBackOffTimeMs < maxBackOffTimeMs) {
					//increase backoff time
					currentBackOffTimeMin = (currentBackOffTimeMin + 1)*2 - 1;
					currentBackOffTimeMs = (currentBackOffTimeMin)*60*1000;
					Log.d(TAG, "next backoff try in " + currentBackOffTimeMs + " ms");
					mBackOffHandler.postDelayed(this, currentBackOffTimeMs);
				} else {
					mBackOffHandler.postDelayed(this, maxBackOffTimeMs);
				}
			}
			
		};
		
		/**
		 * Callers check isBackOffRunning first, so the runnable is not posted twice.
		 */
		void startBackoff() {
			Log.d(TAG, "starting backoff, post in " + currentBackOffTimeMs + " ms");
			mBackOffHandler.postDelayed(mNetworkBackOffRunnable, currentBackOffTimeMs);
			isBackOffRunning = true;
		}
		
		/**
		 * Resets the delay to one minute so the next failure starts the sequence again from the
		 * shortest wait.
		 */
		void stopBackoff() {
			Log.d(TAG, "stopping backoff");
			currentBackOffTimeMs = 60*1000;
			currentBackOffTimeMin = 1;
			mBackOffHandler.removeCallbacks(mNetworkBackOffRunnable);
			isBackOffRunning = false;
		}	
		
		boolean getIsBackOffRunning() {
			return isBackOffRunning;
		}
	}
}
