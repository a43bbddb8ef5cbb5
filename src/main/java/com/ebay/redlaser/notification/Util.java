package com.ebay.redlaser.notification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ebay.redlaser.R;
import com.ebay.redlaser.deals.DealsActivity;

import java.util.Random;

/**
 * Static helpers for scheduling, cancelling and posting saved-deal expiration notifications.
 */
public class Util {
	private static final String TAG = "Notification.Util";
    

    public static void setDealNotification(Context context, long expiringDate) {
    	// set deal notification if enabled
		
    	Log.d(TAG, "setting deal notification");
    	
		// reset alarm for expiration notification date
		Intent intent = new Intent(context,RLNotificationReceiver.class);
		intent.setAction(RLNotificationReceiver.ACTION_DEAL_NOTIFY);
		// RLNotificationReceiver reads this extra back to look up the deals for that date. The date
		// is also the request code, so each expiry date keeps an alarm of its own.
		intent.putExtra(RLNotificationReceiver.EXTRA_DEAL_EXP_DATE, expiringDate);
    	PendingIntent pi = PendingIntent.getBroadcast(context, (int) expiringDate, intent, 0);
    	
    	// check adjusted date
    	java.util.TimeZone tz = java.util.TimeZone.getDefault();
    	long dateOffsetInMsec = tz.getOffset(System.currentTimeMillis());
    	long msecInFive = 5 * 60 * 60 * 1000;
    	// The date is stored as midnight UTC; less the zone offset it is local midnight, and five
    	// hours before that the alarm rings at 7 pm the evening before the expiring date
    	long adjustedDateMsec = expiringDate - dateOffsetInMsec - msecInFive;
    	
    	// set alarm
    	AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    	// RTC_WAKEUP wakes the device. A time already in the past fires at once.
    	am.set(AlarmManager.RTC_WAKEUP, adjustedDateMsec, pi);
    	Log.d(TAG, "deal notification set for " + adjustedDateMsec);
	}
	
    public static void cancelDealNotificationAlarm(Context context, long expiringDate) {
    	// cancel the notification alarm matching this expiring date
    
    	Log.d(TAG, "cancelling deal notification");
    	// Reset alarm for expiration notification date
		 Intent intent = new Intent(context,RLNotificationReceiver.class);
		 intent.setAction(RLNotificationReceiver.ACTION_DEAL_NOTIFY);
		 intent.putExtra(RLNotificationReceiver.EXTRA_DEAL_EXP_DATE, expiringDate);
    	 // Built the same way as in setDealNotification (same component, action and the date as
    	 // request code) so the PendingIntent matches. Extras take no part in that match.
    	 PendingIntent pi = PendingIntent.getBroadcast(context, (int) expiringDate, intent, 0);
    	
    	AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    	// Failures are only logged. The caller is never told.
    	try {
    		am.cancel(pi);
    	} catch (Exception ex) {
    		ex.printStackTrace();
    		Log.d(TAG, "cancel rl notification failed");
    	}
	}
	
	public static void sendDealExpirationNotification(Context context, String message) {
		Intent intent = new Intent(context, DealsActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("which_deals", "saved");
		// Tracking tag for the viewed event, mirroring the dismiss tag on the delete intent.
		bundle.putString("com.ebay.redlaser.intent_extra_eventname", "ANDR.LCL_NTF_VIEWED");
		intent.putExtras(bundle);
		
		// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
		// PendingIntent, whose extras are overwritten by the latest call.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Notification dismiss intent
		Intent deleteIntent = new Intent(context, NotificationDismissReceiver.class);
		deleteIntent.putExtra("com.ebay.redlaser.intent_extra_eventname", "ANDR.LCL_NTF_DISMISSED");
		PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Make notification
		Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/beep");
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_icon);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.notification_icon_small)
			    .setLargeIcon(bitmap)
			    .setContentTitle("RedLaser")
			    .setContentText(message)
			    .setAutoCancel(true)
			    .setContentIntent(pendingIntent)
			    .setDeleteIntent(deletePendingIntent)
			    .setSound(uri)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
		    	.setTicker(message);
		
		Random random = new Random();
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A random id keeps each notification separate instead of replacing the last one. A
		// repeated id would replace it.
		notificationManager.notify(random.nextInt(), builder.build());
	}

}
