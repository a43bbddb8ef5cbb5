/*
 * Shows the store-alerts settings screen with one checkbox for the boolean
 * PREF_STORE_ALERTS_ENABLED in the SettingsActivity preferences file. setupScreen loads the saved
 * value and makes the surrounding layout the click target: each tap toggles the box, saves the new
 * value, sends a tracking event and broadcasts an intent so that receivers can react to the
 * change.
 */
package com.ebay.redlaser.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.ebay.redlaser.R;
import com.ebay.redlaser.home.HomeActivity;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;

public class StoreAlertsSettingsActivity extends SherlockFragmentActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.storealerts_settings_view);
		setupScreen();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    // Home clears the activities above HomeActivity before going there; every item, home
	    // included, still goes on to the superclass.
	    case android.R.id.home:
	        // app icon in action bar clicked; go home
	        Intent intent = new Intent(this, HomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
	        
	        break;
	    default:
	        break;
	    }

	    return super.onOptionsItemSelected(item);
	}
	
	private void setupScreen() {
		SharedPreferences sp = this.getSharedPreferences(SettingsActivity.SHARED_PREFS,0);
		final CheckBox checkbox = (CheckBox) findViewById(R.id.checkbox);
		// Stored as a boolean, unlike the int 1/0 toggles in SettingsActivity, and an unset key
		// means off.
		checkbox.setChecked(sp.getBoolean(SettingsActivity.PREF_STORE_ALERTS_ENABLED, false));
		
		LinearLayout checkboxLayout = (LinearLayout) findViewById(R.id.checkbox_layout);
		checkboxLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The layout, not the checkbox, handles the tap, so the box is toggled here before
				// its new state is read.
				checkbox.toggle();
				
				// save preference
				SharedPreferences sp = StoreAlertsSettingsActivity.this.getSharedPreferences(SettingsActivity.SHARED_PREFS,0);
				SharedPreferences.Editor ed = sp.edit();
				
				TrackingUtils.TrackingEvent event = (new TrackingUtils(StoreAlertsSettingsActivity.this)).new TrackingEvent();
				event.eventType = "ANDR.TOGGLED_STORE_ALERT";
				
				if (checkbox.isChecked()) {
					ed.putBoolean(SettingsActivity.PREF_STORE_ALERTS_ENABLED, true);
					event.addEventData("value", "on");
				} else {
					ed.putBoolean(SettingsActivity.PREF_STORE_ALERTS_ENABLED, false);
					event.addEventData("value", "off");
				}
				ed.commit();
				TrackingService.trackEvent(event);
				
				// announce that the store alert settings changed
				Intent storeAlertsIntent = new Intent();
				storeAlertsIntent.setAction("com.ebay.redlaser.intent_geofenct_settings_changed");
				sendBroadcast(storeAlertsIntent);
			}
		});
	}
}
