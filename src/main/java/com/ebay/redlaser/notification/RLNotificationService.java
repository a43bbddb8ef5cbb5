/*
 * Bound service whose creation schedules expiry alarms for the saved deals. On first creation a
 * stored boolean preference is false. The service then walks the valid saved deals, asks Util to
 * set an alarm per expiry date, and writes the flag so later creations skip the work. Binding
 * returns a plain Binder with no methods of its own.
 */
package com.ebay.redlaser.notification;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.ebay.redlaser.common.DatabaseHelper;

public class RLNotificationService extends Service {
	private static final String TAG = "RLNotificationService";
	
	// Binder given to clients
    private final IBinder mBinder = new Binder();
	    
	@Override
    public void onCreate() {
        super.onCreate();
		
		// first invocation of Notification Service - set saved deals notifications
		SharedPreferences preferences = getSharedPreferences("redlaser_prefs", Context.MODE_PRIVATE);
		boolean isDealsNotifySet = preferences.getBoolean("com.ebay.redlaser.pref_deal_notification_set", false);
		
		// The flag is written only after the alarms are set, so if setting them throws, the flag
		// stays false and the next creation tries again.
		if (isDealsNotifySet == false) {
    		// notification is not set yet, set it
    		setSavedDealsNotifications();
    		
    		SharedPreferences.Editor ed = preferences.edit();
    		ed.putBoolean("com.ebay.redlaser.pref_deal_notification_set", true);
	        ed.commit();
    	}
	}
	
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
    private void setSavedDealsNotifications() {
    	// set notifications for all deals in the db
    	Log.d(TAG, "setting saved deals notifications");
    	DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this);
    	Cursor cursor = databaseHelper.getValidSavedDeals();
    	try {
    	int expirationDateColumn = cursor.getColumnIndex("expiration_date");
        long dateMsec;
        long previousDate = 0;
        while (cursor.moveToNext()) {
        	// The expiration date column is read as a string and parsed into milliseconds.
        	dateMsec = Long.valueOf(cursor.getString(expirationDateColumn));
        	
        	// Only the previous row is compared, so repeated dates are skipped only when they come
        	// back adjacent in the cursor's order. Rows whose date is Long.MAX_VALUE get no alarm.
        	if (dateMsec != previousDate && dateMsec != Long.MAX_VALUE) {
        		// avoid dup and reoccurring deals
        		Util.setDealNotification(this, dateMsec);
        	}
        	
        	previousDate = dateMsec;
        }
    	} finally {
    		cursor.close();
    	}
    }

}
