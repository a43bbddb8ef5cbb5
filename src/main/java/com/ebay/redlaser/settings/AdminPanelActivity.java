/*
 * Builds a developer settings screen whose controls read and write keys in the app's private
 * shared preferences file: API endpoint, SSL, tracking interval, hotspots, a custom or test-store
 * location, and several stored times that its buttons reset to zero. setupScreen fills each
 * control from the stored value. It then attaches a listener that writes changes back through one
 * shared editor and commits on every change. Each onResume queues a network fetch of test
 * locations through mExecutor. The result arrives in onResponseReceived, which fills two linked
 * spinners, merchant and then location id, and stores the coordinates and names of the location
 * the user picks.
 */
package com.ebay.redlaser.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.ebay.redlaser.R;
import com.ebay.redlaser.ViewServer;
import com.ebay.redlaser.deals.LocationObject;
import com.ebay.redlaser.home.HomeActivity;
import com.ebay.redlaser.tasks.AbstractNetworkAsyncTask;
import com.ebay.redlaser.tasks.AsyncTaskObject;
import com.ebay.redlaser.tasks.NetworkTaskParameters;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;
import com.ebay.redlasersdk.RedLaserExtras;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;

import org.json.JSONException;

/**
 * onResponseReceived, onLocationFailed and isActive are the IAPITaskExecutor callbacks this
 * activity supplies.
 */
public class AdminPanelActivity extends SherlockActivity implements IAPITaskExecutor {
  /**
   * Set true in onResume and false in onPause; isActive reports it.
   */
  private boolean mIsActive = false;
  private APITaskExecutor mExecutor;
  /**
   * One task instance, created with the activity and wrapped again on every onResume fetch. It
   * parses with this package's Util, not com.ebay.redlaser.utils.Util, and onResponseReceived
   * checks the type of what comes back.
   */
  private AbstractNetworkAsyncTask mTestLocationsTask = new AbstractNetworkAsyncTask(this) {
    protected Object parseResponse(Object input) throws ParseException, JSONException, IOException {
      // The cast matches the request built in onResume, which sets doReturnStreamFromNetwork so
      // the raw response stream is passed here.
      return Util.parseTestLocation((InputStream) input);
    }
  };
  /**
   * The location last chosen in the id spinner; only that spinner's listener writes it.
   */
  private LocationObject mTestLocation;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.admin_panel_layout);
    // setupScreen must run after setContentView, since it looks up every control by id.
    setupScreen();
    ActionBar actionBar = getSupportActionBar();
    actionBar.setTitle(R.string.overview);
    actionBar.setDisplayHomeAsUpEnabled(true);
    ViewServer.get(this).addWindow(this);
    // Created in onCreate so that onResume, which always follows, has an executor to queue the
    // fetch on.
    mExecutor = new APITaskExecutor(this, this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent nextIntent = new Intent();
    boolean result;
    switch (item.getItemId()) {
      // Respond to the action bar's Up/Home button
      case android.R.id.home:
        // CLEAR_TOP finishes the activities above an existing HomeActivity instead of stacking a
        // new one.
        nextIntent = new Intent(this, HomeActivity.class);
        nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(nextIntent);
        result = true;
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }
    return result;
  }

  private void setupScreen() {

    // Every listener below shares this one editor and commits right after its put calls, so each
    // change is saved at once.
    final SharedPreferences sp = this.getSharedPreferences("redlaser_prefs", Context.MODE_PRIVATE);
    final SharedPreferences.Editor ed = sp.edit();

    final TextView udidText = (TextView) this.findViewById(R.id.udid);
    udidText.setText("UDID: " + RedLaserExtras.getDeviceID(this.getContentResolver()));

    final TextView versioncodeText = (TextView) this.findViewById(R.id.versioncode);
    // Stays 0 if the package lookup fails, so the screen shows 0 instead of failing.
    int versionCode = 0;
    try {
      versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    versioncodeText.setText(this.getResources().getString(R.string.version_code) + ": " + versionCode);

    final TextView sdkVersionCodeText = (TextView) this.findViewById(R.id.sdkversioncode);
    sdkVersionCodeText.setText(this.getResources().getString(R.string.sdk_version_code) + ": "
        + RedLaserExtras.getRedLaserSDKVersion());

    // Endpoint Spinner
    final String[] endpointArray = {"api.staging.redlaser.com/", "dev1.redlaser.com/", "api.redlaser.com/"};
    ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, endpointArray);
    Spinner apiEndPointSpinner = (Spinner) this.findViewById(R.id.api_endpoint_spinner);
    apiEndPointSpinner.setAdapter(adapter);
    // Any endpoint other than the first two, including one not in the array, maps to position 2,
    // the last entry.
    int currentPosition;
    String currentEndpoint = com.ebay.redlaser.utils.Util.getApiEndpoint(this);
    if (currentEndpoint.equals("api.staging.redlaser.com/")) {
      currentPosition = 0;
    } else if (currentEndpoint.equals("dev1.redlaser.com/")) {
      currentPosition = 1;
    } else {
      currentPosition = 2;
    }
    apiEndPointSpinner.setSelection(currentPosition);
    apiEndPointSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // position indexes endpointArray directly, because the adapter shows that array in the
        // same order.
        ed.putString("pref_api_type", endpointArray[position]);
        ed.commit();
      }

      public void onNothingSelected(AdapterView<?> parent) {

      }
    });

    // SSL Toggle
    ToggleButton sslToggle = (ToggleButton) this.findViewById(R.id.ssl_toggle);
    sslToggle.setChecked(com.ebay.redlaser.utils.Util.getUseSSL(this));
    sslToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          ed.putBoolean("pref_api_use_ssl", true);
        } else {
          ed.putBoolean("pref_api_use_ssl", false);
        }
        ed.commit();
      }
    });

    // Current tracking interval: 1 minute (fast) or 10 minutes (slow)
    long trackingInterval = com.ebay.redlaser.utils.Util.getTrackingInterval(this);

    // Tracking Interval
    ToggleButton trackingToggle = (ToggleButton) this.findViewById(R.id.tracking_toggle);
    // The listener is attached before the setChecked call below, so that call commits a new
    // interval whenever it changes the toggle's state. For example, a stored 300000 is not 600000,
    // so the toggle is checked, and if it was unchecked, 60000 is written.
    trackingToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          ed.putLong("pref_tracking_interval", 60000L);
        } else {
          ed.putLong("pref_tracking_interval", 600000L);
        }
        ed.commit();
      }
    });
    // Set current tracking frequency state
    if (trackingInterval == 600000L) {
      trackingToggle.setChecked(false);
    } else {
      // Any interval other than 10 minutes counts as the fast setting
      trackingToggle.setChecked(true);
    }

    // Show/Hide Hotspots
    ToggleButton hotspotToggle = (ToggleButton) this.findViewById(R.id.hotspot_toggle);
    hotspotToggle.setChecked(sp.getBoolean("com.ebay.redlaser.pref_show_hotspots", false));
    hotspotToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          ed.putBoolean("com.ebay.redlaser.pref_show_hotspots", true);
        } else {
          ed.putBoolean("com.ebay.redlaser.pref_show_hotspots", false);
        }
        ed.commit();
      }
    });

    // Clear Advertisement Values
    Button clearAdButton = (Button) this.findViewById(R.id.clear_ad_values);
    clearAdButton.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        // All four stored times are reset to 0 in a single commit.
        ed.putLong("pref_where_closed_time", 0);
        ed.putLong("pref_where_windowtimeone", 0);
        ed.putLong("pref_where_windowtimetwo", 0);
        ed.putLong("pref_where_windowtimethree", 0);
        ed.commit();
      }
    });

    Button sampleUpcsButton = (Button) this.findViewById(R.id.test_upc);
    sampleUpcsButton.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        Intent i = new Intent(AdminPanelActivity.this, SampleUpcsActivity.class);
        startActivity(i);
      }
    });

    // Declared final because the test-store listener flips this toggle too.
    final ToggleButton customLocToggle = (ToggleButton) this.findViewById(R.id.location_toggle);
    customLocToggle.setChecked(sp.getBoolean("com.ebay.redlaser.pref_custom_location", false));
    customLocToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          ed.putBoolean("com.ebay.redlaser.pref_custom_location", true);
        } else {
          ed.putBoolean("com.ebay.redlaser.pref_custom_location", false);
        }
        ed.commit();
      }
    });

    final EditText latText = (EditText) this.findViewById(R.id.latitude);
    final EditText lonText = (EditText) this.findViewById(R.id.longitude);
    Button updateLocButton = (Button) this.findViewById(R.id.updatelocation);
    updateLocButton.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        // Both texts are stored as typed, with no parsing or range check.
        ed.putString("com.ebay.redlaser.pref_custom_location_lat", latText.getText().toString());
        ed.putString("com.ebay.redlaser.pref_custom_location_lon", lonText.getText().toString());
        ed.commit();
      }
    });

    final ToggleButton testStoreToggle = (ToggleButton) this.findViewById(R.id.test_location_toggle);
    testStoreToggle.setChecked(sp.getBoolean("com.ebay.redlaser.pref_test_store_location_enabled", false));
    testStoreToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          ed.putBoolean("com.ebay.redlaser.pref_test_store_location_enabled", true);
          // Turning the test store on or off forces custom location to the same state. Checking
          // customLocToggle also runs that toggle's own listener, which writes the same value
          // again.
          ed.putBoolean("com.ebay.redlaser.pref_custom_location", true);
          customLocToggle.setChecked(true);
        } else {
          ed.putBoolean("com.ebay.redlaser.pref_test_store_location_enabled", false);
          ed.putBoolean("com.ebay.redlaser.pref_custom_location", false);
          customLocToggle.setChecked(false);
        }
        ed.commit();
      }
    });

    Button clearInstoreAlertTimesButton = (Button) this.findViewById(R.id.clear_storealert_times);
    clearInstoreAlertTimesButton.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        ed.putLong("com.ebay.redlaser.pref_push_last_received_time", 0);
        ed.commit();
      }
    });

    final ToggleButton activeNotificationsToggle = (ToggleButton) this.findViewById(R.id.active_instore_toggle);
    activeNotificationsToggle.setChecked(sp
        .getBoolean("com.ebay.redlaser.pref_enable_geofence_active_notifications", false));
    activeNotificationsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          ed.putBoolean("com.ebay.redlaser.pref_enable_geofence_active_notifications", true);
          // Calling setChecked with the state the toggle already has does not call the listener
          // again, so this does not recurse.
          activeNotificationsToggle.setChecked(true);
        } else {
          ed.putBoolean("com.ebay.redlaser.pref_enable_geofence_active_notifications", false);
          activeNotificationsToggle.setChecked(false);
        }
        ed.commit();
      }
    });


  }

  @Override
  public void onResume() {
    super.onResume();
    mIsActive = true;
    ViewServer.get(this).setFocusedWindow(this);

    try {
      NetworkTaskParameters params = new NetworkTaskParameters();
      // Asks for the raw response stream and marks the request as not using the device location.
      params.url = new URL("http://testlocations.example/rl_merchants/test_locations");
      params.doReturnStreamFromNetwork = true;
      params.usesLocation = false;
      AsyncTaskObject taskObject = new AsyncTaskObject(params, mTestLocationsTask);
      // Queued and executed at once; the same mTestLocationsTask is wrapped on every resume.
      mExecutor.addAPICall(taskObject);
      mExecutor.executeAPICalls();
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }


  }

  @Override
  protected void onPause() {
    mIsActive = false;
    super.onPause();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    ViewServer.get(this).removeWindow(this);
  }

  public void onResponseReceived(final Object result) {
    // Results of any other type are ignored, leaving both spinners as they were.
    if (result instanceof TestLocationObject[]) {
      final TestLocationObject[] locations = (TestLocationObject[]) result;
      String[] titleArray = Util.getTitleArray(locations);
      ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, titleArray);
      final Spinner testLocationsSpinner = (Spinner) this.findViewById(R.id.test_location_name_spinner);
      testLocationsSpinner.setAdapter(adapter);
      final Spinner locationIdsSpinner = (Spinner) this.findViewById(R.id.test_location_id_spinner);

      final SharedPreferences sp = getSharedPreferences("redlaser_prefs", Context.MODE_PRIVATE);
      // Merchant position whose ids were restored below, and the id position shown on first layout.
      final int[] pending = {-1, -1};
      final boolean[] firstMerchantCall = {true};
      // When a title matches the stored merchant, both spinners are preset before any listener
      // exists. For example, a merchant at 3 with its id at 2 leaves pending[0] = 3 and the id
      // spinner on 2.
      for (int i = 0; i < titleArray.length; i++) {

        if (titleArray[i].equals(sp.getString("com.ebay.redlaser.pref_test_store_merch", " "))) {

          testLocationsSpinner.setSelection(i);

          final String[] locationIdArray = Util.getLocationIdArray(locations[i]);
          final TestLocationObject testLocation = locations[i];
          ArrayAdapter idsAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, locationIdArray);
          locationIdsSpinner.setAdapter(idsAdapter);

          for (int j = 0; j < locationIdArray.length; j++) {
            // If several ids match the stored one, the last match stays selected.
            if (locationIdArray[j].equals(sp.getString("com.ebay.redlaser.pref_test_store_id", " "))) {
              locationIdsSpinner.setSelection(j);
            }
          }
          // Tells the merchant listener to keep this id adapter, because replacing it would lose
          // the id selection just made.
          pending[0] = i;

        }
      }

      testLocationsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          String[] locationIdArray = Util.getLocationIdArray(locations[position]);
          final TestLocationObject testLocation = locations[position];
          // The restored merchant keeps the ids and selection set above.
          if (position != pending[0]) {
            ArrayAdapter idsAdapter = new ArrayAdapter(AdminPanelActivity.this, android.R.layout.simple_spinner_dropdown_item, locationIdArray);
            locationIdsSpinner.setAdapter(idsAdapter);
          }
          // Cleared after one use, so a later pick of the same merchant rebuilds the id list.
          pending[0] = -1;
          // The first call comes from layout, so the id it shows is not written to the prefs.
          pending[1] = firstMerchantCall[0] ? locationIdsSpinner.getSelectedItemPosition() : -1;
          firstMerchantCall[0] = false;


          // Replaced on every merchant selection, so the captured testLocation always belongs to
          // the current merchant. Trace: layout calls the merchant listener with 3, the adapter is
          // kept and pending[1] = 2; layout then calls this listener with 2, which returns without
          // writing.
          locationIdsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
              // mTestLocation is updated even for the layout call, before the early return.
              mTestLocation = testLocation.getLocations()[position];
              boolean fromLayout = position == pending[1];
              pending[1] = -1;
              if (fromLayout) {
                return;
              }
              // Expects latlon in the form lat,lon; only the first two parts are used.
              String[] coords = mTestLocation.getLatlon().split(",");
              SharedPreferences.Editor ed = getSharedPreferences("redlaser_prefs", Context.MODE_PRIVATE).edit();
              ed.putString("com.ebay.redlaser.pref_custom_location_lat", coords[0]);
              ed.putString("com.ebay.redlaser.pref_custom_location_lon", coords[1]);

              // Storing the merchant and location names lets the next onResponseReceived preselect
              // this choice.
              ed.putString("com.ebay.redlaser.pref_test_store_merch", mTestLocation.getMerchantName());
              ed.putString("com.ebay.redlaser.pref_test_store_id", mTestLocation.getLocationName());
              ed.commit();
              // Refills the latitude and longitude fields so they show the coordinates just
              // stored.
              EditText latText = (EditText) AdminPanelActivity.this.findViewById(R.id.latitude);
              EditText lonText = (EditText) AdminPanelActivity.this.findViewById(R.id.longitude);
              latText.setText(coords[0]);
              lonText.setText(coords[1]);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
          });
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
      });
    }
  }

  public void onLocationFailed() {
  }

  public boolean isActive() {
    // True only between onResume and onPause.
    return mIsActive;
  }
}
