/*
 * Batches queued network tasks and runs them once the location situation is known, with one
 * location wait shared by every task that needs it. executeAPICalls asks LocationUtils for the
 * last fix, and the reply comes back through onLastLocationReceived. With a fresh cached fix it
 * runs each queued task at once; with a stale one it runs the location-free tasks and parks the
 * others in mLocationTasks. Parked tasks run when a location broadcast arrives or, after three
 * seconds, with whatever cached fix the fallback lookup returns. Task listeners keep mActiveTasks
 * current so cancelActiveAPICalls and destroyTaskExecutor can stop work in flight, and results
 * reach the IAPITaskExecutor while it reports itself active.
 */
package com.ebay.redlaser.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ebay.redlaser.location.ILocationConnectionListener;
import com.ebay.redlaser.location.LocationUtils;
import com.ebay.redlaser.tasks.AbstractNetworkAsyncTask;
import com.ebay.redlaser.tasks.AsyncTaskObject;
import com.ebay.redlaser.tasks.NetworkTaskParameters;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;

import java.util.ArrayList;
import java.util.Iterator;

public class APITaskExecutor implements ILocationConnectionListener { 

	private static final String TAG = "APITaskExecutor";
	
	/**
	 * Reply tags for requestLastLocation; onLastLocationReceived tells the two lookups apart by
	 * them, so they must differ.
	 */
	private static final String TAG_EXECUTE_API_CALLS = "execute_api_calls";
	private static final String TAG_EXECUTE_LOCATION_FAILED_RUNNABLE = "execute_location_failed_runnable";

	/**
	 * Tasks between their execute callback and their finish or cancel callback, as tracked by
	 * setTaskListeners.
	 */
	ArrayList<AbstractNetworkAsyncTask> mActiveTasks = new ArrayList<AbstractNetworkAsyncTask>();
	/**
	 * Calls added since the last pass; emptied at the end of each pass of executeAPICalls.
	 */
	ArrayList<AsyncTaskObject> mTaskQueue = new ArrayList<AsyncTaskObject>();
	/**
	 * Calls waiting for the shared location fix; cleared after they run with a fix, or by
	 * cancelActiveAPICalls.
	 */
	ArrayList<AsyncTaskObject> mLocationTasks = new ArrayList<AsyncTaskObject>();

	Context mContext;
	IAPITaskExecutor mAPITaskInterface;
	
	/**
	 * This is set when the receiver and timeout are installed, and cleared when the wait ends or
	 * destroyTaskExecutor runs.
	 */
	private boolean mLocationUpdateRegistered = false;
	private Handler mLocationTimeoutHandler = new Handler();
	
	/**
	 * Removing the receiver before the fallback lookup keeps a late broadcast from running the
	 * parked tasks as well.
	 */
	private Runnable mLocationFailedRunnable = new Runnable() {
		public void run() {
			
			/** if location fails to be received within appropriate timeframe -- get best available cached location **/
			
			Log.d(TAG, "location not received on time!! Using cache...");
			mLocationTimeoutHandler.removeCallbacks(mLocationFailedRunnable);
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mLocationUpdateReceiver);
			mLocationUpdateRegistered = false;
			LocationUtils.requestLastLocation(mContext,  APITaskExecutor.this, TAG_EXECUTE_LOCATION_FAILED_RUNNABLE);
		}
	};
	
	/**
	 * It unregisters itself before doing any work, so only one broadcast releases the parked
	 * tasks, and removing the timeout keeps the fallback from running them again.
	 */
	private BroadcastReceiver mLocationUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			/**  Perform location-based api calls when location update is received **/

			if (intent.getAction().equals("intent_location_update")) {
				LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mLocationUpdateReceiver);
				mLocationUpdateRegistered = false;
				Log.d(TAG, "location update received -- making api calls!");
				mLocationTimeoutHandler.removeCallbacks(mLocationFailedRunnable);
				
				Location location = (Location)intent.getExtras().getParcelable("location");	
				executeLocationTasks(location);
			} 
		}
	};
	
	/**
	 * The context serves both LocalBroadcastManager and the location lookups.
	 */
	public APITaskExecutor(Context context, IAPITaskExecutor taskExecutor) {
		
		mContext = context;
		
		/// receives the responses and location failures of the executed api calls
		mAPITaskInterface = taskExecutor;
	}
	
	/** add an api call to the queue **/
	public void addAPICall(AsyncTaskObject task) {
		mTaskQueue.add(task);
	}
	
	/**
	 * Only empties the queue; tasks that were already executed or parked are not affected.
	 */
	public void clearAPICalls() {
		mTaskQueue.clear();
	}
	
	/** execute the queued api calls -- will determine whether it has to wait on location to execute */
	public synchronized void executeAPICalls() {
		// The lookup answers asynchronously, so calls added before the reply still join this pass,
		// because the queue is read only when the reply arrives.
		LocationUtils.requestLastLocation(mContext, this, TAG_EXECUTE_API_CALLS);
	}
	
	/**
	 * Freshness example: a fix 150000 ms old is past the 120000 ms limit and counts as stale, and
	 * so does a 30000 ms old fix with accuracy 600, since 600 > 500.
	 */
	private synchronized void executeAPICalls(Location location) {
		
		if (location != null) {
			Log.d(TAG, "best cached location returned: lat=" + location.getLatitude() + " long="
					+ location.getLongitude() +  " accuracy=" + location.getAccuracy() + " time=" + location.getTime());
		}
		
		// Location expires after a 2 minutes in cache OR location's accuracy is worse than within 500 meters
		if (location == null || 
				(System.currentTimeMillis() - location.getTime() > 120000) || (location.getAccuracy() > 500)) {
			
			Log.d(TAG, "location data is stale -- waiting for update!");
			
			for (Iterator<AsyncTaskObject> itr = mTaskQueue.iterator(); itr.hasNext();) {
				
				AsyncTaskObject obj = itr.next();
				AbstractNetworkAsyncTask task = obj.getTask();
				NetworkTaskParameters params = obj.getParams();

				// Tasks with null parameters run with no arguments and get no listeners, so they
				// are not tracked in mActiveTasks and their results do not reach
				// mAPITaskInterface.
				if (params == null) {
					if (!task.isExecuted()) {
						task.execute();
					}
				} else if (!params.needsLocation) {		// do not need location for this api call
	
					setTaskListeners(task);
					if (!task.isExecuted()) {
						task.execute(params);	
					}
					
				} else if (params.needsLocation)  {
					// every task that needs location waits for the same fix
					mLocationTasks.add(obj);
					// Only the first location task installs the receiver and the timeout; later
					// ones, including those from a pass that starts while a wait is still open,
					// just join mLocationTasks.
					if (mLocationUpdateRegistered) {
						continue;
					}
					// if you need location use this broadcast listener -- will unregister itself once it has received 
					// a location fix
					LocalBroadcastManager.getInstance(mContext).registerReceiver(mLocationUpdateReceiver, 
							new IntentFilter("intent_location_update"));
					mLocationUpdateRegistered = true;

					Log.d(TAG, "location timeout set for 3 seconds -- trying to get fresh location update");
					mLocationTimeoutHandler.postDelayed(mLocationFailedRunnable, 3000L);
				} 
			}
			
			// Every queued item has been either run or parked by now.
			clearAPICalls();
			
		} else {
			
			Log.d(TAG, "location data is available -- making API calls");

			// make api calls using previous cached location
			for (Iterator<AsyncTaskObject> itr = mTaskQueue.iterator(); itr.hasNext();) {
				
				AsyncTaskObject obj = itr.next();
				AbstractNetworkAsyncTask task = obj.getTask();
				NetworkTaskParameters params = obj.getParams();
				
				// Location is added only to non-POST calls that set usesLocation; this branch
				// checks usesLocation, while the stale branch checks needsLocation.
				if (params != null && !params.doHttpPost && location != null && params.usesLocation) {
					NetworkTaskParameters locParams = Util.setAPILocationParam(location, mContext, params); 
					setTaskListeners(task);
					if (!task.isExecuted()) {
						task.execute(locParams);
					}
				} else {
					setTaskListeners(task);
					if (!task.isExecuted()) {
						task.execute(params);
					}
				}
				
				itr.remove();
			}	
			clearAPICalls();
		}
	}
	
	/**
	 * Cancels tracked tasks, drops parked ones and removes the receiver and the timeout, so no
	 * open wait can start tasks later.
	 */
	public void destroyTaskExecutor() {
		
		cancelActiveAPICalls();
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mLocationUpdateReceiver);
		mLocationTimeoutHandler.removeCallbacks(mLocationFailedRunnable);
		mLocationUpdateRegistered = false;
		LocationUtils.stopListeningForConnection(mContext, APITaskExecutor.this);
	}

	/** Call on pause -- will cancel api calls that are still running*/
	public void cancelActiveAPICalls() {
		// Only tasks that reported onExecute are cancelled; parked tasks are dropped from the list
		// without being cancelled.
		for (int i = 0; i < mActiveTasks.size(); i++) {
			mActiveTasks.get(i).cancel(true);
		}
		mActiveTasks.clear();
		mLocationTasks.clear();
	}
	
	/** Cancels the tasks of the given api calls */
	public void cancelAPICalls(ArrayList<AsyncTaskObject> tasks) {
		for (int i = 0; i < tasks.size(); i++) {
			tasks.get(i).getTask().cancel(true);
		}
	}
	
	/**
	 * Replaces the task's listeners. The task leaves mActiveTasks on finish or cancel either way,
	 * but a result is delivered only while mAPITaskInterface reports itself active.
	 */
	private void setTaskListeners(AbstractNetworkAsyncTask task) {
		
		task.setOnExecuteListener(new AbstractNetworkAsyncTask.OnExecuteListener() {

			@Override
			public void onExecute(AbstractNetworkAsyncTask task) {
				mActiveTasks.add(task);
			}
			
		});
		
		task.setOnFinishListener(new AbstractNetworkAsyncTask.OnFinishListener() {
			
			@Override
			public void onFinish(AbstractNetworkAsyncTask task, Object result) {
				mActiveTasks.remove(task);
				
				if (mAPITaskInterface.isActive()) {
					mAPITaskInterface.onResponseReceived(result);
				}
			}
		});
		
		task.setOnCancelListener(new AbstractNetworkAsyncTask.OnCancelListener() {

			@Override
			public void onCancel(AbstractNetworkAsyncTask task) {
				mActiveTasks.remove(task);
			}
		});
		
	}
	
	/**
	 * With no fix at all the parked tasks are cancelled and the interface is told once; otherwise
	 * the cached fix is used without the age or accuracy checks.
	 */
	private void locationUpdateFailed(Location location) {
		if (location != null) {
			Log.d(TAG, "best cached location returned: lat=" + location.getLatitude() + " long=" + location.getLongitude() + " accuracy=" + location.getAccuracy() + " time=" + location.getTime());
		}

		if (location == null) {
			
			Log.d(TAG, "cached location is null -- no location available! Calling onLocationFailed() ...");
			
			cancelAPICalls(mLocationTasks);
			mAPITaskInterface.onLocationFailed();
			
		} else {
			Log.d(TAG, "using coarse cached location");
			
			for (int i = 0; i < mLocationTasks.size(); i++) {
				AsyncTaskObject obj = mLocationTasks.get(i);
				AbstractNetworkAsyncTask task = obj.getTask();
				NetworkTaskParameters params = obj.getParams();
				
				if (!params.doHttpPost && params.usesLocation) {
					NetworkTaskParameters locParams = Util.setAPILocationParam(location, mContext, params);
					
					setTaskListeners(task);
					if (!task.isExecuted()) {
						task.execute(locParams);
					}
					
				} else {
					setTaskListeners(task);
					if (!task.isExecuted()) {
						task.execute(params);
					}
				}
			}
			Log.d(TAG, "clearing location tasks");
			mLocationTasks.clear();
		}
	}
	
	/**
	 * Runs each parked task and adds the broadcast fix only to non-POST calls that set
	 * usesLocation.
	 */
	private void executeLocationTasks(Location location) {
		for (int i = 0; i < mLocationTasks.size(); i++) {
			AsyncTaskObject obj = mLocationTasks.get(i);
			AbstractNetworkAsyncTask task = obj.getTask();
			NetworkTaskParameters params = obj.getParams();
			
			if (!params.doHttpPost && params.usesLocation) {
				NetworkTaskParameters locParams = Util.setAPILocationParam(location, mContext, params);
				setTaskListeners(task);
				if (!task.isExecuted()) {
					task.execute(locParams);		
				}
					
			} else {
				setTaskListeners(task);
				if (!task.isExecuted()) {
					// The status check also skips tasks that AsyncTask reports as running or
					// finished.
					if (!task.getStatus().equals(AsyncTask.Status.FINISHED) && !task.getStatus().equals(AsyncTask.Status.RUNNING)) {
						task.execute(params);
					}
				}
			}
		}
		Log.d(TAG, "clearing location tasks");
		mLocationTasks.clear();		
	}
	
	@Override
	public void onLastLocationReceived(String tag, Location location) {
		
		// Tags other than the two constants are ignored.
		if (tag.equals(TAG_EXECUTE_API_CALLS)) {
			executeAPICalls(location);
		} else if (tag.equals(TAG_EXECUTE_LOCATION_FAILED_RUNNABLE)) {
			locationUpdateFailed(location);
		}
	}
}
