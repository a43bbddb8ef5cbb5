/*
 * Shows a merchant location's deals in a tabbed pager once a deals request has returned. onCreate
 * reads the merchant, location and set name from the intent extras, and onResume starts the
 * request only while no groupings are loaded. GetDealsTask parses the response into groupings,
 * stores them and only then builds the screen, adding a categories tab only when the groupings are
 * non-empty. onPause tears down the task executor, onDestroy empties the circulars cache
 * directory, and the swipe callbacks turn paging on the pager on or off.
 */
package com.ebay.redlaser.deals;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.ebay.redlaser.R;
import com.ebay.redlaser.common.BaseActionBarActivity;
import com.ebay.redlaser.history.cache.Utils;
import com.ebay.redlaser.product.ProductDetailsActivity;
import com.ebay.redlaser.tasks.AbstractNetworkAsyncTask;
import com.ebay.redlaser.tasks.AsyncTaskObject;
import com.ebay.redlaser.tasks.NetworkTaskParameters;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;
import com.ebay.redlaser.uicomponents.OnSwipeChangeListener;
import com.ebay.redlaser.uicomponents.SwipeViewPager;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.Util;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;
import com.viewpagerindicator.TabPageIndicator;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONException;

public class LocalStoreGraphicalDealsActivity extends BaseActionBarActivity implements OnSwipeChangeListener, IAPITaskExecutor {

    public static final String INTENT_EXTRA_MERCHANT_ID = "merchantId";
    public static final String INTENT_EXTRA_LOCATION_ID = "locationId";
    public static final String INTENT_EXTRA_SETNAME = "setName";
    public static final String INTENT_EXTRA_MERCHANT_NAME = "merchantName";
    public static final String INTENT_EXTRA_LOCATION_NAME = "locationName";
    private ProductDetailsActivity.TabsAdapter mTabAdapter;
    private String mLocationId, mLocationName, mMerchantId, mSetName;
    private ArrayList<GroupingObject> mGroupings;
    private SwipeViewPager mViewPager;
    /**
     * Subdirectory appended to the external cache directory; onDestroy deletes the files directly
     * inside it.
     */
    public static final String CIRCULARS_CACHE_DIR = "/circulars";
    private APITaskExecutor mTaskExecutor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per activity instance, with this activity passed both as the context and as
        // the IAPITaskExecutor callback.
        mTaskExecutor = new APITaskExecutor(this, this);
        
        Bundle extras = this.getIntent().getExtras();
        // Without extras the ids stay null, and string concatenation in getGroupings then writes
        // them into the URL as the text "null".
        if (extras != null) {
            mMerchantId = extras.getString(INTENT_EXTRA_MERCHANT_ID);
            mLocationId = extras.getString(INTENT_EXTRA_LOCATION_ID);
            mSetName = extras.getString(INTENT_EXTRA_SETNAME);
            mLocationName = extras.getString(INTENT_EXTRA_LOCATION_NAME);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mGroupings is set only when the task finishes, so each resume before that issues the
        // request again; once a list (even an empty one) is stored, no further request is made.
        if (mGroupings == null) {
            getGroupings();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mTaskExecutor.destroyTaskExecutor();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Remove the cached circular images
        File cacheDir = new File(Utils.getExternalCacheDir(this) + CIRCULARS_CACHE_DIR);
        // listFiles returns null when the directory does not exist, hence the check; only direct
        // children are deleted, and File.delete fails on non-empty subdirectories.
        File[] cachedFiles = cacheDir.listFiles();
        if (cachedFiles != null) {
            for (int i = 0; i < cachedFiles.length; i++) {
                cachedFiles[i].delete();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items added shows an empty options menu.
        return true;
    }

    private void setupScreen() {
        // Called only from GetDealsTask.onPostExecute, so the layout is set after the data
        // arrives, not in onCreate.
        setContentView(R.layout.normal_tab_view);
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.app_name);

        mViewPager = (SwipeViewPager)findViewById(R.id.pager);
        // Keeps up to three pages on each side of the current one alive instead of recreating them
        // while swiping.
        mViewPager.setOffscreenPageLimit(3);

        ActionBar.Tab imagesTab = ab.newTab().setText(getResources().getString(R.string.images).toUpperCase());
        ActionBar.Tab categoriesTab = ab.newTab().setText(getResources().getString(R.string.categories).toUpperCase());

        mTabAdapter = new ProductDetailsActivity.TabsAdapter(this, ab, mViewPager);

        // A null or empty grouping list gives only the images tab, so page index 1 exists only
        // when the categories tab is added.
        if (mGroupings != null && !mGroupings.isEmpty()) {
            mTabAdapter.addTab(imagesTab, CircularsFragment.class);
            mTabAdapter.addTab(categoriesTab, CategoriesFragment.class);
        } else {
            mTabAdapter.addTab(imagesTab, CircularsFragment.class);
        }

        TabPageIndicator mIndicator = (TabPageIndicator)findViewById(R.id.indicator);
        mIndicator.setViewPager(mViewPager);
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int page) {
                // Page 1 is the categories tab; selecting it sends a tracking event carrying the
                // merchant name from the intent extras.
                switch (page) {
                case 1:
                    TrackingUtils trackingUtils = new TrackingUtils(LocalStoreGraphicalDealsActivity.this);
                    TrackingUtils.TrackingEvent trackingEvent = trackingUtils.new TrackingEvent();
                    trackingEvent.eventType = "ANDR.WA_CT_BT_T";
                    trackingEvent.addEventData("m_name", getIntent().getExtras().getString(INTENT_EXTRA_MERCHANT_NAME));
                    TrackingService.trackEvent(trackingEvent);
                    break;
                default:
                    break;
                }

            }

        });
    }

    private void getGroupings() {
        try {
            NetworkTaskParameters params = new NetworkTaskParameters();
            // Parameters are appended without URL encoding, e.g. merchantId 42, locationId 7 and
            // set name x append "&merchantId=42&locationId=7&setname=x".
            params.url = new URL(Util.getAPICommonParams("getdeals", this) + "&merchantId=" + mMerchantId + "&locationId=" + mLocationId + "&setname=" + mSetName);
            params.isRLService = true;
            params.doShowNetworkError = true;
            params.needsLocation = true;
            GetDealsTask task = new GetDealsTask(LocalStoreGraphicalDealsActivity.this);
            AsyncTaskObject apiTask = new AsyncTaskObject(params, task);
            mTaskExecutor.addAPICall(apiTask);
            mTaskExecutor.executeAPICalls();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

    }


    private class GetDealsTask extends AbstractNetworkAsyncTask {

        public GetDealsTask(Activity activity) {
            super(activity);
        }

        @Override
        protected Object parseResponse(Object responseString) throws ParseException, JSONException, IOException {
            // The raw response is cast to String before parsing.
            ArrayList<GroupingObject> groupings = JsonParser.getGroupings((String) responseString);
            return groupings;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Unchecked cast of the parsed list; the screen is built before the base class handles
            // the result.
            mGroupings = (ArrayList<GroupingObject>) result;
            setupScreen();
            super.onPostExecute(result);
        }
    }

    @Override
    public void onSwipeEnabled() {
        // Lets fragments re-enable swiping between pages.
        mViewPager.setPagingEnabled(true);
    }

    @Override
    public void onSwipeDisabled() {
        // Lets fragments block swiping, e.g. while they handle touch gestures themselves.
        mViewPager.setPagingEnabled(false);
    }

    @Override
    public void onResponseReceived(Object result) {
    }

    @Override
    public void onLocationFailed() {
    }

    @Override
    public boolean isActive() {
        // Reports the isActive flag held by the base activity.
        return isActive;
    }
}
