/*
 * Shows one local store's details and deal sets. The store passed in the launching intent supplies
 * the merchant and location ids for a "locdetail" API request. The request runs through
 * APITaskExecutor. GetLocDetailsTask.onPostExecute parses the reply into mLocation and mDealsets,
 * then calls setStoreDetails to fill the header and the action buttons and setDealsetList to build
 * a list sectioned by availability. The three fields are shared across the lifecycle methods and
 * saved to instance state, so onResume redraws from them instead of requesting again once all
 * three are set. The map button works in two steps: requestLastLocation, then
 * onLastLocationReceived opens directions.
 */
package com.ebay.redlaser.deals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.ebay.redlaser.R;
import com.ebay.redlaser.common.BaseActionBarActivity;
import com.ebay.redlaser.common.Constants;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.common.RedLaserApplication;
import com.ebay.redlaser.history.cache.ImageWorker;
import com.ebay.redlaser.instore.Aisle411MapActivity;
import com.ebay.redlaser.location.ILocationConnectionListener;
import com.ebay.redlaser.location.LocationUtils;
import com.ebay.redlaser.loyaltycards.AddCardActivity;
import com.ebay.redlaser.loyaltycards.CardDetailsActivity;
import com.ebay.redlaser.tasks.AbstractNetworkAsyncTask;
import com.ebay.redlaser.tasks.AsyncTaskObject;
import com.ebay.redlaser.tasks.NetworkTaskParameters;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;
import com.ebay.redlaser.uicomponents.SectionsIndexerObject;
import com.ebay.redlaser.uicomponents.SeparatedArrayAdapter;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.ImageUtils;
import com.ebay.redlaser.utils.Util;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Implements IAPITaskExecutor so the task executor can call back, and ILocationConnectionListener
 * so the last-location request from the map button reports back through onLastLocationReceived.
 */
public class LocalStoreDetailsActivity extends BaseActionBarActivity
    implements IAPITaskExecutor, ILocationConnectionListener {

    /**
     * Extra key under which the caller must put the store as a Parcelable; onResume reads it into
     * mStore with getParcelable.
     */
    public static final String INTENT_EXTRA_LOCALSTORE = "localstore";

    /**
     * Store handed in by the caller; its merchant id, location id and name feed the request URL,
     * tracking events and the intents for the deal and loyalty screens.
     */
    private LocationObject mStore;
    /**
     * Location details parsed from the API reply; the source of the address, phone, hours,
     * coordinates and in-store map flag shown by setStoreDetails.
     */
    private LocationObject mLocation;
    /**
     * Deal sets parsed from the same reply as mLocation and shown by setDealsetList.
     */
    private DealSetObject[] mDealsets;

    /**
     * Loading placeholder, hidden by setDealsetList once the deal list is filled.
     */
    private ViewStub mLoadingStub;
    /**
     * Created once in onCreate and torn down in every onPause.
     */
    private APITaskExecutor mTaskExecutor;

    /**
     * Bundle keys used by onSaveInstanceState and read back by onRestoreInstanceState.
     */
    private static final String STATE_LOCATION = "location";
    private static final String STATE_DEALSETS = "dealsets";
    private static final String STATE_STORE = "store";

    /**
     * Tag sent with the last-location request; onLastLocationReceived opens directions only for a
     * reply carrying this tag.
     */
    private static final String TAG_GET_MAPS_DIRECTIONS = "get_maps_directions";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Deletes any in-store map files left on disk before the screen is built; onDestroy
        // deletes them again.
        cleanAisle411Files();

        // The activity is passed both as its context and as the callback receiver for queued
        // calls.
        mTaskExecutor = new APITaskExecutor(this, this);

        setContentView(R.layout.localstore_details_view);

        mLoadingStub = (ViewStub) findViewById(R.id.loading_view);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // get the bundle with the store location info
        Bundle extras = getIntent().getExtras();

        // A request is sent only when extras exist and at least one of the three fields is still
        // null. After a state restore all three are set, so the else branch redraws without the
        // network. With no extras and missing data, neither branch runs.
        if((extras != null) &&
            (mLocation == null || mDealsets == null || mStore == null)) {

            // pull the location details from the extras
            mStore = extras.getParcelable(INTENT_EXTRA_LOCALSTORE);

            getSupportActionBar().setTitle(mStore.getMerchantName());

            try {
                // send the location detail request
                NetworkTaskParameters params = new NetworkTaskParameters();
                // The common API parameters for "locdetail" get the store ids appended; merchant
                // id 12 and location id 34 add "&merchantId=12&locationId=34".
                params.url = new URL(Util.getAPICommonParams("locdetail", this) +
                    "&merchantId=" + mStore.getMerchantId() +
                    "&locationId=" + mStore.getLocationId());
                params.isRLService = true;
                params.doShowNetworkError = true;
                params.doFinishOnDismissError = true;

                GetLocDetailsTask task = new GetLocDetailsTask(this);

                // The task is wrapped with its parameters and queued; executeAPICalls then runs
                // the queue, and the reply arrives in GetLocDetailsTask.onPostExecute.
                AsyncTaskObject obj = new AsyncTaskObject(params, task);
                mTaskExecutor.addAPICall(obj);

                mTaskExecutor.executeAPICalls();
            } catch (MalformedURLException e) {
                // A bad URL is only logged, so no call is queued and the screen keeps its current
                // views.
                e.printStackTrace();
            }
        } else if((mLocation != null) && (mDealsets != null) && (mStore != null)) {
            setStoreDetails();
            setDealsetList(mDealsets);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved until all three fields exist, so a screen recreated while loading finds
        // them null and onResume sends the request again.
        if(mLocation != null && mDealsets != null && mStore != null) {
            // save the location parcelable
            outState.putParcelable(STATE_LOCATION, mLocation);
            // save the dealsets
            outState.putParcelableArray(STATE_DEALSETS, mDealsets);
            // save the store parcelable
            outState.putParcelable(STATE_STORE, mStore);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // onRestoreInstanceState runs before onResume, so these values are in place when onResume
        // checks them; a missing key gives null.
        mLocation = savedInstanceState.getParcelable(STATE_LOCATION);
        mStore = savedInstanceState.getParcelable(STATE_STORE);

        // The bundle returns a Parcelable[], which cannot be cast to DealSetObject[] as a whole,
        // so each element is cast on its own. An empty or missing array leaves mDealsets null, and
        // onResume then requests again.
        Parcelable[] dealsetsArray = savedInstanceState.getParcelableArray(STATE_DEALSETS);

        if(dealsetsArray != null && dealsetsArray.length > 0) {
            mDealsets = new DealSetObject[dealsetsArray.length];

            for(int i = 0; i < dealsetsArray.length; i++) {
                mDealsets[i] = (DealSetObject) dealsetsArray[i];
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the in-store map files when the activity is destroyed.
        cleanAisle411Files();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops queued calls and location listening while paused. A pending directions request is
        // dropped, and the map button stays disabled until setStoreDetails runs again from
        // onResume.
        mTaskExecutor.destroyTaskExecutor();
        LocationUtils.stopListeningForConnection(this, this);
    }

    /**
     * Deletes up to four cached files: the imap, map and db paths supplied by Aisle411MapActivity,
     * plus the stores cache file in the external cache directory. Each file is removed only if it
     * exists, and the result of delete is ignored.
     */
    private void cleanAisle411Files() {
        File imapFile = new File(Aisle411MapActivity.getAisle411ImapFile(this));
        File mapFile = new File(Aisle411MapActivity.getAisle411MapFile(this));
        File dbFile = new File(Aisle411MapActivity.getAisle411DbFile(this));
        File storesFile = new File(com.ebay.redlaser.history.cache.Utils.getExternalCacheDir(this), Aisle411MapActivity.AISLE411_CACHEFILE);
        if (imapFile.exists()) {
            imapFile.delete();
        }
        if (mapFile.exists()) {
            mapFile.delete();
        }
        if (dbFile.exists()) {
            dbFile.delete();
        }
        if(storesFile.exists()){
        	storesFile.delete();
        }
    }

    /**
     * Needs mLocation and mStore to be set; it is called from onPostExecute only after a
     * successful parse, and from onResume only when all saved fields are present.
     */
    private void setStoreDetails() {
        // logo image
        ImageView logoImage = (ImageView) findViewById(R.id.logo);
        // name
        TextView storeName = (TextView) findViewById(R.id.store_name);
        // address line 1
        TextView address1 = (TextView) findViewById(R.id.address1);
        // address line 2
        TextView address2 = (TextView) findViewById(R.id.address2);
        // phone number
        TextView phoneNumber = (TextView) findViewById(R.id.phone_number);

        // load the store logo
        ImageWorker imageWorker = ((RedLaserApplication) getApplication()).getImageWorker();
        // Loads the logo through the application's shared ImageWorker.
        ImageUtils.setImage(imageWorker, this, mLocation.getLogoUrl(), logoImage);
        // set the store name
        storeName.setText(mLocation.getMerchantName());
        // set the address line 1
        address1.setText(mLocation.getAddress());
        // set the address line 2
        address2.setText(mLocation.getCity() + ", " +
            mLocation.getState() + ". " + mLocation.getPostal());
        // set the phone number
        phoneNumber.setText(mLocation.getPhone());

        // phone/maps/loyalty button layout
        LinearLayout optionsLayout = (LinearLayout) findViewById(R.id.options_layout);
        // The phone/map/hours row is made visible only here, once details exist.
        optionsLayout.setVisibility(View.VISIBLE);

        // In landscape the buttons are stacked vertically and the hours divider is hidden when an
        // in-store map button will appear. Otherwise the buttons run horizontally with the divider
        // shown. Portrait keeps the layout as inflated.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (mLocation.hasInstoreMap()) {
                optionsLayout.setOrientation(LinearLayout.VERTICAL);
                View hoursDivider = findViewById(R.id.hours_divider);
                hoursDivider.setVisibility(View.GONE);
            } else {
                optionsLayout.setOrientation(LinearLayout.HORIZONTAL);
                View hoursDivider = findViewById(R.id.hours_divider);
                hoursDivider.setVisibility(View.VISIBLE);
            }
        }
        
        // phone button
        final LinearLayout phone = (LinearLayout) findViewById(R.id.phone_button);

        // The phone button works only for a non-empty number; otherwise its icon and label are
        // greyed out and the listener is removed.
        if(mLocation.getPhone() != null && mLocation.getPhone().length() != 0) {
            phone.setEnabled(true);
            phone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // make sure we can't click twice
                    phone.setEnabled(false);
                    TrackingUtils.TrackingEvent event = new TrackingUtils(LocalStoreDetailsActivity.this).new TrackingEvent();
                    // Each tap is tracked with an event type and the merchant name.
                    event.eventType = "ANDR.STLD_CL_T";
                    event.addEventData("m_name", mStore.getMerchantName());
                    TrackingService.trackEvent(event);
                    // dial the phone number
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + mLocation.getPhone()));
                    startActivity(intent);
                }
            });
        } else {
            ImageView phoneImage = (ImageView) findViewById(R.id.phone_image);
            phoneImage.setEnabled(false);
            TextView phoneText = (TextView) findViewById(R.id.phone_text);
            phoneText.setTextColor(getResources().getColor(R.color.disabled_gray));
            phone.setEnabled(false);
            phone.setOnClickListener(null);
        }

        // map button
        final LinearLayout map = (LinearLayout) findViewById(R.id.map_button);

        // Without store coordinates there is nothing to route to, so the button starts disabled
        // and the listener below cannot fire.
        if(mLocation.getLatlon() == null) {
            map.setEnabled(false);
        }

        map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // make sure we can't click twice
                map.setEnabled(false);
                TrackingUtils.TrackingEvent event = new TrackingUtils(LocalStoreDetailsActivity.this).new TrackingEvent();
                event.eventType = "ANDR.STLD_DR_T";
                event.addEventData("m_name", mStore.getMerchantName());
                TrackingService.trackEvent(event);
                // request the current location to build the directions
                LocationUtils.requestLastLocation(LocalStoreDetailsActivity.this, LocalStoreDetailsActivity.this, TAG_GET_MAPS_DIRECTIONS);
            }
        });

        // store hours button
        final LinearLayout clock = (LinearLayout) findViewById(R.id.hours_button);

        // The hours button works only when the hours text is non-empty; otherwise it is greyed out
        // like the phone button.
        if(mLocation.getHours() != null && mLocation.getHours().length() != 0) {
            clock.setEnabled(true);
            clock.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // make sure we can't click twice
                    clock.setEnabled(false);

                    // show a dialog with the store's hours
                    if(mLocation.getHours() != null) {
                        TrackingUtils.TrackingEvent event = new TrackingUtils(LocalStoreDetailsActivity.this).new TrackingEvent();
                        event.eventType = "ANDR.STLD_HR_T";
                        event.addEventData("m_name", mStore.getMerchantName());
                        TrackingService.trackEvent(event);
                        LayoutInflater dialogInflater = LayoutInflater.from(LocalStoreDetailsActivity.this);
                        View dialogView = dialogInflater.inflate(R.layout.dialog_hours, null);

                        TextView daysText = (TextView) dialogView.findViewById(R.id.days);
                        TextView timesText = (TextView) dialogView.findViewById(R.id.times);

                        String fullHoursStr = mLocation.getHours();
                        String daysStr = "";
                        String timesStr = "";

                        // Each line must be a day token, whitespace, then the times. The times are
                        // the text after the day token, split on that token, and keep their
                        // leading whitespace. "Mon 9am-5pm" gives day "Mon" and times " 9am-5pm".
                        // A line with nothing after the day has no element 1 in timeSplitStr, so
                        // its times are left empty.
                        String[] s = fullHoursStr.split("\n");
                        for (int i = 0; i < s.length; i++) {
                            // The day token is reused as a regular expression in the next split,
                            // so any regex characters in it act as syntax. Only the text up to the
                            // token's next appearance on the line is kept as times.
                            String[] daySplitStr = s[i].split("\\s");
                            String[] timeSplitStr = s[i].split(daySplitStr[0]);
                            // Each line adds one row to both strings, so the days and times
                            // TextViews line up row by row.
                            daysStr += daySplitStr[0] + "\n";
                            timesStr += (timeSplitStr.length > 1 ? timeSplitStr[1] : "") + "\n";
                        }

                        daysText.setText(daysStr);
                        timesText.setText(timesStr);

                        // create the dialog dynamically/programmatically
                        AlertDialog.Builder builder = new AlertDialog.Builder(LocalStoreDetailsActivity.this);
                        builder.setTitle(getResources().getString(R.string.hours));
                        builder.setView(dialogView);

                        builder.setPositiveButton(getResources().getString(R.string.button_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                        });

                        AlertDialog dialog = builder.create();
                        dialog.show();

                        // Set after show, but it fires on any dismissal, by OK or by back, and
                        // re-enables the hours button that the tap disabled.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                clock.setEnabled(true);
                            }
                        });
                    }
                }
            });
        } else {
            ImageView clockImage = (ImageView) findViewById(R.id.hours_image);
            clockImage.setEnabled(false);
            TextView clockText = (TextView) findViewById(R.id.hours_text);
            clockText.setTextColor(getResources().getColor(R.color.disabled_gray));
            clock.setEnabled(false);
            clock.setOnClickListener(null);
        }

        // loyalty button
        final LinearLayout loyalty = (LinearLayout) findViewById(R.id.loyalty_button);
        // The loyalty button has no one-tap disable; each tap runs the lookup again.
        loyalty.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                performLoyaltyCardAction();
            }
        });

        // in-store map button
        final LinearLayout instoreButton = (LinearLayout) findViewById(R.id.storemap_button);

        View mapsDivider = findViewById(R.id.storemap_divider);

        // The in-store map is offered only when the location has one and the API level is at least
        // 14; otherwise the button and its divider are removed from the layout.
        if (mLocation.hasInstoreMap() && Constants.API_LEVEL >= 14) {
            instoreButton.setVisibility(View.VISIBLE);
            mapsDivider.setVisibility(View.VISIBLE);
            instoreButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // disable this button so it can't be clicked again
                    instoreButton.setEnabled(false);

                    // launch a new instore maps activity
                    Intent intent = new Intent(LocalStoreDetailsActivity.this, Aisle411MapActivity.class);
                    // pass in the location object
                    intent.putExtra("com.ebay.redlaser.intent.LOCATION_OBJECT", mLocation);
                    startActivity(intent);

                    // track user tapping on the store map button
                    TrackingUtils.TrackingEvent event = new TrackingUtils(LocalStoreDetailsActivity.this).new TrackingEvent();
                    // Unlike the other button events, this one carries no merchant name.
                    event.eventType = "ANDR.STLD_SM_T";
                    TrackingService.trackEvent(event);
                }
            });
        } else {
            instoreButton.setVisibility(View.GONE);
            mapsDivider.setVisibility(View.GONE);
        }

        // Every button but a map button without a store position ends enabled, including ones
        // disabled above or by an earlier tap. This
        // method runs again from onResume and onPostExecute, which is what re-enables the map,
        // phone and in-store buttons after their one-tap disable.
        phone.setEnabled(true);
        map.setEnabled(mLocation.getLatlon() != null);
        clock.setEnabled(true);
        loyalty.setEnabled(true);
        instoreButton.setEnabled(true);
    }

    /**
     * Called only from onLastLocationReceived. It builds a maps URL from the current position to
     * the store's latlon string; latitude 37.5 and longitude -122.1 give "saddr=37.5,-122.1".
     * ACTION_VIEW hands the URL to whichever app handles it.
     */
    private void getGoogleMapsDirections(Location location) {
        String latlon = location.getLatitude() + "," + location.getLongitude();

        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?saddr=" + latlon + "&daddr=" + mLocation.getLatlon()));

        startActivity(intent);
    }
    
    /**
     * Looks up saved loyalty cards by merchant name. With no result it opens the add-card screen
     * with the merchant's name, id and logo. With a single id it opens that card's details at
     * once. With several ids it shows a chooser listing the card numbers.
     */
    private void performLoyaltyCardAction() {
        // check to see if there is a loyalty card for this store
        final long[] dbRowIds = DatabaseHelper.getInstance(LocalStoreDetailsActivity.this).getLoyaltyCard(mStore.getMerchantName());

        if(dbRowIds != null) {                  
            if(dbRowIds.length > 1) {
                // Card numbers are fetched in the same order as the row ids, so the dialog's
                // "which" index maps straight back to dbRowIds[which].
                String[] cardNumbers = new String[dbRowIds.length];

                for(int i = 0; i < dbRowIds.length; i++) {
                    cardNumbers[i] = DatabaseHelper.getInstance(LocalStoreDetailsActivity.this).getLoyaltyCardNumber(dbRowIds[i]);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(LocalStoreDetailsActivity.this);

                builder.setTitle(getResources().getString(R.string.loyalty_cards));
                builder.setItems(cardNumbers, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TrackingUtils.TrackingEvent event = new TrackingUtils(LocalStoreDetailsActivity.this).new TrackingEvent();
                        event.eventType = "ANDR.STLD_VLC_T";
                        event.addEventData("m_name", mStore.getMerchantName());
                        TrackingService.trackEvent(event);
                        Intent i = new Intent(LocalStoreDetailsActivity.this, CardDetailsActivity.class);
                        i.putExtra("rowId", dbRowIds[which]);
                        startActivity(i);
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                TrackingUtils.TrackingEvent event = new TrackingUtils(LocalStoreDetailsActivity.this).new TrackingEvent();
                event.eventType = "ANDR.STLD_VLC_T";
                event.addEventData("m_name", mStore.getMerchantName());
                TrackingService.trackEvent(event);
                Intent i = new Intent(LocalStoreDetailsActivity.this, CardDetailsActivity.class);
                i.putExtra("rowId", dbRowIds[0]);
                startActivity(i);
            }
        } else {
            TrackingUtils.TrackingEvent event = new TrackingUtils(LocalStoreDetailsActivity.this).new TrackingEvent();
            event.eventType = "ANDR.STLD_ALC_T";
            event.addEventData("m_name", mStore.getMerchantName());
            TrackingService.trackEvent(event);
            // launch the add card screen for this merchant
            Intent intent = new Intent(LocalStoreDetailsActivity.this, AddCardActivity.class);
            intent.putExtra("merchant", mStore.getMerchantName());
            intent.putExtra("merchant_id", mStore.getMerchantId());
            intent.putExtra("logourl", mStore.getLogoUrl());

            startActivity(intent);
        }
    }

    /**
     * Copies the array into an ArrayList for the adapter, hides the loading stub, then sets the
     * adapter and the item-click listener. It is called from onPostExecute and again from onResume
     * on a redraw.
     */
    private void setDealsetList(DealSetObject[] dealsets) {
        final ArrayList<DealSetObject> dealSetArray = new ArrayList<DealSetObject>();

        for(int i = 0; i < dealsets.length; i++) {
            dealSetArray.add(dealsets[i]);
        }

        mLoadingStub.setVisibility(View.GONE);

        final ListView list = (ListView) findViewById(R.id.list);
        // setup the list adapter
        final DealsetArrayAdapter adapter = new DealsetArrayAdapter(
            this, R.layout.localstore_dealset_listitem, dealSetArray);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                    View view, int position, long id) {
                // grab the dealset
                DealSetObject set = dealSetArray.get(position - adapter.getHeaderCount(position));

                TrackingUtils.TrackingEvent event = new TrackingUtils(LocalStoreDetailsActivity.this).new TrackingEvent();
                event.eventType = "ANDR.STLD_DSN_T";
                event.addEventData("m_name", mStore.getMerchantName());
                event.addEventData("ds_name", set.getSetname());
                event.addEventData("st_name", set.getSettype());
                event.addEventData("d_name", set.getDisplayName());
                TrackingService.trackEvent(event);

                // The set type chooses the target screen. The three screens read differently named
                // extras ("merchId" against "merchantId"), so each key must match its target. A
                // set of any other type is tracked but opens nothing.
                if(set.getSettype().equals("SIMPLE_LIST")) {
                    Intent i = new Intent(LocalStoreDetailsActivity.this, StoreDealsActivity.class);
                    i.putExtra("merchId", mStore.getMerchantId());
                    i.putExtra("merchName", mStore.getMerchantName());
                    i.putExtra("dealType", "simpleListDeal");
                    i.putExtra("locationId", mStore.getLocationId());
                    i.putExtra("setName", set.getSetname());
                    i.putExtra("availability", set.getAvailability());

                    startActivity(i);
                } else if(set.getSettype().equals("CATEGORIZED")) {
                    Intent i = new Intent(LocalStoreDetailsActivity.this, LocalStoreCategorizedActivity.class);
                    i.putExtra("merchantId", mStore.getMerchantId());
                    i.putExtra("locationId", mStore.getLocationId());
                    i.putExtra("setName", set.getSetname());
                    i.putExtra("availability", set.getAvailability());

                    startActivity(i);
                } else if(set.getSettype().equals("GRAPHICAL")) {
                    Intent i = new Intent(LocalStoreDetailsActivity.this, LocalStoreGraphicalDealsActivity.class);
                    i.putExtra("merchantName", mStore.getMerchantName());
                    i.putExtra("merchantId", mStore.getMerchantId());
                    i.putExtra("locationId", mStore.getLocationId());
                    i.putExtra("setName", set.getSetname());
                    i.putExtra("locationName", mLocation.getLocationName());

                    startActivity(i);
                }
            }
        });
    }

    /**
     * parseResponse returns the reply unchanged, so onPostExecute receives the raw response and
     * casts it to String.
     */
    private class GetLocDetailsTask extends AbstractNetworkAsyncTask {
        public GetLocDetailsTask(Activity activity) {
            super(activity);
        }

        @Override
        protected Object parseResponse(Object response)
                throws ParseException, JSONException, IOException {
            // the response is already in string format, so just return it
            return response;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A null result skips all parsing, so the loading view stays; super.onPostExecute runs
            // in both cases.
            if(result != null) {
                String jsonResponse = ((String) result);
                // The header and buttons are drawn only when a location parses. The deal sets are
                // parsed and listed either way.
                mLocation = JsonParser.getStoreLocation(jsonResponse);
                if(mLocation != null) {
                    setStoreDetails();
                }

                mDealsets = JsonParser.getDealSets(jsonResponse);
                setDealsetList(mDealsets);
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Adapter that groups the deal sets under headers named for their availability.
     */
    private class DealsetArrayAdapter extends SeparatedArrayAdapter<DealSetObject> {

        public DealsetArrayAdapter(Context context,
                int textViewResourceId, ArrayList<DealSetObject> objects) {
            super(context, textViewResourceId, objects);
        }

        /**
         * Fills mSectionsIndexer by list position with one entry per header row (titled) and one
         * per item row (empty title), each holding the number of headers so far. Only consecutive
         * runs group, so availabilities A, B, A give three headers. For items [A1, A2, B1]: header
         * at 0 (count 0), A1 at 1 and A2 at 2 (count 1), header at 3 (count 1), B1 at 4 (count 2);
         * mSeparatorCount becomes 2.
         */
        @Override
        public void calculateSectionHeaders() {
            String prevAvailability = null;
            int count = 0;
            for(int i = 0; i < mObjects.size(); i++) {
                if(prevAvailability == null) {
                    SectionsIndexerObject indexerObject = new SectionsIndexerObject(mContext);
                    indexerObject.headerCount = count;
                    // The header text is the category name for the availability, upper-cased.
                    indexerObject.headerTitle = DealsetAvailability.getDealsetCategoryName
                        (mContext, mObjects.get(i).getAvailability()).toUpperCase();
                    mSectionsIndexer.put(i + count, indexerObject);
                    count++;
                    prevAvailability = mObjects.get(i).getAvailability();
                } else if(!mObjects.get(i).getAvailability().equals(prevAvailability)){
                    SectionsIndexerObject indexerObject = new SectionsIndexerObject(mContext);
                    indexerObject.headerCount = count;
                    indexerObject.headerTitle = DealsetAvailability.getDealsetCategoryName
                        (mContext, mObjects.get(i).getAvailability()).toUpperCase();
                    mSectionsIndexer.put(i + count, indexerObject);
                    count++;
                    prevAvailability = mObjects.get(i).getAvailability();
                }
                // Every item also gets an entry, whose headerCount gives the offset back to its
                // mObjects index.
                SectionsIndexerObject indexerObject = new SectionsIndexerObject(mContext);
                indexerObject.headerCount = count;
                indexerObject.headerTitle = "";
                mSectionsIndexer.put(i + count, indexerObject);
            }

            mSeparatorCount = count;
        }

        @Override
        protected View getItemView() {
            // Inflated without a parent; the adapter binds it in bindItemView.
            View view = LayoutInflater.from(mContext).inflate(R.layout.localstore_dealset_listitem, null);
            return view;
        }

        @Override
        protected void bindItemView(View view, int position) {
            TextView name = (TextView) view.findViewById(R.id.name);
            // Uses the same header offset as the click listener to find the deal set for this row.
            name.setText(mObjects.get(position - getHeaderCount(position)).getDisplayName());

            View divider = view.findViewById(R.id.divider);

            // The top divider is hidden when the row above is a section header, so no line appears
            // between a header and its first item.
            if(isSectionHeader(position - 1)) {
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Left empty; the location detail reply is handled in GetLocDetailsTask.onPostExecute.
     */
    @Override
    public void onResponseReceived(Object result) {}

    /**
     * Does nothing on failure, so a map button disabled by its tap stays disabled until
     * setStoreDetails runs again.
     */
    @Override
    public void onLocationFailed() {}

    @Override
    public void onLastLocationReceived(String tag, Location location) {
        // Directions open only for this screen's tag, while the activity is active and a location
        // was returned.
        if(tag.equals(TAG_GET_MAPS_DIRECTIONS) && isActive() && location != null) {
            getGoogleMapsDirections(location);
        }
    }

    @Override
    public boolean isActive() {
        // Returns the isActive flag held by the base activity.
        return isActive;
    }
}
