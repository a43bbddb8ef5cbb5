/*
 * Turns the alarm broadcast scheduled for a saved-deal expiry date into a user notification. For
 * the deal action it first checks the user's preference and reads the expiry date from the intent.
 * It then counts the saved deals with that date in the database and posts a single-deal or
 * multi-deal message through Util. Any broadcast that reaches the end of the method, whatever its
 * action, is tracked as a received local notification. The early return taken when the setting is
 * off skips that tracking.
 */
package com.ebay.redlaser.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.ebay.redlaser.R;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;

import java.util.Date;

public class RLNotificationReceiver extends BroadcastReceiver {
	// Log tag
    private static final String TAG = "RLNotificationReceiver";
    
    // Constants
    public static final String ACTION_DEAL_NOTIFY = "com.ebay.redlaser.notification.action_deal_notify";
    public static final String EXTRA_DEAL_EXP_DATE = "com.ebay.redlaser.notification.extra_deal_exp_date";

    @Override
    public void onReceive(Context context, Intent intent) {
    	// got the Alarm broadcast
    	// send notification
    	Log.d(TAG, "notification broadcast received! sending notification");
    	
    	// A missing action is only logged and execution continues; the deal check below then
    	// fails, so only the tracking event is sent.
    	if (intent.getAction() == null || intent.getAction().length() == 0) {
    		Log.d(TAG, "action not set!");
        	// We don't have the correct action for the intent anymore! Weird.
    	}
    	
    	// Notification type: saved deals expiring
        if (ACTION_DEAL_NOTIFY.equals(intent.getAction())) {
        	Log.d(TAG, "checking deal expiration notifications setting");
        	
        	// check for preferences
        	SharedPreferences preferences = context.getSharedPreferences("redlaser_prefs", 0);
            // The setting is stored as an int flag: 0 means off, and a missing key defaults to 1,
            // meaning on.
            int setting = preferences.getInt("com.ebay.redlaser.pref_deal_exp_notifications_enabled", 1);
            if (setting == 0) {
            	Log.d(TAG, "setting turned off. don't show notification");
            	return; // don't show notification
            }
            Log.d(TAG, "setting turned on. show notification");
        	
        	// broadcast contains the expiration date of deals to be sent
        	Log.d(TAG, "sending deal notification");
            // Util.setDealNotification puts this extra on the intent it schedules, and the value
            // is the same date the deals were saved with.
            long dealExpDate = intent.getExtras().getLong(RLNotificationReceiver.EXTRA_DEAL_EXP_DATE);

            // check number of saved deals with this expiration date
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
            Cursor cursor = databaseHelper.getSavedDeals(dealExpDate);
            int count = cursor.getCount();
            // moveToFirst fails on an empty cursor, so no notification is posted when no saved
            // deal has this date.
            if (cursor.moveToFirst()) {
                if (count == 1) {
                	// only one saved deal for the date
                    int merchantColumn = cursor.getColumnIndex("merchant");
                    // With exactly one deal, the first row's merchant is named in the message.
                    String merchant = cursor.getString(merchantColumn);

                    // get expiring date and format into "MM/dd"
                    java.util.TimeZone tz = java.util.TimeZone.getDefault();
                	long dateOffsetInMsec = tz.getOffset(System.currentTimeMillis());
                    // The stored date is shifted by the current zone offset before formatting. At
                    // UTC-5 the offset is -5 h, so midnight UTC becomes 05:00 UTC, which is local
                    // midnight of the same day, and MM/dd shows that day.
                    Date mapTime = new Date(dealExpDate - dateOffsetInMsec);
                    CharSequence expiringDateStr = android.text.format.DateFormat.format("MM/dd", mapTime);

                    String message = context.getString(R.string.msg_notification_single_deal_expiration);
                    // $date and $merchant are literal placeholders in the string resource,
                    // replaced as plain text.
                    message = message.replace("$date", expiringDateStr);
                    message = message.replace("$merchant", merchant);
        	        Util.sendDealExpirationNotification(context, message);
                } else if (count > 1) {
                    // multiple saved deals
                    java.util.TimeZone tz = java.util.TimeZone.getDefault();
                	long dateOffsetInMsec = tz.getOffset(System.currentTimeMillis());
                    Date mapTime = new Date(dealExpDate - dateOffsetInMsec);
                    CharSequence expiringDateStr = android.text.format.DateFormat.format("MM/dd", mapTime);

                    String message = context.getString(R.string.msg_notification_multi_deal_expiration);
                    // count is the number of rows returned for this date; for example, 3 deals put
                    // "3" into the message.
                    message = message.replace("$count", String.valueOf(count));
                    message = message.replace("$date", expiringDateStr);
                    Util.sendDealExpirationNotification(context, message);
                }
            }
            cursor.close();
        }


        // Track 'Notification received'
        TrackingUtils tu = new TrackingUtils(context);
        TrackingUtils.TrackingEvent trackingEvent = tu.new TrackingEvent();
        trackingEvent.eventType = "ANDR.LCL_NTF_RECEIVED";
        // This runs after the deal branch for every action, including a missing one.
        TrackingService.trackEvent(trackingEvent);
    }
}
