/*
 * Handles the two push-messaging broadcasts. A registration broadcast carries a token, which is
 * sent on to the app's own push-registration API. A receive broadcast carries an alert text, which
 * is shown as a notification, tracked as an event and timestamped in shared preferences.
 * Registration posts a runnable that builds the request URL, wraps a PushRegTask in an
 * AsyncTaskObject and hands it to a lazily created APITaskExecutor, with this receiver as the
 * executor's callback. PushRegTask reads the "status" field of the JSON reply and stores whether
 * it contained "OK" as a boolean in the same preference file the receive path writes to.
 */
package com.ebay.redlaser.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ebay.redlaser.R;
import com.ebay.redlaser.home.HomeActivity;
import com.ebay.redlaser.notification.NotificationDismissReceiver;
import com.ebay.redlaser.tasks.AbstractNetworkAsyncTask;
import com.ebay.redlaser.tasks.AsyncTaskObject;
import com.ebay.redlaser.tasks.NetworkTaskParameters;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.Util;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofencePushReceiver extends BroadcastReceiver implements IAPITaskExecutor
{

	private static final String TAG = "GeofencePushReceiver";
	/**
	 * Created on the first registration and reused for later ones on the same receiver instance.
	 */
	private APITaskExecutor mTaskExecutor;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// try to extract a registration ID
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION"))
		{
			Log.d(TAG, "GCM registration successful! Now registering with ebay's service...");
			String regid = intent.getStringExtra("registration_id");

			// A missing or empty token skips the server call entirely, so the stored success flag
			// keeps whatever value it already had.
			if (regid != null && regid.length() > 0)
				startPushRegTask(context, regid);
		}
		// get arguments of the push notification, specifically the text to display
		else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE"))
		{
			Log.d(TAG, "received push!");
			// The alert text may be null if the message lacks it; it is passed through unchanged
			// as content text, ticker and big text.
			String payload = intent.getStringExtra("alert");
			Log.d(TAG, "payload=" + payload);

			sendNotification(context, payload);

			// track the fact that we were pushed
			TrackingUtils.TrackingEvent ev = (new TrackingUtils(context)).new TrackingEvent();
			ev.eventType = "ANDR.PUSH_RECEIVED";
			TrackingService.trackEvent(ev);

			// Stores the arrival time in milliseconds since the epoch, in the preference file that
			// PushRegTask also writes to.
			SharedPreferences sp = context.getSharedPreferences("redlaser_prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			ed.putLong("com.ebay.redlaser.pref_push_last_received_time", System.currentTimeMillis());
			ed.commit();
		}
	}

	private void startPushRegTask(final Context context, final String regid)
	{
		// The Handler binds to the calling thread's looper, so the task setup runs on a later pass
		// of that thread's message loop, after onReceive has returned.
		Handler mHandler = new Handler();
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					NetworkTaskParameters param = new NetworkTaskParameters();
					// The token goes in as a query parameter after the common API parameters; if
					// the URL cannot be built, the exception below is caught and no registration
					// is attempted.
					param.url = new URL(Util.getAPICommonParams("pushreg", context) + "&token=" + regid);
					param.isRLService = true;

					AbstractNetworkAsyncTask task = new PushRegTask(context);
					AsyncTaskObject taskObject = new AsyncTaskObject(param, task);
					if (mTaskExecutor == null)
						mTaskExecutor = new APITaskExecutor(context, GeofencePushReceiver.this);
					mTaskExecutor.addAPICall(taskObject);
					mTaskExecutor.executeAPICalls();
				} catch (MalformedURLException e)
				{
					e.printStackTrace();
				}
			}
		});		
	}

    private void sendNotification(Context context, String payload) {
        Intent reviewIntent = new Intent(context, HomeActivity.class);
        reviewIntent.putExtra("com.ebay.redlaser.intent_extra_eventname", "ANDR.PUSH_VIEWED");
        reviewIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
        // extras, rather than creating a new one for each push.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
                0, reviewIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Swiping the notification away broadcasts to NotificationDismissReceiver, which gets the
        // dismissed event name.
        Intent dismissIntent = new Intent(context, NotificationDismissReceiver.class);
        dismissIntent.putExtra("com.ebay.redlaser.intent_extra_eventname", "ANDR.PUSH_DISMISSED");
        PendingIntent pendingDismissIntent = PendingIntent.getBroadcast(context, 0,
                dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        PackageManager pm = context.getApplicationContext().getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo( context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        // The title falls back to the literal "RedLaser" only when the package's own
        // ApplicationInfo cannot be found.
        final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "RedLaser");

        Uri beepSound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/beep");
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_icon);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.notification_icon_small)
                .setLargeIcon(bm)
                .setContentTitle(applicationName)
                .setContentText(payload)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)
                .setDeleteIntent(pendingDismissIntent)
                .setSound(beepSound)
                .setTicker(payload)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(payload));
        Random r = new Random();
        NotificationManager mNotificationManager =
        		(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A random ID makes each push add a new notification instead of replacing the last one;
        // only two equal draws would overwrite each other.
        mNotificationManager.notify(r.nextInt(), mBuilder.build());
	}

	private class PushRegTask extends AbstractNetworkAsyncTask
	{
		public PushRegTask(Context c)
		{
			super(c);
		}

		@Override
		protected Object parseResponse(Object response) throws ParseException, JSONException, IOException
		{
			String retval = null;

			// The response must be a JSON string; the task returns the "status" value, or null
			// when that field is absent.
			JSONObject jObj = new JSONObject((String) response);
			if (jObj.has("status"))
				retval = jObj.getString("status");

			return retval;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// A null result writes no preference and skips the superclass post-processing.
			if (result != null)
			{
				// This is a substring match, so any status containing "OK" counts as success;
				// every other status stores false.
				if (((String) result).contains("OK"))
				{
					// registration is done.
					Log.d(TAG, "push registration successful!");
					SharedPreferences sp = mContext.getSharedPreferences("redlaser_prefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor ed = sp.edit();
					ed.putBoolean("com.ebay.redlaser.pref_push_registration_successful", true);
					ed.commit();
				}
				else
				{
					Log.e(TAG, "push registration failed! msg: " + (String) result);
					SharedPreferences sp = mContext.getSharedPreferences("redlaser_prefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor ed = sp.edit();
					ed.putBoolean("com.ebay.redlaser.pref_push_registration_successful", false);
					ed.commit();
				}

				super.onPostExecute(result);
			}

		}
	}

	@Override
	// this is the API Task Executor's onResponseReceived
	public void onResponseReceived(Object result)
	{
		Log.d(TAG, "registered with ebay push service!");
		
	}

	@Override
	public void onLocationFailed()
	{
		// not needed
		return;
	}

	@Override
	public boolean isActive()
	{
		return true;
	}

}
