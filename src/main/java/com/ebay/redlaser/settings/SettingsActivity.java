/*
 * Shows the app's settings screen and holds the key names and static helpers that other code uses
 * to read and write the single preferences file named by SHARED_PREFS. onCreate loads each
 * checkbox and the country label from that file, then attaches listeners that write the new value
 * back through changePrefs or an editor, send a tracking event and, for some toggles, show a
 * toast. Rows for store alerts, about and help open other activities, and the country row opens a
 * single-choice dialog whose chosen position is stored directly as the country preference. The
 * activity registers itself with ViewServer in onCreate, marks itself focused in onResume and
 * unregisters in onDestroy.
 */
package com.ebay.redlaser.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.ebay.redlaser.R;
import com.ebay.redlaser.ViewServer;
import com.ebay.redlaser.common.BaseActionBarActivity;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;

public class SettingsActivity extends BaseActionBarActivity {
	/**
	 * Ordinals are what PREF_COUNTRY stores: onCreate and the country dialog index
	 * Country.values() with the stored int, and the dialog saves its item position, so this order
	 * must match the items array built in the country dialog (phone setting first, then the six
	 * countries).
	 */
	public enum Country {DEFAULT, UNITED_STATES, UNITED_KINGDOM, GERMANY, FRANCE, ITALY, SPAIN};
	
	/**
	 * Name of the preferences file opened by every accessor in this class and by
	 * StoreAlertsSettingsActivity, always with mode 0, which is Context.MODE_PRIVATE.
	 */
	public static final String SHARED_PREFS = "redlaser_prefs";

	/**
	 * Stored as an int, 1 for on and 0 for off; getPref returns -1 when it was never set, which
	 * onCreate shows as unchecked.
	 */
	public static final String PREF_SOUND = "pref_sound";
	// Pref selects whether or not a scan should be launched when a user launches the app.
	public static final String PREF_SOS = "pref_sos";
	public static final String PREF_STARTUP_FIRST_LOAD = "pref_startup_first_load";
	public static final String PREF_STARTUP_SECOND_LOAD = "pref_startup_second_load";
	public static final String PREF_STARTUP_LISTS = "pref_startup_lists";
	public static final String PREF_STARTUP_INSTORE_ALERTS = "pref_startup_instore_alerts";
	public static final String PREF_STARTUP_LOYALTY = "pref_startup_loyalty";
	public static final String PREF_MOVED_CACHEDIR = "pref_moved_cachedir";
	public static final String PREF_POPULAR_LASTCALLED = "pref_popular_lastcalled";
	
	/** Should we automatically search the web when we don't find an item? */
	public static final String PREF_AUTO_SEARCH = "pref_auto_search";
	/** The previous locale string name. */
	public static final String PREF_PREVIOUS_LOCALE = "pref_locale";
	/** Whether we've shown the EULA yet. */
	public static final String PREF_EULA = "pref_eula";
	
	// have we ever shown the play dialog before?
	public static final String PREF_PLAY_DIALOG_SHOWN = "com.ebay.redlaser.pref_play_dialog_shown";
	
	public static final String PREF_GCM_REGISTRATION_ID = "com.ebay.redlaser.pref_gcm_registration_id";
	public static final String PREF_GCM_APP_VERSION = "com.ebay.redlaser.pref_gcm_app_version";
	public static final String PREF_PUSH_REGISTRATION_SUCCESSFUL = "com.ebay.redlaser.pref_push_registration_successful";
	public static final String PREF_TEST_STORE_LOCATION_ENABLED = "com.ebay.redlaser.pref_test_store_location_enabled";
	public static final String PREF_TEST_STORE_ID = "com.ebay.redlaser.pref_test_store_id";
	public static final String PREF_TEST_STORE_MERCH = "com.ebay.redlaser.pref_test_store_merch";
	public static final String PREF_CUSTOM_LOCATION = "com.ebay.redlaser.pref_custom_location";
	public static final String PREF_CUSTOM_LOCATION_LAT = "com.ebay.redlaser.pref_custom_location_lat";
	public static final String PREF_CUSTOM_LOCATION_LON = "com.ebay.redlaser.pref_custom_location_lon";
	public static final String PREF_LAST_CHECKIN_LOCATION = "com.ebay.redlaser.pref_last_checkin_location";
	/** The last time RedLaser was launched. */
	public static final String PREF_RL_LAST_LAUNCHED = "com.ebay.redlaser.pref_rl_last_launched";
	public static final String PREF_RL_NOTIFICATION_SHOWN = "com.ebay.redlaser.pref_rl_notification_shown";
	
	/** Whether or not to enable notifications about deal expirations. */
	public static final String PREF_DEAL_EXP_NOTIFICATIONS_ENABLED = "com.ebay.redlaser.pref_deal_exp_notifications_enabled";
	public static final String PREF_DEAL_NOTIFICATION_SET = "com.ebay.redlaser.pref_deal_notification_set";
	
	// Whether or not the user has enabled geofence store alerts in the settings
	public static final String PREF_STORE_ALERTS_ENABLED = "com.ebay.redlaser.pref_store_alerts_enabled";
	
	public static final String PREF_EMAIL_ADDRESS = "pref_email_address";
	
	public static final String PREF_FEATURED_MERCHANTINFO_LASTCALLED = "pref_merchantinfo_lastcalled";
	public static final String PREF_FEATUREDPLUS_MERCHANTINFO_LASTCALLED = "pref_featuredplus_merchantinfo_lastcalled";
	public static final String PREF_LOYALTY_MERCHANTINFO_LASTCALLED = "pref_loyalty_merchantinfo_lastcalled";
	
	public static final String PREF_WHERE_CLOSED_TIME = "pref_where_closed_time";
	public static final String PREF_WHERE_WINDOWTIMEONE = "pref_where_windowtimeone";
	public static final String PREF_WHERE_WINDOWTIMETWO = "pref_where_windowtimetwo";
	public static final String PREF_WHERE_WINDOWTIMETHREE = "pref_where_windowtimethree";
	
	// barcode code formats
	public static final String PREF_EAN13 = "pref_ean13";
	public static final String PREF_EAN8 = "pref_ean8";
	public static final String PREF_UPCE = "pref_upce";
	public static final String PREF_QRCODE = "pref_qrcode";
	public static final String PREF_DEMO_ITEMS = "pref_demo_items";
	public static final String PREF_TRACKING_INTERVAL = "pref_tracking_interval";
	public static final String PREF_API_TYPE = "pref_api_type";
	public static final String PREF_API_USE_SSL = "pref_api_use_ssl";
	public static final String PREF_AMEX = "pref_amex";
	
	public static final String PREF_FIRST_NAME = "pref_first_name";
	public static final String PREF_LAST_NAME = "pref_last_name";
	public static final String PREF_ADDRESS1 = "pref_address1";
	public static final String PREF_ADDRESS2 = "pref_address2";
	public static final String PREF_CITY = "pref_city";
	public static final String PREF_STATE = "pref_state";
	public static final String PREF_ZIPCODE = "pref_zipcode";
	/**
	 * Int index into Country, written by the country dialog and read in this class with a default
	 * of 0, which is Country.DEFAULT.
	 */
	public static final String PREF_COUNTRY = "pref_country";
	public static final String PREF_PHONE = "pref_phone";
	
	public static final String PREF_SETTINGS_COUNTRYLANG_FIXED = "com.ebay.redlaser.pref_settings_countrylang_fixed";
	
	public static final String PREF_CLEAR_STOREALERT_TIME = "com.ebay.redlaser.pref_clear_storealert_time";
	public static final String PREF_PUSH_LAST_RECEIVED_TIME = "com.ebay.redlaser.pref_push_last_received_time";
	
	/** The last time the user was asked for a review. */
	public static final String PREF_REVIEW_LAST_ASK = "redlaser_review_last_ask";
	public static final String PREF_REVIEW = "redlaser_review";
	
	/** Suffixes for lat/lon/radius preferences for geofences. */
	public static final String PREF_GEOFENCE_LAT_SUFFIX = "_lat";
	public static final String PREF_GEOFENCE_LON_SUFFIX = "_lon";
	public static final String PREF_GEOFENCE_RADIUS_SUFFIX = "_radius";
	/** Persisted request ids of the active geofences. */
	public static final String PREF_GEOFENCE_REQIDS = "com.ebay.redlaser.pref_geofence_reqids";
	/** All preferences for active geofences start with this. */
	public static final String PREF_GEOFENCE_PREFIX = "com.ebay.redlaser.geofence_";
	
	public static final String PREF_ENABLE_GEOFENCE_ACTIVE_NOTIFICATIONS = "com.ebay.redlaser.pref_enable_geofence_active_notifications";
	
	/** Tells if we've explicitly assigned the Aisle411 UUID yet. */
	public static final String PREF_AISLE411_UUID = "com.ebay.redlaser.pref_aisle411_uuid";
	
	/** Set to true to enable visualization of hotspots on map. */
	public static final String PREF_SHOW_HOTSPOTS = "com.ebay.redlaser.pref_show_hotspots";

	@Override
	public void onCreate(Bundle icicle){
		super.onCreate(icicle);
		setContentView(R.layout.settings);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.settingsTitle);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		CheckBox chkSound = (CheckBox)findViewById(R.id.chkEnableSound);
		// Any stored value other than 1, including the -1 that getPref returns for an unset key,
		// leaves the box unchecked.
		chkSound.setChecked(SettingsActivity.getPref(this, PREF_SOUND) == 1? true : false);
		CheckBox chkSOS = (CheckBox)findViewById(R.id.chkEnableSOS);
		chkSOS.setChecked(SettingsActivity.getPref(this, PREF_SOS) == 1? true : false);
		CheckBox chkAutoSearch = (CheckBox)findViewById(R.id.chkEnableAutoSearch);
		chkAutoSearch.setChecked(SettingsActivity.getPref(this, PREF_AUTO_SEARCH) == 1? true : false);
		CheckBox chkAmex = (CheckBox)findViewById(R.id.chkEnableAmex);
		chkAmex.setChecked(SettingsActivity.getPref(this, PREF_AMEX) == 1? true : false);
		// Read directly rather than through getPref so that an unset value defaults to 1 and shows
		// as checked; getPref's -1 would show it unchecked.
		SharedPreferences sp = this.getSharedPreferences(SHARED_PREFS, 0);
		CheckBox chkDealExpNotifications = (CheckBox)findViewById(R.id.chkDealExpNotifications);
		chkDealExpNotifications.setChecked(sp.getInt(PREF_DEAL_EXP_NOTIFICATIONS_ENABLED, 1) == 1? true : false);
		
		// Stays 0 (Country.DEFAULT) if the key is missing, or if the stored value is not an int,
		// in which case getInt throws ClassCastException and the catch keeps the default.
		int prefCountryInt = 0;
		
		try{
			prefCountryInt = this.getSharedPreferences(SHARED_PREFS, 0).getInt(PREF_COUNTRY, 0);
		} catch(ClassCastException e){
			e.printStackTrace();
			Log.e(TAG, "class cast exception, setting country preference to default value");
		}

		final TextView settingsCountry = (TextView)findViewById(R.id.settingsCountry);
		// The stored value is used as an array index, so it must lie in 0..6; the label text comes
		// from getCountryString.
		settingsCountry.setText(getCountryString(Country.values()[prefCountryInt]));

		chkSound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// CheckBox has already toggled itself before onClick runs, so isChecked gives the
				// new state, which is then saved.
				if (((CheckBox)v).isChecked()){
					TrackingUtils.TrackingEvent event = (new TrackingUtils(SettingsActivity.this)).new TrackingEvent();
					event.eventType = "ANDR.TOGGLED_SOUND";
					event.addEventData("value", "on");
					TrackingService.trackEvent(event);

					Toast.makeText(SettingsActivity.this, SettingsActivity.this.getResources().getString(R.string.sound_on), Toast.LENGTH_SHORT).show();
					// Saved as 1 or 0 so that getPref(..., PREF_SOUND) == 1 is the test for sound
					// being on.
					SettingsActivity.changePrefs(SettingsActivity.this, PREF_SOUND, 1);
				}
				else{
					TrackingUtils.TrackingEvent event = (new TrackingUtils(SettingsActivity.this)).new TrackingEvent();
					event.eventType = "ANDR.TOGGLED_SOUND";
					event.addEventData("value", "off");
					TrackingService.trackEvent(event);

					Toast.makeText(SettingsActivity.this, SettingsActivity.this.getResources().getString(R.string.sound_off), Toast.LENGTH_SHORT).show();
					SettingsActivity.changePrefs(SettingsActivity.this, PREF_SOUND, 0);
				}
			}
		});

		// Same pattern as the sound toggle: a start-scan tracking event, a toast and 1 or 0 stored
		// under PREF_SOS.
		chkSOS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((CheckBox)v).isChecked()){
					TrackingUtils.TrackingEvent event = (new TrackingUtils(SettingsActivity.this)).new TrackingEvent();
					event.eventType = "ANDR.TOGGLED_START_SCAN";
					event.addEventData("value", "on");		
					TrackingService.trackEvent(event);

					Toast.makeText(SettingsActivity.this, SettingsActivity.this.getResources().getString(R.string.scan_on_startup_on), Toast.LENGTH_SHORT).show();
					SettingsActivity.changePrefs(SettingsActivity.this, PREF_SOS, 1);
				}

				else{
					TrackingUtils.TrackingEvent event = (new TrackingUtils(SettingsActivity.this)).new TrackingEvent();
					event.eventType = "ANDR.TOGGLED_START_SCAN";
					event.addEventData("value", "off");		
					TrackingService.trackEvent(event);

					Toast.makeText(SettingsActivity.this, SettingsActivity.this.getResources().getString(R.string.scan_on_startup_off), Toast.LENGTH_SHORT).show();
					SettingsActivity.changePrefs(SettingsActivity.this, PREF_SOS, 0);
				}
			}
		});

		chkAutoSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((CheckBox)v).isChecked()){
					TrackingUtils.TrackingEvent event = (new TrackingUtils(SettingsActivity.this)).new TrackingEvent();
					event.eventType = "ANDR.TOGGLED_AUTO_SEARCH";
					event.addEventData("value", "on");		
					TrackingService.trackEvent(event);

					Toast.makeText(SettingsActivity.this, SettingsActivity.this.getResources().getString(R.string.auto_search_on), Toast.LENGTH_SHORT).show();
					SettingsActivity.changePrefs(SettingsActivity.this, PREF_AUTO_SEARCH, 1);
				}

				else{
					TrackingUtils.TrackingEvent event = (new TrackingUtils(SettingsActivity.this)).new TrackingEvent();
					event.eventType = "ANDR.TOGGLED_AUTO_SEARCH";
					event.addEventData("value", "off");		
					TrackingService.trackEvent(event);

					Toast.makeText(SettingsActivity.this, SettingsActivity.this.getResources().getString(R.string.auto_search_off), Toast.LENGTH_SHORT).show();
					SettingsActivity.changePrefs(SettingsActivity.this, PREF_AUTO_SEARCH, 0);
				}
			}
		});
		
		chkAmex.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unlike the sound, scan and auto-search toggles, this one shows no toast; the
				// event is built first and sent only after the preference is written.
				TrackingUtils.TrackingEvent event = (new TrackingUtils(SettingsActivity.this)).new TrackingEvent();
				event.eventType = "ANDR.TOGGLED_AMEX";
				
				if (((CheckBox)v).isChecked()){
					SettingsActivity.changePrefs(SettingsActivity.this, PREF_AMEX, 1);
					event.addEventData("value", "on");	
				}

				else{
					SettingsActivity.changePrefs(SettingsActivity.this, PREF_AMEX, 0);
					event.addEventData("value", "off");	
				}
				
				TrackingService.trackEvent(event);
			}
		});
		
		// Store alerts have their own screen, which keeps its flag as a boolean under
		// PREF_STORE_ALERTS_ENABLED.
		TableRow storeAlertsButton = (TableRow) findViewById(R.id.settingsStoreAlerts);
	    storeAlertsButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
				Intent intent = new Intent(SettingsActivity.this, StoreAlertsSettingsActivity.class);
				startActivity(intent);
	        }
	    });
	    
	    chkDealExpNotifications.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TrackingUtils.TrackingEvent event = (new TrackingUtils(SettingsActivity.this)).new TrackingEvent();
				event.eventType = "ANDR.TOGGLED_SAVED_DEAL_ALERTS";
				
				if (((CheckBox)v).isChecked()){
					event.addEventData("value", "on");
					SettingsActivity.changePrefs(SettingsActivity.this, PREF_DEAL_EXP_NOTIFICATIONS_ENABLED, 1);
				}
				else{
					event.addEventData("value", "off");
					SettingsActivity.changePrefs(SettingsActivity.this, PREF_DEAL_EXP_NOTIFICATIONS_ENABLED, 0);
				}
				
				TrackingService.trackEvent(event);
			}
		});

		// About and help each send a tracking event before starting their activity.
		findViewById(R.id.settingsAboutRow).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				TrackingUtils.TrackingEvent event = (new TrackingUtils(SettingsActivity.this)).new TrackingEvent();
				event.eventType = "ANDR.TAPPED_ABOUT";
				TrackingService.trackEvent(event);

				Intent aboutIntent = new Intent(SettingsActivity.this, SettingsAboutActivity.class);	
				SettingsActivity.this.startActivity(aboutIntent);
			}
		});

		findViewById(R.id.settingsHelpRow).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view){
				TrackingUtils.TrackingEvent event = (new TrackingUtils(SettingsActivity.this)).new TrackingEvent();
				event.eventType = "ANDR.TAPPED_HELP";
				TrackingService.trackEvent(event);

				Intent helpIntent = new Intent(SettingsActivity.this, SettingsHelpActivity.class);
				SettingsActivity.this.startActivity(helpIntent);
			}
		});
		
		// Set up the dialog box for country.
		findViewById(R.id.settingsCountryRow).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Resources res = SettingsActivity.this.getResources();
				// Item positions match Country ordinals, so the position the dialog reports can be
				// stored as PREF_COUNTRY unchanged; adding a country means updating this array,
				// the enum and getCountryString together.
				final CharSequence[] items = {res.getString(R.string.use_phone_setting),
						res.getString(R.string.united_states),
						res.getString(R.string.united_kingdom),
						res.getString(R.string.germany),
						res.getString(R.string.france),
						res.getString(R.string.italy),
						res.getString(R.string.spain)};
				
				String countryStr = "";
				
				// Re-read on every tap so the dialog reflects the last saved choice, since
				// onCreate read the preference only once.
				int prefCountry = 0;
				
				try{
					prefCountry = SettingsActivity.this.getSharedPreferences(SHARED_PREFS, 0).getInt(PREF_COUNTRY, 0);
				} catch(ClassCastException e){
					e.printStackTrace();
					Log.e(BaseActionBarActivity.TAG, "class cast exception, setting country preference to default value");					
				}

				// getInt's default here is 0, so -1 appears only if it was stored; then no title
				// is chosen, countryStr keeps its initial value, and setSingleChoiceItems receives
				// -1, which leaves no item checked.
				if (prefCountry != -1) {
					Country country = Country.values()[prefCountry];
					// Same mapping as getCountryString, except that the default case leaves the
					// title unchanged instead of using the phone-setting label.
					switch (country) {
					case DEFAULT:
						countryStr = res.getString(R.string.use_phone_setting);
						break;
					case UNITED_STATES:
						countryStr = res.getString(R.string.united_states);
						break;
					case UNITED_KINGDOM:
						countryStr = res.getString(R.string.united_kingdom);
						break;
					case GERMANY:
						countryStr = res.getString(R.string.germany);
						break;
					case FRANCE:
						countryStr = res.getString(R.string.france);
						break;
					case ITALY:
						countryStr = res.getString(R.string.italy);
						break;
					case SPAIN:
						countryStr = res.getString(R.string.spain);
						break;
					default:
						break;
					}
				}
					
				AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
				builder.setTitle(countryStr);
				// prefCountry marks the saved entry as checked; for example, a stored 3 checks the
				// Germany row, which is items[3].
				builder.setSingleChoiceItems(items, prefCountry, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Uses its own editor rather than changePrefs; commit finishes the write
						// before the label changes and the dialog closes.
						SharedPreferences.Editor ed = SettingsActivity.this.getSharedPreferences(SHARED_PREFS, 0).edit();
						ed.putInt(PREF_COUNTRY, item);
						ed.commit();
						
						// Sets the label captured from onCreate straight from the picked item
						// instead of going through getCountryString.
						settingsCountry.setText(items[item]);
						
						TrackingUtils.TrackingEvent event = (new TrackingUtils(SettingsActivity.this)).new TrackingEvent();
						event.eventType = "ANDR.TAPPED_SETTINGS_COUNTRY";
						event.addEventData("country_name", items[item].toString());
						TrackingService.trackEvent(event);
						
						dialog.dismiss();
					}
				});
					
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
			
		ViewServer.get(this).addWindow(this);
	}

	
	/** Auxiliary method to get the country string based on the Country enum.
	 */
	private String getCountryString(Country country) {
		String string;
		Resources res = getResources();
		
		switch (country) {
		case DEFAULT:
			string = res.getString(R.string.use_phone_setting);
			break;
		case UNITED_STATES:
			string = res.getString(R.string.united_states);
			break;
		case UNITED_KINGDOM:
			string = res.getString(R.string.united_kingdom);
			break;
		case GERMANY:
			string = res.getString(R.string.germany);
			break;
		case FRANCE:
			string = res.getString(R.string.france);
			break;
		case ITALY:
			string = res.getString(R.string.italy);
			break;
		case SPAIN:
			string = res.getString(R.string.spain);
			break;
		default:
			// Reached only by a Country constant that has no case of its own; it also gives string
			// a value on every path, as Java requires before the return.
			string = res.getString(R.string.use_phone_setting);
			break;
		}

		return string;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps this activity from showing an options menu.
		return false;
	}

	/**
	 * Returns -1 when the key is absent, so callers can tell an unset int preference from a stored
	 * 0; a key stored with another type makes getInt throw ClassCastException.
	 */
	public static int getPref(Context context, String prefName) {
		int rv = context.getSharedPreferences(SHARED_PREFS, 0).getInt(prefName, -1);
		return rv;
	}
	
	public static boolean getBooleanPref(Context context, String prefName){
		// false when the key is absent.
		return context.getSharedPreferences(SHARED_PREFS, 0).getBoolean(prefName, false);
	}
	
	public static String getStringPref(Context context, String prefName){
		// null when the key is absent.
		String rv = context.getSharedPreferences(SHARED_PREFS, 0).getString(prefName, null);
		return rv;
	}

	/**
	 * commit returns only after the write is done, so a later getPref sees the new value.
	 */
	public static void changePrefs(Context context, String prefName, int prefValue) {		
		final SharedPreferences.Editor ed = context.getSharedPreferences(SHARED_PREFS,0).edit();

		ed.putInt(prefName, prefValue);
		ed.commit();
	}
	
	public static void changePrefs(Context context, String prefName, CharSequence prefValue) {		
		final SharedPreferences.Editor ed = context.getSharedPreferences(SHARED_PREFS,0).edit();

		// prefValue must not be null, since toString is called on it; the value is stored as a
		// String and read back with getStringPref.
		ed.putString(prefName, prefValue.toString());
		ed.commit();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ViewServer.get(this).setFocusedWindow(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the addWindow call in onCreate so that the destroyed activity does not stay
		// registered.
		ViewServer.get(this).removeWindow(this);
	}
}
