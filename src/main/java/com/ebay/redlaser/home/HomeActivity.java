/*
 * Hosts the app's main tabbed screen and the start-up work around it. onCreate relaunches in a
 * cleared task when the stored locale changed, registers a local receiver, and gates setup on the
 * EULA. With the EULA accepted it picks a tutorial dialog from preference flags, queues the
 * app-launch request, and calls onLocationAnswered, which fills default preferences and builds the
 * pager via setupScreen; otherwise onEulaAgreedTo runs the same request and setup later. A static
 * reference to the latest instance lets resolvePlayServices start a Play Services resolution from
 * static code. AppLaunchTask stores the sample product codes from the launch response for
 * getSampleUPCs.
 */
package com.ebay.redlaser.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.ParseException;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ebay.redlaser.R;
import com.ebay.redlaser.ScanActivity;
import com.ebay.redlaser.ViewServer;
import com.ebay.redlaser.common.BaseActionBarActivity;
import com.ebay.redlaser.common.RedLaserApplication;
import com.ebay.redlaser.deals.DealsTabFragment;
import com.ebay.redlaser.eula.Eula;
import com.ebay.redlaser.history.HistoryFragment;
import com.ebay.redlaser.history.cache.ImageCache;
import com.ebay.redlaser.history.cache.ImageFetcher;
import com.ebay.redlaser.history.cache.ImageWorker;
import com.ebay.redlaser.history.cache.Utils;
import com.ebay.redlaser.homeTab.HomeTabFragment;
import com.ebay.redlaser.list.ListDialogFragment;
import com.ebay.redlaser.list.ListsFragment;
import com.ebay.redlaser.location.FusedLocationService;
import com.ebay.redlaser.network.DiskCache;
import com.ebay.redlaser.product.ProductDetailsActivity;
import com.ebay.redlaser.tasks.AbstractNetworkAsyncTask;
import com.ebay.redlaser.tasks.AsyncTaskObject;
import com.ebay.redlaser.tasks.NetworkTaskParameters;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;
import com.ebay.redlaser.ui.TutorialDialogFragment;
import com.ebay.redlaser.uicomponents.SwipeViewPager;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.Util;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;
import com.ebay.redlasersdk.RedLaserExtras;
import com.google.android.gms.common.ConnectionResult;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;

public class HomeActivity
        extends BaseActionBarActivity
        implements Eula.OnEulaAgreedTo, ListDialogFragment.ListDialogFragmentListener, IAPITaskExecutor {

    public static final String INTENT_TAB_NUMBER = "tab_num";
    public static final String INTENT_EXTRA_SAMPLE_UPCS = "sampleUPCs";
    public static final String INTENT_EXTRA_SCAN_ON_STARTUP = "scanOnStartup";
    public static final String INTENT_IS_FRESH_LOAD = "is_fresh_load";

    private static final String IMAGE_CACHE_DIR = "thumbs";

    private static final String STATE_TAB = "tab";

    private static final String STATE_TUTORIAL = "tutorial";
    private static final String STATE_TUTORIAL_SCREEN = "screen";

    /**
     * Set in onCreate before the locale check and cleared in onDestroy only while it still points
     * to this instance; resolvePlayServices dereferences it, so it needs a live instance.
     */
    private static HomeActivity mSingleton;

    private ImageWorker mImageWorker;
    private int mImageThumbSize;

    private ActionMode mActionMode;

    private HomeTabFragment mHomeTabFragment;

    /**
     * Kept from onCreate because setupScreen may run later, from onEulaAgreedTo, and restores the
     * tab from it.
     */
    private Bundle mSavedState;

    ProductDetailsActivity.TabsAdapter mTabsAdapter;
    SwipeViewPager mViewPager;
    PageIndicator mIndicator;

    /**
     * Set true by each onPause and never cleared; onResume uses it to re-register the receiver and
     * refill defaults only after a pause.
     */
    private boolean didHitBack = false;
    /**
     * True only when onCreate ran with the EULA accepted and no saved state; it gates the
     * scan-on-start in onLocationAnswered.
     */
    private boolean isFirstCreate = false;

    /**
     * Set when onCreate receives saved state, so that onPageSelected skips tracking for the next
     * selection.
     */
    private boolean isScreenRotate = false;

    /**
     * True while the EULA is pending; onCreateOptionsMenu then returns false, and onEulaAgreedTo
     * clears it.
     */
    private boolean hideOptionsMenu = false;

    private APITaskExecutor mTaskExecutor;

    private String[] mSampleUPCs;

    /**
     * Read from saved state to decide whether to reopen a tutorial screen, and written back in
     * onSaveInstanceState.
     */
    private boolean isTutorialShown = false;
    private int currentDialog = 0;

    /**
     * Returned by isActive, which resolvePlayServices checks before starting a resolution; set in
     * onCreate and cleared in onPause.
     */
    private boolean mIsActive = false;

    /**
     * Registered in onCreate and unregistered in onPause. It is registered again in onResume
     * after a pause.
     */
    private BroadcastReceiver mSampleProdDialogEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the sample-product dialog dismissal is handled; if the first-load tutorial flag
            // is still unset, tutorial screen 1 follows that dialog.
            if (intent.getAction().equals("sample_dialog_dismissed")) {
                Log.d(TAG, "tutorial - sample dialog dismissed");
                if (!getSharedPreferences("redlaser_prefs", Activity.MODE_PRIVATE).getBoolean("pref_startup_first_load", false)) {
                    showStartupScreen(1); //the tutorial screen...
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        mSingleton = this;

        mIsActive = true;

        // Created first because both Eula.show and startAppLaunchTask take it.
        mTaskExecutor = new APITaskExecutor(this, this);

        // Runs before the locale check, so the one-time cache move happens even on an instance
        // that is about to relaunch.
        moveCacheDir();

        SharedPreferences sp = getSharedPreferences("redlaser_prefs", Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = getSharedPreferences("redlaser_prefs", Activity.MODE_PRIVATE).edit();
        String prevLocale = sp.getString("pref_locale", "");
        // An empty stored locale means none was recorded, so no restart happens. Otherwise a
        // changed locale relaunches the same intent in a cleared new task, and onCreate returns
        // without setting up this finishing instance.
        if (!prevLocale.equals("") && !Util.getLocale(this).equals(prevLocale)) {
            finish();
            ed.putString("pref_locale", Util.getLocale(this)).commit();
            Intent intent = getIntent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return;
        }

        // Registered only after the locale check, so a relaunching instance never registers it;
        // onPause unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mSampleProdDialogEventReceiver,
                new IntentFilter("sample_dialog_dismissed"));

        mSavedState = savedInstanceState;

        InstallTracking.testFirstRun(this);

        RedLaserExtras.getDeviceID(getContentResolver());

        // Cleared before show so this instance starts with no stored dialog; onDestroy clears it
        // again.
        Eula.eulaDialog = null;
        // When show returns false the options menu is hidden and the rest of setup waits for
        // onEulaAgreedTo; otherwise the tutorial, launch request and screen are set up here.
        if (!Eula.getInstance().show(this, mTaskExecutor)) {
            hideOptionsMenu = true;
        } else {
            if (savedInstanceState != null) {
                Log.d(TAG, "tutorial - saved instance state is NOT null");
                isTutorialShown = savedInstanceState.getBoolean(STATE_TUTORIAL);

                // After a recreation the tutorial is reopened at the saved screen number instead
                // of being chosen again from preferences.
                if (isTutorialShown) { //if checked, show the current screen
                    currentDialog = savedInstanceState.getInt(STATE_TUTORIAL_SCREEN);
                    showStartupScreen(currentDialog); //current screen
                }
            } else {
                Log.d(TAG, "tutorial - saved instance state is null");

                //tutorial
                boolean first = sp.getBoolean("pref_startup_first_load", false);
                boolean second = sp.getBoolean("pref_startup_second_load", false);

                // Flags are checked in a fixed order and only the first unset one picks a screen:
                // with both load flags set and the loyalty flag unset, screen 4 shows before
                // screen 3, and screen 5 is reached only for en_US.
                if (!first) {
                    showStartupScreen(1);
                } else if (!second) {
                    showStartupScreen(2);
                } else if (!sp.getBoolean("pref_startup_loyalty", false)) {
                    showStartupScreen(4);
                } else if (!sp.getBoolean("pref_startup_lists", false)) {
                    showStartupScreen(3);
                } else if (!sp.getBoolean("pref_startup_instore_alerts", false) && Util.getLocale(this).equals("en_US")) {
                    showStartupScreen(5);
                }
            }
            // The launch request runs only on a fresh creation; a recreation with saved state sets
            // isScreenRotate instead.
            if (savedInstanceState == null) {
                startAppLaunchTask();

                isFirstCreate = true;
            } else {
                isScreenRotate = true;
            }
            // onLocationAnswered builds the screen, so mViewPager exists only after this call.
            onLocationAnswered();
            ViewServer.get(this).addWindow(this);
        }
    }

    /**
     * One-time migration guarded by a preference flag; the flag is committed only after
     * moveCacheDir returns, so a move interrupted before the commit runs again on the next launch.
     */
    private void moveCacheDir() {

        SharedPreferences sp = getSharedPreferences("redlaser_prefs", Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = getSharedPreferences("redlaser_prefs", Activity.MODE_PRIVATE).edit();
        boolean hasMovedCacheDir = sp.getBoolean("pref_moved_cachedir", false);
        if (!hasMovedCacheDir) {
            DiskCache cache = new DiskCache(this);
            cache.moveCacheDir();
            ed.putBoolean("pref_moved_cachedir", true);
            ed.commit();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the clearing and the addWindow done in onCreate.
        Eula.eulaDialog = null;
        ViewServer.get(this).removeWindow(this);

        // A finishing instance must not clear the one that replaced it.
        if (mSingleton == this) {
            mSingleton = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause unregistered the receiver, so it is registered again here; the first resume
        // after onCreate skips this because onCreate already registered it.
        if (didHitBack) {
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    mSampleProdDialogEventReceiver,
                    new IntentFilter("sample_dialog_dismissed"));
        }
        // show is called on every resume, so the EULA check repeats each time the activity
        // returns; only a true result shows the action bar and, after a pause, refills missing
        // default preferences.
        if (Eula.getInstance().show(this, mTaskExecutor)) {
            getSupportActionBar().show();

            if (didHitBack) {
                setupDefaultPrefs(this);
            }

            ViewServer.get(this).setFocusedWindow(this);

        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        mIsActive = false;

        // Records that a pause happened, so onResume re-registers the receiver removed below.
        didHitBack = true;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSampleProdDialogEventReceiver);

        mTaskExecutor.destroyTaskExecutor();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;

        // Returning false keeps the menu from showing while the EULA is pending.
        if (hideOptionsMenu) {
            result = false;
        } else {
            result = super.onCreateOptionsMenu(menu);
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the search item is tracked here; every item, search included, still goes to the
        // base class for handling.
        switch (item.getItemId()) {
            case R.id.menu_search:
                TrackingUtils tu = new TrackingUtils(this);
                TrackingUtils.TrackingEvent event = tu.new TrackingEvent();
                event.eventType = "ANDR.TAPPED_SEARCH";
                event.addEventData("page", "home");
                TrackingService.trackEvent(event);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setHomeTabFragment(HomeTabFragment fragment) {
        mHomeTabFragment = fragment;
    }

    public void hideTabIndicator () {
        findViewById(R.id.indicator).setVisibility(View.GONE);
    }

    public void showTabIndicator () {
        findViewById(R.id.indicator).setVisibility(View.VISIBLE);
    }

    /**
     * Returns one of View's visibility constants, for example View.GONE after hideTabIndicator.
     */
    public int getTabIndicatorVisibility() {
        View v = findViewById(R.id.indicator);
        return v.getVisibility();
    }

    public ActionMode getActionMode() {
        return mActionMode;
    }

    public void setActionMode(ActionMode actionMode) {
        mActionMode = actionMode;
    }

    /**
     * Builds the tabbed layout and is called from onLocationAnswered; it must run before anything
     * touches mViewPager or mIndicator.
     */
    private void setupScreen() {
        setContentView(R.layout.home);

        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(IMAGE_CACHE_DIR);
        // Integer math multiplies first: a memory class of 48 gives 1024*1024*48/3 = 16,777,216.
        cacheParams.memCacheSize = 1024 * 1024 * Utils.getMemoryClass(this) / 3;
        RedLaserApplication app = (RedLaserApplication) getApplication();
        ImageWorker iw = app.getImageWorker();
        // The image worker lives on the application object and is built once; when one already
        // exists it is reused and mImageWorker stays null in this instance.
        if (iw == null) {
            mImageWorker = new ImageFetcher(this, mImageThumbSize);
            mImageWorker.setLoadingImage(R.drawable.no_image);
            mImageWorker.setImageFadeIn(false);
            mImageWorker.setImageCache(ImageCache.findOrCreateCache(this, cacheParams));
            app.setImageWorker(mImageWorker);
        }

        // Setup action bar for tabs
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.app_name);

        ActionBar.Tab listsTab;
        ActionBar.Tab dealsTab;
        ActionBar.Tab historyTab;
        ActionBar.Tab homeTab;

        // en_US and en_GB get fully upper-cased labels; other locales get only the first letter
        // capitalised, so "HISTORY" becomes "History". Each label must be non-empty, or
        // substring(0, 1) throws.
        if (Util.getLocale(this).equals("en_US") || Util.getLocale(this).equals("en_GB")) {
            listsTab = actionBar.newTab().setText(getResources().getString(R.string.lists).toUpperCase());
            dealsTab = actionBar.newTab().setText(getResources().getString(R.string.deals).toUpperCase());
            historyTab = actionBar.newTab().setText(getResources().getString(R.string.history).toUpperCase());
            homeTab = actionBar.newTab().setText(getResources().getString(R.string.home).toUpperCase());
        } else {
            String lists = getResources().getString(R.string.lists);
            String deals = getResources().getString(R.string.deals);
            String history = getResources().getString(R.string.history);
            String home = getResources().getString(R.string.home);

            listsTab = actionBar.newTab().setText(lists.substring(0, 1).toUpperCase() + lists.substring(1).toLowerCase());
            dealsTab = actionBar.newTab().setText(deals.substring(0, 1).toUpperCase() + deals.substring(1).toLowerCase());
            historyTab = actionBar.newTab().setText(history.substring(0, 1).toUpperCase() + history.substring(1).toLowerCase());
            homeTab = actionBar.newTab().setText(home.substring(0, 1).toUpperCase() + home.substring(1).toLowerCase());
        }

        mViewPager = (SwipeViewPager) findViewById(R.id.pager);
        mViewPager.setPagingEnabled(false);
        // A limit of 3 keeps pages up to three positions away alive, so all three tabs keep their
        // fragments when switching.
        mViewPager.setOffscreenPageLimit(3);
        mTabsAdapter = new ProductDetailsActivity.TabsAdapter(this, actionBar, mViewPager);
        // The add order fixes the page indexes used in onPageSelected: 0 home, 1 history, 2 deals
        // for en_US or lists elsewhere.
        mTabsAdapter.addTab(homeTab, HomeTabFragment.class);
        mTabsAdapter.addTab(historyTab, HistoryFragment.class);
        if (Util.getLocale(this).equals("en_US")) {
            mTabsAdapter.addTab(dealsTab, DealsTabFragment.class);
        } else {
            mTabsAdapter.addTab(listsTab, ListsFragment.class);
        }

        mIndicator = (TabPageIndicator)findViewById(R.id.indicator);
        mIndicator.setViewPager(mViewPager);
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Any scroll ends an open action mode so it does not carry over to another page.
                if (mActionMode != null) {
                    mActionMode.finish();
                }
            }

            @Override
            public void onPageSelected(int page) {
                // While isScreenRotate is set the selection is not tracked; the flag is cleared on
                // every selection, so only the first one after a recreation is skipped.
                if (!isScreenRotate) {
                    TrackingUtils tu = new TrackingUtils(HomeActivity.this);
                    TrackingUtils.TrackingEvent event = tu.new TrackingEvent();
                    event.eventType = "ANDR.TAB_SELECTED";
                    switch (page) {
                        case 0:
                            event.addEventData("tab", "Home");
                            break;
                        case 1:
                            event.addEventData("tab", "History");
                            break;
                        case 2:
                            // Page 2 is labelled with the same locale test used when the tabs were
                            // added, keeping the event in step with the adapter.
                            if (Util.getLocale(HomeActivity.this).equals("en_US")) {
                                event.addEventData("tab", "Deals");
                            } else {
                                event.addEventData("tab", "Lists");
                            }
                            break;
                    }
                    TrackingService.trackEvent(event);
                }

                isScreenRotate = false;
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        // A saved state wins over the intent. A missing saved tab falls back to index 0. ViewPager
        // clamps out-of-range indexes from the intent.
        if (mSavedState != null) {
            // Restore the previously serialized current tab position.
            mViewPager.setCurrentItem(mSavedState.getInt(STATE_TAB, 0));
        }
        else if (getIntent() != null && getIntent().getExtras() != null &&
                getIntent().getExtras().containsKey(HomeActivity.INTENT_TAB_NUMBER)) {

            int tabNum = getIntent().getExtras().getInt(HomeActivity.INTENT_TAB_NUMBER);
            mViewPager.setCurrentItem(tabNum);
        }
        else {
            mViewPager.setCurrentItem(0);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A tab number in a new intent switches the live pager directly, which needs setupScreen
        // to have run already.
        if (intent != null && intent.getExtras() != null &&
                intent.getExtras().containsKey(HomeActivity.INTENT_TAB_NUMBER)) {
            int tabNum = intent.getExtras().getInt(HomeActivity.INTENT_TAB_NUMBER);
            mViewPager.setCurrentItem(tabNum);
        }

        Bundle extras = intent.getExtras();
        if(extras!=null) {
            String eventtag = extras.getString("com.ebay.redlaser.intent_extra_eventname");
            if(eventtag!=null) {
                TrackingUtils tu = new TrackingUtils(this);
                TrackingUtils.TrackingEvent event = tu.new TrackingEvent();

                // Only the two notification tags set a type; any other non-null tag still sends an
                // event with eventType left unset.
                if(eventtag.equals("ANDR.LCL_NTF_VIEWED")) {
                    event.eventType = "ANDR.LCL_NTF_VIEWED";
                } else if(eventtag.equals("ANDR.PUSH_VIEWED")) {
                    event.eventType = "ANDR.PUSH_VIEWED";
                }

                TrackingService.trackEvent(event);
            }
        }

    }

    /**
     * Null until AppLaunchTask receives a response that carries sample_upcs.
     */
    public String[] getSampleUPCs() {
        return mSampleUPCs;
    }

    /**
     * The number is passed unchanged under arg_screen_type; any value outside 1 to 5 leaves the
     * bundle empty, yet the dialog is still shown.
     */
    private void showStartupScreen(int screenType) {
        Bundle args = new Bundle();
        switch (screenType) {
            case 1:
                args.putInt("arg_screen_type", 1);
                break;
            case 2:
                args.putInt("arg_screen_type", 2);
                break;
            case 3:
                args.putInt("arg_screen_type", 3);
                break;
            case 4:
                args.putInt("arg_screen_type", 4);
                break;
            case 5:
                args.putInt("arg_screen_type", 5);
                break;
        }

        TutorialDialogFragment tutorialFrag = new TutorialDialogFragment();
        tutorialFrag.setArguments(args);

        tutorialFrag.show(getSupportFragmentManager(), "tutorial");
    }

    @Override
    public void onIconDialogDismiss() {

    }

    /**
     * Called from onCreate and onEulaAgreedTo; defaults are filled before the screen is built, so
     * pref_sos is present when read below.
     */
    public void onLocationAnswered() {
        setupDefaultPrefs(this);
        setupScreen();

        // Check and do SOS Scan
        int sos = getSharedPreferences("redlaser_prefs", Activity.MODE_PRIVATE).getInt("pref_sos", 0);
        // The scanner opens with request code 1 only on a fresh creation whose EULA was already
        // accepted, since isFirstCreate is set on no other path; pref_sos of 0, the default, skips
        // it.
        if (sos == 1 && isFirstCreate) {

            TrackingUtils tu = new TrackingUtils(this);
            TrackingUtils.TrackingEvent event = tu.new TrackingEvent();
            event.eventType = "ANDR.TAPPED_SCAN";
            TrackingService.trackEvent(event);

            Intent intent;
            intent = new Intent(this, ScanActivity.class);
            this.startActivityForResult(intent, 1);
        }
    }

    /**
     * A value of -1 marks a key as missing; each missing key gets its default, 1 for all but
     * pref_sos which gets 0, and keys already set are left alone. All writes go out in one commit
     * at the end.
     */
    public static void setupDefaultPrefs(Activity activity) {

        boolean upgrade = false;
        SharedPreferences sharedPrefs = activity.getSharedPreferences("redlaser_prefs", Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = activity.getSharedPreferences("redlaser_prefs", Activity.MODE_PRIVATE).edit();
        if (sharedPrefs.getInt("pref_upce", -1) == -1) {
            upgrade = true;
            ed.putInt("pref_upce", 1);
        }
        if (sharedPrefs.getInt("pref_ean8", -1) == -1) {
            upgrade = true;
            ed.putInt("pref_ean8", 1);
        }
        if (sharedPrefs.getInt("pref_ean13", -1) == -1) {
            upgrade = true;
            ed.putInt("pref_ean13", 1);
        }
        if (sharedPrefs.getInt("pref_qrcode", -1) == -1) {
            upgrade = true;
            ed.putInt("pref_qrcode", 1);
        }
        if (sharedPrefs.getInt("pref_sound", -1) == -1) {
            upgrade = true;
            ed.putInt("pref_sound", 1);
        }
        if (sharedPrefs.getInt("pref_sos", -1) == -1) {
            upgrade = true;
            ed.putInt("pref_sos", 0);
        }
        if (sharedPrefs.getInt("pref_auto_search", -1) == -1) {
            upgrade = true;
            ed.putInt("pref_auto_search", 1);
        }

        //If defaults were just filled in, backdate the last review prompt
        if (upgrade) {
            // 585000 ms is 9 minutes 45 seconds, so the stored time sits that far in the past.
            ed.putLong("redlaser_review_last_ask", System.currentTimeMillis() - 585000L);
        }

        ed.commit();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // The tab is saved only once setupScreen has created the pager; setupScreen reads it back
        // through mSavedState.
        if (mViewPager != null) {
            outState.putInt(STATE_TAB, mViewPager.getCurrentItem());
        }

        //tutorial
        outState.putBoolean(STATE_TUTORIAL, isTutorialShown);
        outState.putInt(STATE_TUTORIAL_SCREEN, currentDialog);

        super.onSaveInstanceState(outState);
    }

    // Inherited methods from OnEulaAgreedTo
    @Override
    public void onEulaAgreedTo() {
        // Runs the steps onCreate skipped while the EULA was pending: show the bar, re-enable the
        // menu, send the launch request, then build the screen.
        getSupportActionBar().show();
        hideOptionsMenu = false;

        startAppLaunchTask();

        onLocationAnswered();
    }

    private void startAppLaunchTask() {
        try {

            String sdkver = RedLaserExtras.getRedLaserSDKVersion();

            NetworkTaskParameters params = new NetworkTaskParameters();
            // The URL joins the shared API parameters with the device id, the SDK version and a
            // fixed about-version value; a MalformedURLException is only logged and no request is
            // queued.
            params.url = new URL(Util.getAPICommonParams("applaunch", this) + "&androidId=" +
                    RedLaserExtras.getDeviceID(this.getContentResolver()) +
                    "&sdkver=" + sdkver + "&aboutVersionId=20110126");
            params.isRLService = true;
            params.cacheFileName = "AppLaunch.rl";

            AppLaunchTask task = new AppLaunchTask(this);
            AsyncTaskObject obj = new AsyncTaskObject(params, task);
            // The call is queued first, then the executor is told to run its queue.
            mTaskExecutor.addAPICall(obj);
            mTaskExecutor.executeAPICalls();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponseReceived(Object result) {
        //do nothing, but required by interface
    }

    @Override
    public boolean isActive() {
        return mIsActive;
    }

    @Override
    public void onLocationFailed() {
        //do nothing, but required by interface
    }

    public static void resolvePlayServices(ConnectionResult connectionResult) {
        // Acts only while the stored instance reports itself active, because the resolution is
        // started from that activity.
        if (mSingleton.isActive()) {
            try {
                // The request code comes back in onActivityResult.
                connectionResult.startResolutionForResult(mSingleton, FusedLocationService.CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    private class AppLaunchTask extends AbstractNetworkAsyncTask {

        public AppLaunchTask(Activity activity) {
            super(activity);
        }

        @Override
        protected Object parseResponse(Object response) throws ParseException, JSONException {

            AppLaunchResultsParser.AppLaunch appLaunch = null;
            try {
                // The raw response is cast to String; an IOException is logged and yields null,
                // while JSON errors propagate to the base task.
                appLaunch = new AppLaunchResultsParser().parseAppLaunchInfoResult((String) response);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return appLaunch;
        }

        @Override
        protected void onPostExecute(Object result) {

            // A null result, from a null response or a logged IOException, leaves mSampleUPCs
            // unchanged; super runs either way.
            if (result != null) {
                AppLaunchResultsParser.AppLaunch appLaunch = (AppLaunchResultsParser.AppLaunch) result;

                mSampleUPCs = appLaunch.getSampleUpcs();
            }

            super.onPostExecute(result);
        }

    }

}
