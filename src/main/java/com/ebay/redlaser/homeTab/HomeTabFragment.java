/*
 * Builds the home tab: a popular-products strip, recommended products drawn from the scan history
 * list, a row of personalized or trending deals, and a module for a nearby store. Each section is
 * first filled from a disk cache where it can be. Otherwise a network task is queued on the
 * fragment's APITaskExecutor, and that task's onPostExecute draws the section, but only while
 * mIsActive is true; onResume sets the flag and onPause clears it. Two local broadcasts refresh
 * the history and deals sections. Location requests carry a tag, so onLastLocationReceived can
 * chain check-in, store-detail lookup and module display in that order.
 */
package com.ebay.redlaser.homeTab;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ebay.redlaser.R;
import com.ebay.redlaser.ScanActivity;
import com.ebay.redlaser.common.Constants;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.common.DensityMetricAccessor;
import com.ebay.redlaser.common.RedLaserApplication;
import com.ebay.redlaser.data.DealObject;
import com.ebay.redlaser.data.PopularProductsObject;
import com.ebay.redlaser.data.ProductObject;
import com.ebay.redlaser.data.parse.PopularProductsParser;
import com.ebay.redlaser.deals.DealActivity;
import com.ebay.redlaser.deals.DealInfoObject;
import com.ebay.redlaser.deals.DealSetObject;
import com.ebay.redlaser.deals.JsonParser;
import com.ebay.redlaser.deals.LocalStoreDetailsActivity;
import com.ebay.redlaser.deals.LocationObject;
import com.ebay.redlaser.deals.StoreDealsActivity;
import com.ebay.redlaser.deals.Utils;
import com.ebay.redlaser.history.cache.ImageWorker;
import com.ebay.redlaser.home.HomeActivity;
import com.ebay.redlaser.instore.Aisle411MapActivity;
import com.ebay.redlaser.instore.CheckinObject;
import com.ebay.redlaser.instore.CheckinParser;
import com.ebay.redlaser.location.ILocationConnectionListener;
import com.ebay.redlaser.location.LocationUtils;
import com.ebay.redlaser.loyaltycards.CardDetailsActivity;
import com.ebay.redlaser.loyaltycards.LoyaltyCardsHomeActivity;
import com.ebay.redlaser.network.DiskCache;
import com.ebay.redlaser.product.ProductDetailsActivity;
import com.ebay.redlaser.product.ProductRelatedParser;
import com.ebay.redlaser.recommended.RecommendedActivity;
import com.ebay.redlaser.search.SearchHistoryActivity;
import com.ebay.redlaser.search.UpcUtility;
import com.ebay.redlaser.tasks.AbstractNetworkAsyncTask;
import com.ebay.redlaser.tasks.AsyncTaskObject;
import com.ebay.redlaser.tasks.NetworkTaskParameters;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.CacheUtils;
import com.ebay.redlaser.utils.ImageUtils;
import com.ebay.redlaser.utils.Util;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

/**
 * isActive and onResponseReceived are the IAPITaskExecutor methods, and this fragment is passed to
 * the executor in onCreate. Location results come back through the ILocationConnectionListener
 * callbacks, tagged with TAG_CHECKIN or TAG_INSTORE_MODULE.
 */
public class HomeTabFragment extends SherlockFragment implements IAPITaskExecutor,ILocationConnectionListener{

	private static final String TAG = "HomeTabFragment";
	private View mHomeTabView;

	private ViewStub mLoadingStub;
	private ViewStub mRecLoadingStub;
	private LinearLayout mPopularLinearLayout;
	private LinearLayout mRecommendedLayout;
	
	/**
	 * Kept so onPause can cancel a popular-products download that is still running.
	 */
	private DownloadPopularProdsTask mDownloadPopularProductsTask;
	private APITaskExecutor mTaskExecutor;
	private SQLiteDatabase mDb;
	private Context mContext;
	private ImageWorker mImageWorker;
	/**
	 * Screen density read once in onCreate; the cache file names for popular products, related
	 * products and top deals are derived from it, so each density reads and writes its own cache
	 * files.
	 */
	private int dpi;
	/**
	 * Cache file that updatePopularProducts gives to the download task; it comes from the same
	 * CacheUtils call that loadPopularFromCache uses to read the data back.
	 */
	private String ppCacheFileName;
	/**
	 * Up to ten history barcodes, from the last updateMostRecentBarcodes run, whose rows have an
	 * image URL and a type other than 16. A fresh query is compared against it to decide whether
	 * related products must be fetched again, and its order sets the order of the recommended
	 * rows.
	 */
	private ArrayList<String> mMostRecentBarcodes = new ArrayList<String>();
	/**
	 * Kept so onPause can cancel a related-products download that is still running.
	 */
	private DownloadRelatedProdTask mRelatedProductsTask;
	/**
	 * Set after the popular items are added to mPopularLinearLayout; later setPopularProducts
	 * calls add nothing, so the strip is filled at most once per fragment instance.
	 */
	private boolean mIsPopularAdded=false;
	/**
	 * True between onResume and onPause; the async callbacks check it through isActive before
	 * touching views.
	 */
	private boolean mIsActive = false;
	
	private static final String TAG_INSTORE_MODULE = "instore_module";

    /**
     * Deals the deals row will show, set from a cache file or by either deals task and then read
     * by setupRecommendedDealsView.
     */
    private ArrayList<DealObject> mDeals;

    private DownloadRecommendedDealsTask mRecommendedDealsTask;

    LinearLayout mEmptyHistoryView;
	LinearLayout mRecommendedTitleView;
	View mRecommendedTitleLine;
	HorizontalScrollView mRecommendedView;
	/**
	 * Row id of the list named 'History', found or created by setupDb.
	 */
	long historyListId;
	/**
	 * The three lists below are the query keys built by loadQueryData: deals as
	 * "source:dealId:action", history as "barcode:action", and merchant ids of loyalty cards added
	 * in the last day. loadRecommendedDeals sends them as request parameters, and the see-all link
	 * passes them to the deals screen.
	 */
	private ArrayList<String> mRecentDealIds = new ArrayList<String>();
	private ArrayList<String> mRecentUpcs = new ArrayList<String>();
	private ArrayList<String> mRecentMerchants = new ArrayList<String>();

    private ViewStub mRecDealsLoadingStub;

    private static final String TAG_RECOMMENDED_DEALS_FRAGMENT = "recommended_deals";
	
	/**
	 * Bundle keys
	 */
	private static final String STATE_CHECKIN_LOCATION ="checkin_location";

	private static final String STATE_CHECKIN_DEALSETS = "checkin_dealsets";

    private static final String TAG_CHECKIN ="checkin";
	
	/**
	 * Location 
	 */
	private LocationObject mCheckinLocation;
	/**
	 * Deal sets of the checked-in store, taken from the location-detail response; saved and
	 * restored across configuration changes together with mCheckinLocation.
	 */
	private DealSetObject[] mCheckinDealsets;
    /**
     * Non-null only while the in-store module is attached to full_view; onResume skips a new
     * location request while it is set.
     */
    View mInStoreModule;

    /**
     * Set when deal recommendations change while the tab is not active; the next
     * loadRecommendedDealsFromCache then skips the caches and fetches.
     */
    private boolean updateRecommendedDeals = false;

    /**
     * Refreshes the history-driven sections when the history changes, and drops the broadcast
     * while the tab is not active. Registered in onActivityCreated and unregistered in onDetach.
     */
    private BroadcastReceiver mDbUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("intent_history_db_update")) {
                if(!isActive()) {
                    return;
                }
                updateRecommendedView();
            }
        }
    };

    /**
     * Registered in onActivityCreated and unregistered only in onDestroy, so it still receives
     * broadcasts while the tab is paused; that is how it can set the pending-update flag below.
     */
    private BroadcastReceiver mDealsUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("intent_deal_rec_db_update") && isActive()) {
                loadRecommendedDealsFromCache();
            }
            else if(intent.getAction().equals("intent_deal_rec_db_update") && !isActive()) {
                //If this home tab fragment was not visible when
                //the broadcast intent for recommended deals update was received,
                //raise a flag and when the fragment is next foreground,
                //fetch and show new set of recommended deals
                updateRecommendedDeals = true;
            }

        }
    };

    /**
     * Restores the checked-in store, creates the task executor, registers this fragment with its
     * host and opens the database. The cast to HomeActivity means the host must be that activity,
     * or a ClassCastException follows.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			mCheckinLocation = savedInstanceState.getParcelable(STATE_CHECKIN_LOCATION);
			// getParcelableArray returns a Parcelable[], so the elements are cast one by one into
			// a new DealSetObject[]; casting the array itself would fail at runtime. A null or
			// empty array leaves mCheckinDealsets null.
			Parcelable[] parcels = savedInstanceState.getParcelableArray(STATE_CHECKIN_DEALSETS);
			if (parcels != null && parcels.length > 0){
				mCheckinDealsets = new DealSetObject[parcels.length];
				for (int i=0;i<parcels.length;i++) {
					mCheckinDealsets[i] = (DealSetObject) parcels[i];
				}
			}
		}
		mTaskExecutor = new APITaskExecutor(getActivity(), this);
	    ((HomeActivity)getActivity()).setHomeTabFragment(this);
		mContext = getActivity();

		dpi = DensityMetricAccessor.getInstance().getDensityDpi(getActivity());

		ppCacheFileName = new CacheUtils().getPopularProdsCacheFileName(dpi);
        setHasOptionsMenu(true);
        // Runs here, before any history query in onResume, so that mDb and historyListId are
        // ready.
        setupDb();
	}

    /**
     * Inflates the layout and wires the static parts; the data for each section arrives later,
     * from onResume.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        mHomeTabView = inflater.inflate(R.layout.home_tab_layout, container,false);
        setImageWorker();
        setupView();
		return mHomeTabView;
	}
	
	@Override
	public void onDetach() {
        // The history receiver is unregistered here, while the deals receiver lives until
        // onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDbUpdateReceiver);
		super.onDetach();
	}

    @Override
    public void onDestroy(){
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDealsUpdateReceiver);
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // LocalBroadcastManager delivers only broadcasts sent through the same manager inside this
        // app process.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDbUpdateReceiver, new IntentFilter("intent_history_db_update"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDealsUpdateReceiver, new IntentFilter("intent_deal_rec_db_update"));
	}
	
	/**
	 * Refreshes every section each time the tab comes to the foreground: history-based products
	 * first, then popular products, then deals (en_US only), then the location-based store module.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Must be set first, because updateRecommendedView can reach setupRecommendedDealsView,
		// which returns at once while the tab is inactive.
		mIsActive = true;

        updateRecommendedView();
		loadPopularFromCache();

        // getView() returns mHomeTabView, which onCreateView inflated.
        View recDealsLayout = getView().findViewById(R.id.rec_deals_layout);
        // The deals row exists only for the en_US locale; in other locales it is hidden and this
        // path loads no deals.
        if(Util.getLocale(getActivity()).equals("en_US")) {
            recDealsLayout.setVisibility(View.VISIBLE);
            loadRecommendedDealsFromCache();
        }
        else {
            recDealsLayout.setVisibility(View.GONE);
        }

		/**
		 * Get location only if not already obtained
		 */
		if (mInStoreModule == null)
			LocationUtils.requestLastLocation(getActivity(), this, TAG_CHECKIN);

        if(mRecDealsLoadingStub == null) {
            mRecDealsLoadingStub = (ViewStub) mHomeTabView.findViewById(R.id.rec_deals_loading_view);
        }
	}

    /**
     * Chooses between cached and fresh deals. loadQueryData first refreshes the three key lists
     * and reports a change. With no change and no pending flag, the personalized cache is tried:
     * non-empty data is shown as deals just for you, with the daily-deals banner; empty data falls
     * back to the trending cache. A missing personalized file also falls back to the trending
     * file, with the banner hidden. Missing, null or empty data at any step ends in
     * loadRecommendedDeals. A change or a pending flag goes straight to a fetch.
     */
    private void loadRecommendedDealsFromCache() {
        boolean hasNewData = loadQueryData();

        int size = mRecentDealIds.size() + mRecentMerchants.size() + mRecentUpcs.size();

        if(!updateRecommendedDeals && !hasNewData) {
            DiskCache cache = new DiskCache(getActivity());
            InputStream data = cache.getFromDisk(new CacheUtils().getRecommendedDealsFileName());
            // There is no personalized cache file, so the trending (top deals) cache is tried, and
            // it is shown under the trending title.
            if (data == null) {
                data = cache.getFromDisk(new CacheUtils().getTopDealsCacheFileName(dpi));
                if(data == null) {
                    //still no data- fetch new set
                    loadRecommendedDeals();
                }
                else {
                    try {
                        String dataStr = cache.streamToString(data);
                        DealInfoObject di = JsonParser.parseDeals(dataStr);
                        if(di == null) {
                            loadRecommendedDeals();
                        } else {
                            mDeals = di.getDeals();
                            if(mDeals.size() > 0){
                                setupRecommendedDealsView();
                                mHomeTabView.findViewById(R.id.daily_deals_layout).setVisibility(View.GONE);
                                mHomeTabView.findViewById(R.id.daily_deals_divider).setVisibility(View.GONE);
                                TextView title = (TextView) mHomeTabView.findViewById(R.id.rec_deals_title);
                                title.setText(getResources().getString(R.string.trending_deals));
                            } else {
                                loadRecommendedDeals();
                            }
                        }

                    } catch (JSONException e) {
                        // A JSONException is only logged; no fetch is started on this path, and
                        // the row keeps whatever it showed before.
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    String dataStr = cache.streamToString(data);
                    DealInfoObject di = JsonParser.parseDeals(dataStr);
                    if(di == null) {
                        loadRecommendedDeals();
                    } else {
                        mDeals = di.getDeals();
                        // Cached personalized deals fill the row and bring the daily-deals banner
                        // back.
                        if(mDeals.size() > 0) {
                            setupRecommendedDealsView();
                            mHomeTabView.findViewById(R.id.daily_deals_layout).setVisibility(View.VISIBLE);
                            mHomeTabView.findViewById(R.id.daily_deals_divider).setVisibility(View.VISIBLE);
                            TextView title = (TextView) mHomeTabView.findViewById(R.id.rec_deals_title);
                            title.setText(getResources().getString(R.string.deals_just_for_you));
                        } else {
                            InputStream trendingStream = cache.getFromDisk(new CacheUtils().getTopDealsCacheFileName(dpi));
                            // An empty personalized response falls back to the cached trending
                            // deals; a fetch is started when that file is missing.
                            if (trendingStream == null || hasNewData) {
                                loadRecommendedDeals();
                                return;
                            }

                            String dealsStr = cache.streamToString(trendingStream);
                            DealInfoObject duplicateDealObject = JsonParser.parseDeals(dealsStr);

                            if (duplicateDealObject != null && duplicateDealObject.getDeals().size() > 0) {
                                mDeals = duplicateDealObject.getDeals();
                                setupRecommendedDealsView();
                                TextView title = (TextView) mHomeTabView.findViewById(R.id.rec_deals_title);
                                title.setText(getResources().getString(R.string.trending_deals));
                                mHomeTabView.findViewById(R.id.daily_deals_layout).setVisibility(View.GONE);
                                mHomeTabView.findViewById(R.id.daily_deals_divider).setVisibility(View.GONE);

                                // Rebound here because setupRecommendedDealsView has just pointed
                                // the link at the personalized list; for trending deals it must
                                // open the top-deals list instead.
                                View moreView = mHomeTabView.findViewById(R.id.more_rec_deals);
                                moreView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        TrackingUtils trackingUtils = new TrackingUtils(getActivity());
                                        TrackingUtils.TrackingEvent event = trackingUtils.new TrackingEvent();
                                        event.eventType = "ANDR.TAP_DHP_DEALS_TOP";
                                        TrackingService.trackEvent(event);

                                        Intent intent = new Intent(getActivity(), StoreDealsActivity.class);
                                        intent.putExtra("dealType", "topDeal");
                                        intent.putExtra("title", getResources().getString(R.string.trending_deals));
                                        startActivity(intent);
                                    }
                                });
                            } else {
                                loadRecommendedDeals();
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Changed keys or a pending broadcast flag bypass the caches. The flag is cleared
            // before the fetch, so one broadcast causes one refresh.
            if(mRecDealsLoadingStub == null) {
                mRecDealsLoadingStub = (ViewStub) mHomeTabView.findViewById(R.id.rec_deals_loading_view);
            }
            mRecDealsLoadingStub.setVisibility(View.VISIBLE);
            updateRecommendedDeals = false;
            loadRecommendedDeals();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	// mCheckinDealsets may be null; onCreate checks the restored array for null before using
    	// it.
    	outState.putParcelable(STATE_CHECKIN_LOCATION, mCheckinLocation);
    	outState.putParcelableArray(STATE_CHECKIN_DEALSETS, mCheckinDealsets);
    }

	/**
	 * Decides whether a new check-in request is needed. The last successful location is the
	 * "lat,lon" string that DownloadCheckinTask saves. A request is made when there is no saved
	 * location or Utils.getDistanceDelta returns more than 50; otherwise the current
	 * mCheckinLocation is reused, and addInStoreModule draws nothing if it is null.
	 */
	private void checkin(Location location){
		SharedPreferences sp = getActivity().getSharedPreferences("redlaser_prefs", Activity.MODE_PRIVATE);
		String last_checkin_location = sp.getString("com.ebay.redlaser.pref_last_checkin_location", null);
		float distance = Utils.getDistanceDelta(getActivity(), last_checkin_location, location);
		if ((last_checkin_location != null && distance > 50.0f) || 
				last_checkin_location == null) {
			makeCheckinCall();
		}
        else {
            addInStoreModule();
        }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Cleared first, so task callbacks that arrive later skip their view updates.
		mIsActive = false;
		// Only the two product downloads are cancelled here; the deals and check-in tasks end in
		// onPostExecute methods that check isActive.
		if (mRelatedProductsTask != null)
			mRelatedProductsTask.cancel(true);

		if (mDownloadPopularProductsTask != null)
			mDownloadPopularProductsTask.cancel(true);

		mTaskExecutor.destroyTaskExecutor();
	}
	
	/**
	 * Strips menu items this tab does not offer, then tunes the rest: store alerts shown for en_US
	 * and lists removed for other locales, loyalty cards always in the action bar, create-QR in
	 * the overflow.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.removeItem(R.id.menu_refresh);
		menu.removeItem(R.id.menu_add_new_card);
		menu.removeItem(R.id.menu_add_new_merchant);
		menu.removeItem(R.id.menu_edit_loyalty_card);
		menu.removeItem(R.id.menu_share);
		menu.removeItem(R.id.menu_delete);
        menu.removeItem(R.id.menu_addtolist);
		menu.removeGroup(R.id.group_deal_coupon);
		
		if(Util.getLocale(getActivity()).equals("en_US")){
			menu.findItem(R.id.menu_store_alerts).setVisible(true);	
		}
		else{
			menu.removeItem(R.id.menu_lists);
		}
		MenuItem item =  menu.findItem(R.id.menu_loyalty_cards);
		if(item!=null)
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item = menu.findItem(R.id.menu_create_qr);
		if(item!=null)
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
		item = menu.findItem(R.id.menu_scan);
		if(item!=null){
			if(getActivity()!=null){
				// SDK_INT above 16 means API 17 or later, which gets the red scan icon; older
				// devices get the white icon with text.
				if(Build.VERSION.SDK_INT>16){
					item.setIcon(getActivity().getResources().getDrawable(R.drawable.scan_red));
				}else{
					item.setIcon(getActivity().getResources().getDrawable(R.drawable.scan_with_text_white));
				}
			}
		}
	}
	
	/**
	 * Only the loyalty-cards item is handled here; a tracking event is sent before its screen
	 * opens. The superclass result is returned for every item, including the handled one.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		TrackingUtils trackingUtils = new TrackingUtils(getActivity());
		TrackingUtils.TrackingEvent event = trackingUtils.new TrackingEvent();

		switch(item.getItemId()){
			case R.id.menu_loyalty_cards:
				event.eventType = "ANDR.TAP_LYLTY_INDEX";
				event.addEventData("refpage","home");
				TrackingService.trackEvent(event);
				
				Intent intent = new Intent(getActivity(),LoyaltyCardsHomeActivity.class);
				startActivity(intent);
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
    /**
     * Fetches personalized deals when any of the three key lists has entries, and falls back to
     * top deals when all are empty. Only the non-empty lists are appended, each joined with
     * commas: for upcs ["111:a","222:b"] the URL gains "&barcodes=111:a,222:b". Page size 9
     * matches the most setupRecommendedDealsView shows. The response is cached under the
     * recommended-deals file name that loadRecommendedDealsFromCache reads.
     */
    private void loadRecommendedDeals() {
        if(mRecDealsLoadingStub == null) {
            mRecDealsLoadingStub = (ViewStub) mHomeTabView.findViewById(R.id.rec_deals_loading_view);
        }
        mRecDealsLoadingStub.setVisibility(View.VISIBLE);

        if(mRecentUpcs.size() + mRecentDealIds.size() + mRecentMerchants.size() > 0) {
            try {
                String recdealsUriStr = Util.getAPICommonParams("recommendeddeals", getActivity())
                        + "&pagesize=9&pagenum=1";
                if(mRecentUpcs.size() > 0) {
                    recdealsUriStr += "&barcodes=" + StringUtils.join(mRecentUpcs, ",");
                }
                if(mRecentDealIds.size() > 0) {
                    recdealsUriStr += "&dealIds=" + StringUtils.join(mRecentDealIds, ",");
                }
                if(mRecentMerchants.size() > 0) {
                    recdealsUriStr += "&merchantIds=" + StringUtils.join(mRecentMerchants,",");
                }

                NetworkTaskParameters params = new NetworkTaskParameters();

                params.cacheFileName = new CacheUtils().getRecommendedDealsFileName();
                params.url = new URL(recdealsUriStr);

                params.isRLService = true;
                mRecommendedDealsTask = new DownloadRecommendedDealsTask(getActivity());
                AsyncTaskObject obj = new AsyncTaskObject(params, mRecommendedDealsTask);
                // A call is queued first and only sent by executeAPICalls; the same pair of calls
                // appears in every loader of this fragment.
                mTaskExecutor.addAPICall(obj);
                mTaskExecutor.executeAPICalls();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        } else {
            loadTopDeals();
        }
    }

    /**
     * Requests the first nine trending deals; the density-based cache file it names is the
     * trending fallback that loadRecommendedDealsFromCache reads.
     */
    private void loadTopDeals() {
        try {
            NetworkTaskParameters params = new NetworkTaskParameters();
            params.cacheFileName = new CacheUtils().getTopDealsCacheFileName(dpi);
            params.url = new URL( Util.getAPICommonParams("topdeals",getActivity())
                    + "&pagesize=9&pagenum=1");

            params.isRLService = true;
            DownloadTopDealsTask task = new DownloadTopDealsTask(getActivity());
            AsyncTaskObject obj = new AsyncTaskObject(params, task);
            mTaskExecutor.addAPICall(obj);
            mTaskExecutor.executeAPICalls();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The image worker comes from the application object, so every screen shares the same one.
     */
    private void setImageWorker() {
        RedLaserApplication app = (RedLaserApplication) getActivity().getApplication();
        mImageWorker = app.getImageWorker();
	}
	
	/**
	 * Does nothing while the fragment has no activity. Otherwise it opens the database and finds
	 * the list named 'History', creating it through DatabaseHelper when no row matches, so
	 * historyListId always points at an existing list.
	 */
	private void setupDb() {
        if(getActivity() != null) {
            mDb =  DatabaseHelper.getInstance(getActivity()).getReadableDatabase();

            String query_history =  "SELECT * FROM lists WHERE name='History'";
            Cursor c = mDb.rawQuery(query_history,null);
            // An empty cursor means there is no History list yet.
            if(!c.moveToFirst()){
                // create history and get id
                historyListId = DatabaseHelper.getInstance(getActivity()).addDefaultList(null, "History");
            }
            else
                historyListId = c.getInt(c.getColumnIndex("_id"));

            c.close();
        }

	}

    /**
     * Rebuilds the three query-key lists from the database and returns true when any of them
     * differs from the stored one; a list that differs is replaced, which is why the caller can
     * send the stored lists straight to the server.
     */
    private boolean loadQueryData() {
        boolean updateResults = false;
        ArrayList<String> dealIds = new ArrayList<String>();
        ArrayList<String> upcs = new ArrayList<String>();
        ArrayList<String> merchants = new ArrayList<String>();

        SQLiteDatabase db =  DatabaseHelper.getInstance(getActivity()).getReadableDatabase();

        // Saved deals, plus viewed deals that are not also saved, each needing a non-null source
        // and deal_id. UNION also drops duplicate rows. LIMIT 5 applies to the whole union, and
        // with no ORDER BY SQLite decides which five rows come back.
        String dealsQueryStr = "SELECT 'saved' as action_name,_id,source,deal_id FROM saved_deals WHERE source IS NOT " +
                "NULL AND deal_id IS NOT NULL UNION SELECT 'viewed' as action_name,_id,source,deal_id FROM deals_viewed WHERE " +
                "source IS NOT NULL AND deal_id IS NOT NULL AND deal_id NOT IN " +
                "(SELECT deal_id FROM saved_deals WHERE source IS NOT NULL AND deal_id IS NOT NULL) LIMIT 5;";

        Cursor dealCursor = db.rawQuery(dealsQueryStr,null);

        if(dealCursor.moveToFirst()) {
            int actionCol = dealCursor.getColumnIndex("action_name");
            int sourceCol = dealCursor.getColumnIndex("source");
            int dealIdCol = dealCursor.getColumnIndex("deal_id");

            while(!dealCursor.isAfterLast()) {
                String action = dealCursor.getString(actionCol);
                String source = dealCursor.getString(sourceCol);
                String dealId = dealCursor.getString(dealIdCol);
                // Example: source "abc", deal id "42" from saved_deals gives the key
                // "abc:42:saved".
                String params = source+":"+dealId+":"+action;
                dealIds.add(params);
                dealCursor.moveToNext();
            }
        }
        dealCursor.close();

        // Lists of equal size count as unchanged when every new key is already stored, so order
        // alone does not count: stored [a,b] and new [b,a] give no update. Two empty lists also
        // give no update, because the loop runs zero times. A change in size always replaces the
        // stored list.
        if(mRecentDealIds.size() == dealIds.size() ) {
            for(int i = 0; i < dealIds.size(); i++) {
                if(!mRecentDealIds.contains(dealIds.get(i))) {
                    //The stored and the new deal ids are not the same: there must be an update
                    mRecentDealIds.clear();
                    mRecentDealIds.addAll(dealIds);
                    updateResults = true;
                }
            }
        } else {
            mRecentDealIds.clear();
            mRecentDealIds.addAll(dealIds);
            updateResults = true;
        }

        // The five newest history rows that have an action, skipping type 16; each becomes
        // "barcode:action".
        String upcQueryStr = "SELECT barcode,action FROM history WHERE action IS NOT NULL AND type IS NOT 16 ORDER BY added DESC LIMIT 5";
        Cursor upcCursor = db.rawQuery(upcQueryStr,null);

        if(upcCursor.moveToFirst()) {
            int barcodeCol = upcCursor.getColumnIndex("barcode");
            int actionCol = upcCursor.getColumnIndex("action");

            while(!upcCursor.isAfterLast()) {
                String barcode = upcCursor.getString(barcodeCol);
                String action = upcCursor.getString(actionCol);
                String params = barcode + ":" + action;
                upcs.add(params);
                upcCursor.moveToNext();
            }

        }
        upcCursor.close();

        if(mRecentUpcs.size() == upcs.size() ) {
            for(int i = 0; i < upcs.size(); i++) {
                if(!mRecentUpcs.contains(upcs.get(i))) {
                    //The stored and the new upcs are not the same: there must be an update
                    mRecentUpcs.clear();
                    mRecentUpcs.addAll(upcs);
                    updateResults = true;
                }
            }
        } else {
            mRecentUpcs.clear();
            mRecentUpcs.addAll(upcs);
            updateResults = true;
        }

        // "added" is in seconds and 86400 s is 24 hours, so only loyalty cards added during the last
        // day count as recent merchants.
        long dayAgoSeconds = System.currentTimeMillis() / 1000L - 86400L;

        // Only loyalty cards added after dayAgoSeconds are selected, so their merchants count as
        // recent for one day after the card was added.
        String merchantQueryStr = "SELECT merchant_id FROM loyalty_cards WHERE added>"+dayAgoSeconds;
        Cursor merchantCursor = db.rawQuery(merchantQueryStr,null);

        if(merchantCursor.moveToFirst()) {
            int merchantIdCol = merchantCursor.getColumnIndex("merchant_id");
            while(!merchantCursor.isAfterLast()) {
                String merchantId = merchantCursor.getString(merchantIdCol);
                merchants.add(merchantId);
                merchantCursor.moveToNext();
            }
        }
        merchantCursor.close();


        // Same comparison as for deals and barcodes above.
        if(mRecentMerchants.size() == merchants.size() ) {
            for(int i = 0; i < merchants.size(); i++) {
                if(!mRecentMerchants.contains(merchants.get(i))) {
                    mRecentMerchants.clear();
                    mRecentMerchants.addAll(merchants);
                    updateResults = true;
                }
            }
        } else {
            mRecentMerchants.clear();
            mRecentMerchants.addAll(merchants);
            updateResults = true;
        }

        return updateResults;
        
    }
	
	/**
	 * Caches the four views that switch between the empty-history prompt and the recommended
	 * section, and points the prompt's two shortcuts at scanning and searching.
	 */
	private void setupEmptyHistoryView() {
		mEmptyHistoryView = (LinearLayout)mHomeTabView.findViewById(R.id.empty_history_view);
		mRecommendedTitleView = (LinearLayout)mHomeTabView.findViewById(R.id.recent_title);
		mRecommendedTitleLine = mHomeTabView.findViewById(R.id.recent_title_line);
		mRecommendedView = (HorizontalScrollView)mHomeTabView.findViewById(R.id.recommended_view);
		
		LinearLayout emptyScanView = (LinearLayout)mHomeTabView.findViewById(R.id.empty_scan_view);
		emptyScanView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),ScanActivity.class);
				intent.putExtra("scanRequestCode", 1);
				intent.putExtra("intent_multi_scan", false);
				startActivity(intent);
			}
		});
		
		LinearLayout emptySearchView = (LinearLayout)mHomeTabView.findViewById(R.id.empty_search_view);
		emptySearchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),SearchHistoryActivity.class);
		     	// FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing
		     	// SearchHistoryActivity in the task and brings that one forward instead of
		     	// stacking a second copy.
		     	intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Joins the barcodes with commas and returns null for an empty list: [A,B,C] gives "A,B,C".
	 * updateRecommendedView only calls it when the list is non-empty.
	 */
	private String getMostRecentBarcodesString() {
		String barcodes = null;
		for (int i=0; i<mMostRecentBarcodes.size(); i++) {
			if (barcodes == null) 
				barcodes = mMostRecentBarcodes.get(i);
			else 
				barcodes = barcodes + "," + mMostRecentBarcodes.get(i);
		}
		return barcodes;
	}

	/**
	 * Refreshes mMostRecentBarcodes and returns true when it changed. The History list id is
	 * looked up again here, in a local that shadows the field, creating the list if needed. From
	 * the list's cursor it takes the first ten rows whose type is not 16 and that have an image
	 * URL. Equal-sized lists holding the same barcodes count as unchanged.
	 */
	private boolean updateMostRecentBarcodes(){
		boolean updateRecommendedProducts = false;
		ArrayList<String> barcodes = new ArrayList<String>();
		int count = 0;
		String query_history = "SELECT * FROM lists WHERE name='History'";
		Cursor c = mDb.rawQuery(query_history,null);
		long historyListId;
		if(!c.moveToFirst()){
			// create history and get id
			historyListId = DatabaseHelper.getInstance(getActivity()).addDefaultList(null, "History");
		}
		else{
			historyListId = c.getInt(c.getColumnIndex("_id"));
		}
		c.close();
		
		Cursor historyCursor = DatabaseHelper.getInstance(getActivity()).getListCursor(historyListId);

		int typeIndex = historyCursor.getColumnIndex("type");
		int barcodeIndex = historyCursor.getColumnIndex("barcode");
		int itemImageUrlIndex = historyCursor.getColumnIndex("imageurl");
		
		if(historyCursor.moveToFirst()){
			while(count < 10 && !historyCursor.isAfterLast()){
				if(historyCursor.getInt(typeIndex) != 16 && historyCursor.getString(itemImageUrlIndex)!= null){
					barcodes.add(historyCursor.getString(barcodeIndex));
					count++;
				}
				historyCursor.moveToNext();
			}
		}
		
		historyCursor.close();
		
        if(mMostRecentBarcodes.size() == barcodes.size() ) {
        	for(int i = 0; i < barcodes.size(); i++) {
                if(!mMostRecentBarcodes.contains(barcodes.get(i))) {
                    mMostRecentBarcodes.clear();
                    mMostRecentBarcodes.addAll(barcodes);
                    updateRecommendedProducts = true;
                    // One missing barcode is enough to replace the whole list, so the loop stops
                    // there.
                    break;
                }
            }
        }
        else{
        	mMostRecentBarcodes.clear();
        	mMostRecentBarcodes.addAll(barcodes);
        	updateRecommendedProducts = true;
        }
        
        return updateRecommendedProducts;
	}
	
	/**
	 * Three outcomes. If the barcodes are unchanged and non-empty, the related-product rows
	 * already drawn stay, and only the deals row is refreshed from cache. No barcodes shows the
	 * empty-history prompt. Changed barcodes show the spinner and request related products for all
	 * of them at once: for [111,222] the URL ends "&barcodes=111,222&count=3&list=group". The
	 * response is cached and then drawn by DownloadRelatedProdTask.
	 */
	public void updateRecommendedView(){
		boolean updateRecommendedProducts = updateMostRecentBarcodes();
		
		if (!updateRecommendedProducts && mMostRecentBarcodes.size() > 0) {
            loadRecommendedDealsFromCache();
		}
		else if(mMostRecentBarcodes.size() == 0){
			mEmptyHistoryView.setVisibility(View.VISIBLE);
			mRecommendedTitleView.setVisibility(View.GONE);
			mRecommendedTitleLine.setVisibility(View.GONE);
			mRecommendedView.setVisibility(View.GONE);
		}
		else {
			mEmptyHistoryView.setVisibility(View.GONE);
			mRecommendedTitleView.setVisibility(View.VISIBLE);
			mRecommendedTitleLine.setVisibility(View.VISIBLE);
			mRecommendedView.setVisibility(View.VISIBLE);
			if (mRecLoadingStub == null) {
				mRecLoadingStub = (ViewStub)mHomeTabView.findViewById(R.id.rec_loading_view);
			}
			mRecLoadingStub.setVisibility(View.VISIBLE);
			
			try {
				NetworkTaskParameters params = new NetworkTaskParameters();
				params.cacheFileName = new CacheUtils().getHomeRelatedCacheFileName(dpi);
				params.url = new URL(Util.getAPICommonParams("relatedprod",getActivity())+"&barcodes="+getMostRecentBarcodesString()+"&count=3&list=group");
				params.isRLService = true;
				mRelatedProductsTask = new DownloadRelatedProdTask(getActivity());
				AsyncTaskObject obj = new AsyncTaskObject(params, mRelatedProductsTask);
				mTaskExecutor.addAPICall(obj);
				mTaskExecutor.executeAPICalls();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Cached variant of updateRecommendedView. Without a cached file it defers to
	 * updateRecommendedView. With one, unchanged non-empty barcodes leave the section as it is, no
	 * barcodes shows the prompt, and changed barcodes are drawn from the cached response instead
	 * of a new request. A null parse result shows the prompt.
	 */
	private void loadRecommendedFromCache(){
		DiskCache dc = new DiskCache(getActivity());
		InputStream is = dc.getFromDisk(new CacheUtils().getHomeRelatedCacheFileName(dpi));
		if (is == null) {
			updateRecommendedView();
		}
		else {
			boolean updateRecommendedProducts = updateMostRecentBarcodes();
			if(!updateRecommendedProducts && mMostRecentBarcodes.size() > 0){
				
			}
			else if(mMostRecentBarcodes.size() == 0){
				mEmptyHistoryView.setVisibility(View.VISIBLE);
				mRecommendedTitleView.setVisibility(View.GONE);
				mRecommendedTitleLine.setVisibility(View.GONE);
				mRecommendedView.setVisibility(View.GONE);
			}
			else {
				String response = dc.streamToString(is);
				ProductRelatedParser prp = new ProductRelatedParser();
				HashMap<String, ProductRelatedParser.RelatedProducts> prods = null;
				try {
					prods = prp.relatedProductsListParser(response);
					if (prods == null) {
						mEmptyHistoryView.setVisibility(View.VISIBLE);
						mRecommendedTitleView.setVisibility(View.GONE);
						mRecommendedTitleLine.setVisibility(View.GONE);
						mRecommendedView.setVisibility(View.GONE);
					}
					else {
						loadRecommendedProds(prods);
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Uses the popular-products cache for up to 43200000 ms (12 hours) after the last successful
	 * download. With no saved time the stored value is -1, so the difference is huge and a
	 * download starts. Example: last download at 08:00 and now 20:30 gives 12.5 hours, so it
	 * refreshes. A stale stream is closed before the refetch, and a parse failure of the cached
	 * data also triggers a fresh download.
	 */
	private void loadPopularFromCache(){
		DiskCache dc = new DiskCache(getActivity());
		InputStream is = dc.getFromDisk(new CacheUtils().getPopularProdsCacheFileName(dpi));
		
		long lastCalledTime = getActivity().getSharedPreferences("redlaser_prefs", Activity.MODE_PRIVATE).getLong("pref_popular_lastcalled", -1);
		long currentTime = System.currentTimeMillis();
		if (is == null || (currentTime - lastCalledTime) > 43200000L) { // if no cache or cache is out of date, update now
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			updatePopularProducts();
		}
		else {
			try {
				String response = dc.streamToString(is);
				PopularProductsObject products = PopularProductsParser.parse(response);
				setPopularProducts( products);
			}
			catch (android.net.ParseException e) {
				e.printStackTrace();
				updatePopularProducts();
			} catch (JSONException e) {
				e.printStackTrace();
				updatePopularProducts();
			}
		}
	}

	/**
	 * Asks for 25 products, although setPopularProducts puts at most five on this tab. The
	 * response is written to ppCacheFileName, which the 12-hour cache check reads.
	 */
	private void updatePopularProducts(){
    	try {
    		NetworkTaskParameters params = new NetworkTaskParameters();
	        params.cacheFileName = ppCacheFileName;
	        params.url = new URL(Util.getAPICommonParams("popprod", getActivity())+"&count=25");
	        params.isRLService = true;
	        mDownloadPopularProductsTask = new DownloadPopularProdsTask(getActivity());
			AsyncTaskObject obj = new AsyncTaskObject(params, mDownloadPopularProductsTask);
			mTaskExecutor.addAPICall(obj);
			mTaskExecutor.executeAPICalls();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hides the popular spinner and shows the given message; mLoadingStub must already be set by
	 * setupView.
	 */
	private void showPopularSectionError(int messageId) {
		mLoadingStub.setVisibility(View.GONE);
		TextView t = (TextView) mHomeTabView.findViewById(R.id.popular_error);
		t.setText(messageId);
		t.setVisibility(View.VISIBLE);

	}
	
	private void hidePopularSectionError() {
		TextView t = (TextView) mHomeTabView.findViewById(R.id.popular_error);
		t.setVisibility(View.GONE);
	}
	
	/**
	 * Hides the spinner and the product rows and shows the message in their place.
	 */
	private void showRecommendedSectionError(int messageId) {
		mRecLoadingStub.setVisibility(View.GONE);
		mRecommendedLayout.setVisibility(View.GONE);
		TextView t = (TextView) mHomeTabView.findViewById(R.id.recommended_error);
		t.setText(messageId);
		t.setVisibility(View.VISIBLE);
	}
	
	private void hideRecommendedSectionError() {
		TextView t = (TextView) mHomeTabView.findViewById(R.id.recommended_error);
		t.setVisibility(View.GONE);
	}
	
	/**
	 * Finds the section containers and wires the see-all links. It sets the first visible state:
	 * popular and deals spinners shown, daily-deals banner hidden until personalized deals are
	 * loaded, and bottom padding only in portrait.
	 */
	private void setupView() {
		mRecommendedLayout = (LinearLayout) mHomeTabView.findViewById(R.id.recommended_layout);
		mRecLoadingStub = (ViewStub) mHomeTabView.findViewById(R.id.rec_loading_view);
		
		// More Popular Products
		View morePopularProds = mHomeTabView.findViewById(R.id.morePopularButton);
		morePopularProds.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TrackingUtils tu = new TrackingUtils(getActivity());
				TrackingUtils.TrackingEvent event = tu.new TrackingEvent();
				event.eventType = "ANDR.TAP_DHP_PULSE_ALL";
				TrackingService.trackEvent(event);
				Intent intent = new Intent(getActivity(),PopularProductsActivity.class);
			    startActivity(intent);
			}
		});

		// The daily-deals banner opens the top-deals list; the deals code shows it only next to
		// personalized deals.
		View dailyDealLayout = mHomeTabView.findViewById(R.id.daily_deals_layout);
		dailyDealLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackingUtils tu = new TrackingUtils(getActivity());
                TrackingUtils.TrackingEvent event = tu.new TrackingEvent();
                event.eventType = "ANDR.TAP_DHP_DEALS_TOP";
                TrackingService.trackEvent(event);
                Intent intent = new Intent(getActivity(),StoreDealsActivity.class);
                intent.putExtra("dealType","topDeal");
                startActivity(intent);
            }
        });

		// More Recommended Products
		TextView moreRecommendedTextView = (TextView)mHomeTabView.findViewById(R.id.more_recommended_view);
		moreRecommendedTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TrackingUtils tu = new TrackingUtils(getActivity());
				TrackingUtils.TrackingEvent event = tu.new TrackingEvent();
				event.eventType = "ANDR.TAP_DHP_HST_ALL";
				TrackingService.trackEvent(event);
				Intent i = new Intent(getActivity(), RecommendedActivity.class);
				startActivity(i);
			}
		});

		mPopularLinearLayout = (LinearLayout) mHomeTabView.findViewById(R.id.popular_linear_layout);
		
		// set up the loading stub
		if (mLoadingStub == null) {
			mLoadingStub = (ViewStub)mHomeTabView.findViewById(R.id.loading_view);
		}
		// The first setVisibility(View.VISIBLE) on a ViewStub inflates its layout; the spinner
		// stays up until setPopularProducts or its error hides it.
		mLoadingStub.setVisibility(View.VISIBLE);
		
		setupEmptyHistoryView();

        View paddingView = mHomeTabView.findViewById(R.id.portrait_bottompadding);
        int currentOrientation = getResources().getConfiguration().orientation;
        if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            paddingView.setVisibility(View.GONE);
        }
        else {
            paddingView.setVisibility(View.VISIBLE);
        }

        mHomeTabView.findViewById(R.id.daily_deals_layout).setVisibility(View.GONE);
        mHomeTabView.findViewById(R.id.daily_deals_divider).setVisibility(View.GONE);
        if(mRecDealsLoadingStub == null) {
            mRecDealsLoadingStub = (ViewStub) mHomeTabView.findViewById(R.id.rec_deals_loading_view);
        }
        mRecDealsLoadingStub.setVisibility(View.VISIBLE);
	}

	/**
	 * Every product tap on this tab, whether popular, history or related, opens the details screen
	 * through here with the same fixed extras.
	 */
	private void loadProduct(String barcode) {
        Log.d(TAG, "Loading Product");
        Intent i = new Intent(getActivity(), ProductDetailsActivity.class);
        i.putExtra("barcode", barcode);

        i.putExtra("barcode_type", 1);

        i.putExtra("new", false);
        i.putExtra("do_update_date", false);
        startActivity(i);
	}
	
	private void resetRecommendedProdsView(){
		mRecommendedLayout.removeAllViews();
	}
	
	/**
	 * Draws one row per history barcode, in mMostRecentBarcodes order: the history item's image
	 * and up to three related products that have images. pIndex counts the rows, and the loop
	 * stops once five have been counted. A barcode missing from the response calls
	 * updateRecommendedView, which only sends a new request if the barcode list has changed since
	 * the last check. A barcode whose related list is empty adds nothing.
	 */
	private synchronized void loadRecommendedProds(HashMap<String, ProductRelatedParser.RelatedProducts> prods){
		Log.d(TAG, "load recommended products");
		mEmptyHistoryView.setVisibility(View.GONE);
		hideRecommendedSectionError();
		resetRecommendedProdsView();
		
		if(prods.size() > 0){
			mRecommendedTitleView.setVisibility(View.VISIBLE);
			mRecommendedTitleLine.setVisibility(View.VISIBLE);
		}
		else{
			Log.d(TAG,"no most recent barcodes");
		}
		int i;
		int pIndex = 0;
		int recommendedLimit = 5;
		
		
		for(i=0; i < mMostRecentBarcodes.size(); i++) {
			Log.d(TAG, "setting recommended item "+i);
			if (pIndex == recommendedLimit)
				break;
			
			View recommendedView;
			// The choice of layout depends on i, the barcode index, not on how many rows were
			// added.
			if (i==0){
				recommendedView = View.inflate(getActivity(), R.layout.first_recommended_products_view, null);
			}
			else{
				recommendedView = View.inflate(getActivity(), R.layout.recommended_products_view, null);
			}
			
			ProductRelatedParser.RelatedProducts prod = prods.get(mMostRecentBarcodes.get(i));
			
			if (prod != null && prod.getRelatedProducts().size() > 0) {
			
				ArrayList<ProductRelatedParser.RelatedProductInfo> relatedProds = prod.getRelatedProducts();
			
				String historyQuery = "SELECT * FROM history WHERE barcode=?";
				// Reopens the database if it was closed, because the history image is read from
				// it.
				if (!mDb.isOpen()){setupDb();}
				// The parent EAN of the response entry finds the history row, whose stored image
				// URL becomes the row's lead image.
				Cursor historyCursor = mDb.rawQuery(historyQuery, new String[] { String.valueOf(prod.getParentEan()) });
				if(historyCursor.moveToFirst()){
					int itemImageUrlIndex = historyCursor.getColumnIndex("imageurl");
					ImageView historyImage = (ImageView)recommendedView.findViewById(R.id.history_image);
					historyImage.setVisibility(View.VISIBLE);
					Log.d(TAG, "set history image");
					ImageUtils.setImage(mImageWorker, mContext, historyCursor.getString(itemImageUrlIndex), historyImage);
					
					final String barcode = UpcUtility.validateCode(prod.getParentEan());
					// position and barcode are copied into finals so the click handler sends the
					// values of this row.
					final int position = pIndex;
					historyImage.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							TrackingUtils tu = new TrackingUtils(getActivity());
							TrackingUtils.TrackingEvent event = tu.new TrackingEvent();
							event.eventType = "ANDR.TAP_DHP_HST_PRD";
							event.addEventData("barcode", barcode);
							event.addEventData("position", String.valueOf(position));
							TrackingService.trackEvent(event);
							loadProduct(barcode);
						}
					});
					
					// now do related items
					int j;
					int rIndex = 0;
					
					// The three slots are filled in layout order; slots that receive no product
					// keep the state the layout gave them.
					ImageView[] images = new ImageView[3];
					TextView[] texts = new TextView[3];
					LinearLayout[] itemView = new LinearLayout[3]; 
					
					recommendedView.setVisibility(View.VISIBLE);
					
					itemView[0] = (LinearLayout)recommendedView.findViewById(R.id.view1);
					itemView[1] = (LinearLayout)recommendedView.findViewById(R.id.view2);
					itemView[2] = (LinearLayout)recommendedView.findViewById(R.id.view3);
					
					images[0] = (ImageView)recommendedView.findViewById(R.id.image1);
					images[1] = (ImageView)recommendedView.findViewById(R.id.image2);
					images[2] = (ImageView)recommendedView.findViewById(R.id.image3);
					
					texts[0] = (TextView)recommendedView.findViewById(R.id.text1);
					texts[1] = (TextView)recommendedView.findViewById(R.id.text2);
					texts[2] = (TextView)recommendedView.findViewById(R.id.text3);
					
					// Related items without an image URL are skipped without using a slot, and the
					// loop stops after three filled slots: image URLs [null, a, b, c, d] fill the
					// slots with a, b and c.
					for (j = 0; j < relatedProds.size(); j++) {
						if (rIndex == 3) {
							break;
						}

						Log.d(TAG, "setting related image");
						if (relatedProds.get(j).getImageUrl() != null) {
							images[rIndex].setVisibility(View.VISIBLE);
							texts[rIndex].setVisibility(View.VISIBLE);
							
							ImageUtils.setImage(mImageWorker, mContext, relatedProds.get(j).getImageUrl(),
							 		images[rIndex]);
							texts[rIndex].setText(relatedProds.get(j).getTitle());
							
							final int sIndex = rIndex;
							final int recommended_position = pIndex;
							final String ean = UpcUtility.validateCode(relatedProds.get(j).getEan());
							
							itemView[sIndex].setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									TrackingUtils tu = new TrackingUtils(getActivity());
									TrackingUtils.TrackingEvent event = tu.new TrackingEvent();
									event.eventType = "ANDR.TAP_DHP_SGG_PRD";
									event.addEventData("barcode", ean);
									event.addEventData("p.UPC", barcode);
									event.addEventData("position", String.valueOf(recommended_position));
									event.addEventData("p_position", String.valueOf(position));
									TrackingService.trackEvent(event);
									loadProduct(ean);
								}
							});
							
							rIndex++;
						}
					}
					
					// The decrement cancels the increment below, so a row with no related images
					// does not count toward the limit of five, although it is still added to the
					// layout.
					if (rIndex == 0) {
						pIndex--;
					}
				}

				historyCursor.close();
				pIndex++;
				if(mRecommendedLayout.getVisibility() != View.VISIBLE)
					mRecommendedLayout.setVisibility(View.VISIBLE);
				mRecommendedLayout.addView(recommendedView);
				
			} else if (prod == null) {
				Log.d(TAG, "product is null -- must reload recommended data!");
				updateRecommendedView();
			} else if (prod.getRelatedProducts().size() == 0) {
				Log.d(TAG, "no related product for " + prod.getParentEan());
			}
		}
	}
	
	/**
	 * A null object or an empty product list shows the first popular error. Otherwise up to five
	 * items are added, only on the first successful call: a list of three gives three items, a
	 * list of 25 gives five.
	 */
	private void setPopularProducts(final PopularProductsObject products) {
		if (products == null) {
			showPopularSectionError(R.string.popular_products_error_1);
		}
		else{
			mLoadingStub.setVisibility(View.GONE);
			hidePopularSectionError();
			
			ArrayList<ProductObject> prods = products.getProducts();
			
			if (prods.size() == 0)
				showPopularSectionError(R.string.popular_products_error_1);
			else if (!mIsPopularAdded){
				int maxItems = 5;
				if (prods.size() <  5){
					maxItems = prods.size();
				}
				
				for(int i=0; i < maxItems; i++) {
					final ProductObject popProd = prods.get(i);
					final View popularProduct = getActivity().getLayoutInflater().inflate(R.layout.popular_products_item, null);
					final TextView popProdTitle = (TextView) popularProduct.findViewById(R.id.result_title);
					final ImageView popProdImage = (ImageView) popularProduct.findViewById(R.id.result_image);
					popProdTitle.setText(popProd.getTitle());
					final String imageUrl = popProd.getImgurl();

					// The image is loaded only when both the worker and the URL are present;
					// otherwise the item keeps the layout's default image.
					if(mImageWorker!=null && imageUrl != null) {
	                    Log.d(TAG, "Loading image url: "+imageUrl);
	                    mImageWorker.loadImage(imageUrl, popProdImage, 0);
	                }
					
					final int position = i;
					final String barcode = popProd.getEan();
					
					popularProduct.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							TrackingUtils tu = new TrackingUtils(getActivity());
							TrackingUtils.TrackingEvent event = tu.new TrackingEvent();
							event.eventType = "ANDR.TAP_DHP_PULSE_PRD";
							event.addEventData("barcode", barcode);
							event.addEventData("position", String.valueOf(position));
							// The list id and version of the popular list are sent with the tap
							// event, next to the barcode and the item's position.
							event.addEventData("list_id", products.getListId());
							event.addEventData("list_ver", products.getListVer());
							TrackingService.trackEvent(event);
							loadProduct(barcode);
						}
					});
					mPopularLinearLayout.addView(popularProduct);
				}
				
				mIsPopularAdded = true;
			}
		}
	}
	
	/**
	 * Removes the current module and clears mCheckinLocation before asking the server for nearby
	 * stores, so no old store stays on screen while the new check-in runs. Unlike the other
	 * requests, this one names no cache file.
	 */
	private void makeCheckinCall() {
		removeInStoreModule();
		try {
			NetworkTaskParameters params = new NetworkTaskParameters();
			params.needsLocation = true;
			params.url = new URL(Util.getAPICommonParams("checkin", getActivity()));
			params.isRLService = true;
			DownloadCheckinTask task = new DownloadCheckinTask(getActivity());
			AsyncTaskObject obj = new AsyncTaskObject(params, task);
			mTaskExecutor.addAPICall(obj);
			mTaskExecutor.executeAPICalls();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks for details of the store found by check-in, identified by its merchant and location
	 * ids; does nothing while no store is known.
	 */
	private void makeLocDetailCall() {
		if (mCheckinLocation != null) {
			try {
				NetworkTaskParameters params = new NetworkTaskParameters();
				params.url = new URL(Util.getAPICommonParams("locdetail", getActivity()) 
						+ "&merchantId=" + mCheckinLocation.getMerchantId() 
						+ "&locationId=" + mCheckinLocation.getLocationId());
				params.isRLService = true;
				params.doShowNetworkError = true;
				params.doFinishOnDismissError = true;
				GetLocDetailsTask task = new GetLocDetailsTask(getActivity());
			    AsyncTaskObject obj = new AsyncTaskObject(params, task);
			    mTaskExecutor.addAPICall(obj);
			    mTaskExecutor.executeAPICalls();
			} catch (MalformedURLException e) {
			    e.printStackTrace();
			}
		}
	}
	
	/**
	 * Parses the check-in response. When active and successful, it saves the reported position as
	 * "lat,lon", for example "37.5,-122.1", which checkin() compares with the next location. It
	 * takes the first listed store and requests its details. The position is saved even when no
	 * store is listed, so until the user moves past the threshold later resumes only call
	 * addInStoreModule, which draws nothing with a null store.
	 */
	private class DownloadCheckinTask extends AbstractNetworkAsyncTask{

		public DownloadCheckinTask(Activity activity) {
			super(activity);
		}

		@Override
		protected Object parseResponse(Object response)	throws ParseException, JSONException, IOException {
			
			CheckinObject checkinLoc = null;
			checkinLoc = CheckinParser.parse((String) response);
			return checkinLoc;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (isActive()) {
				if (result != null) {
					CheckinObject checkin = (CheckinObject) result;
					
					SharedPreferences sp = getActivity().getSharedPreferences("redlaser_prefs", Activity.MODE_PRIVATE);
			        SharedPreferences.Editor ed = sp.edit();
			        // save the last successful check in location
			        ed.putString("com.ebay.redlaser.pref_last_checkin_location", checkin.getLatlon().latitude + "," + checkin.getLatlon().longitude);
			        ed.commit();
			        
					if (checkin.getLocations().size() > 0) {
						mCheckinLocation = (LocationObject) checkin.getLocations().get(0);
						makeLocDetailCall(); // once a merchant was found nearby, we load its details
					}
				}
			}
		}
		
	}
	
	/**
	 * Returns the raw response so onPostExecute can read both the store location and its deal sets
	 * from the same JSON. The store's in-store map flag is copied onto mCheckinLocation, and the
	 * module is only shown after the next tagged location result.
	 */
	private class GetLocDetailsTask extends AbstractNetworkAsyncTask {

	    public GetLocDetailsTask(Activity activity) {
	        super(activity);
	    }

	    @Override
	    protected Object parseResponse(Object response) throws ParseException,JSONException, IOException {
	        return response;
	    }

	    @Override
	    protected void onPostExecute(Object result) {
	    	if (result != null && isActive()) { 
	    		String jsonResponse = (String) result;
	    		LocationObject loc = JsonParser.getStoreLocation(jsonResponse);
		        if (loc != null) {
		        	mCheckinLocation.setInstoreMap(loc.hasInstoreMap());
		        	mCheckinDealsets = JsonParser.getDealSets(jsonResponse);
					// after location and location details have been found, we request the user's location again
		        	// and then show the in-store module
		        	
		        	LocationUtils.requestLastLocation(getActivity(), HomeTabFragment.this, TAG_INSTORE_MODULE);
		        }
	    	}
	        super.onPostExecute(result);
	    }
	}
	
	/**
	 * Builds the store module from mCheckinLocation and publishes the store through
	 * RedLaserApplication.setInStoreLocation. Each shortcut appears only when its data exists: the
	 * map needs the store's map flag and API level 14 or above, coupons need a deal set named
	 * "instore-coupons", and loyalty needs a saved card for the merchant name. The module goes at
	 * index 0 of full_view, above the other sections, and fades in over 1000 ms.
	 */
	private void addInStoreModule(){
		if (mCheckinLocation != null){	
			RedLaserApplication.setInStoreLocation(mCheckinLocation);
			
			mInStoreModule = LayoutInflater.from(getActivity()).inflate(R.layout.instore_module, null);
			ImageView logo = (ImageView) mInStoreModule.findViewById(R.id.logo);
			TextView storeName = (TextView) mInStoreModule.findViewById(R.id.store_name);
			TextView locationName = (TextView) mInStoreModule.findViewById(R.id.location_name);
			
			ImageUtils.setImage(mImageWorker, getActivity(), mCheckinLocation.getLogoUrl(), logo);
			storeName.setText(mCheckinLocation.getMerchantName());
			locationName.setText(mCheckinLocation.getLocationName());
			
			LinearLayout titleView = (LinearLayout) mInStoreModule.findViewById(R.id.title_view);
			titleView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the listed fields are copied into a new LocationObject for the
					// store-details screen.
					LocationObject store = new LocationObject();
					store.setMerchantName(mCheckinLocation.getMerchantName());
					store.setLogoUrl(mCheckinLocation.getLogoUrl());
					store.setMerchantId(mCheckinLocation.getMerchantId());
					store.setLocationId(mCheckinLocation.getLocationId());
					store.setAddress(mCheckinLocation.getAddress());
					store.setCity(mCheckinLocation.getCity());
					store.setState(mCheckinLocation.getState());
					store.setPostal(mCheckinLocation.getPostal());
					store.setDistance(mCheckinLocation.getDistance());
					store.setCenter(mCheckinLocation.getLatlon());
					
					Intent i = new Intent(getActivity(), LocalStoreDetailsActivity.class);
					i.putExtra("localstore", store);
					startActivity(i);
                    TrackingUtils tu = new TrackingUtils(getActivity());
                    TrackingUtils.TrackingEvent event = tu.new TrackingEvent();
                    event.eventType = "ANDR.HP_IST_T";
                    TrackingService.trackEvent(event);
				}
			});
			
			LinearLayout mapShortcut = (LinearLayout)  mInStoreModule.findViewById(R.id.map_shortcut);
			if (mCheckinLocation.hasInstoreMap() && Constants.API_LEVEL >= 14) {
				mapShortcut.setVisibility(View.VISIBLE);
				mapShortcut.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(getActivity(), Aisle411MapActivity.class);
						i.putExtra("com.ebay.redlaser.intent.LOCATION_OBJECT", mCheckinLocation);
						startActivity(i);
                        TrackingUtils tu = new TrackingUtils(getActivity());
                        TrackingUtils.TrackingEvent event = tu.new TrackingEvent();
                        event.eventType = "ANDR.HP_IST_MAP_T";
                        TrackingService.trackEvent(event);
					}
				});
			}
			
			LinearLayout couponShortcut = (LinearLayout)  mInStoreModule.findViewById(R.id.coupons_shortcut);
			if (mCheckinDealsets != null) {
				for (int i = 0; i < mCheckinDealsets.length; i++) {
					final DealSetObject dealset = mCheckinDealsets[i];
					// Only the first set with this name wires the coupon shortcut; the loop stops
					// there.
					if (dealset.getSetname().equals("instore-coupons")) {
						couponShortcut.setVisibility(View.VISIBLE);
						couponShortcut.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent i = new Intent(getActivity(), StoreDealsActivity.class);
								i.putExtra("merchId", mCheckinLocation.getMerchantId());
								i.putExtra("merchName", mCheckinLocation.getMerchantName());
								i.putExtra("dealType", "simpleListDeal");
								i.putExtra("locationId", mCheckinLocation.getLocationId());
								i.putExtra("setName", dealset.getSetname());
								i.putExtra("availability",dealset.getAvailability());
								startActivity(i);	
                                TrackingUtils tu = new TrackingUtils(getActivity());
                                TrackingUtils.TrackingEvent event = tu.new TrackingEvent();
                                event.eventType = "ANDR.HP_IST_CPN_T";
                                TrackingService.trackEvent(event);
							}
						});
						break;
					}
				}
			}
			
			LinearLayout loyaltyCardShortcut = (LinearLayout)  mInStoreModule.findViewById(R.id.loyalty_shortcut);
			// Cards are matched by merchant name, and a tap opens the first matching card.
			final long[] cardNumberIds = DatabaseHelper.getInstance(getActivity()).getLoyaltyCard(mCheckinLocation.getMerchantName());
			if (cardNumberIds != null && cardNumberIds.length > 0) {
				loyaltyCardShortcut.setVisibility(View.VISIBLE);
				loyaltyCardShortcut.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(getActivity(), CardDetailsActivity.class);
						i.putExtra("rowId", cardNumberIds[0]);
						startActivity(i);
                        TrackingUtils tu = new TrackingUtils(getActivity());
                        TrackingUtils.TrackingEvent event = tu.new TrackingEvent();
                        event.eventType = "ANDR.HP_IST_LYLTY_T";
                        TrackingService.trackEvent(event);
					}
				});
			}
			
			LinearLayout fullView = (LinearLayout)mHomeTabView.findViewById(R.id.full_view);
			fullView.addView(mInStoreModule, 0);
			
			Animation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setInterpolator(new DecelerateInterpolator());
			anim.setDuration(1000);
			mInStoreModule.startAnimation(anim);
		}
	}
	
	/**
	 * Detaches the module and forgets the checked-in store. The application-wide store is cleared
	 * on every call, even when no module is attached.
	 */
	private void removeInStoreModule(){
		if (mInStoreModule != null) {
			LinearLayout fullView = (LinearLayout)mHomeTabView.findViewById(R.id.full_view);
			fullView.removeView(mInStoreModule);
			mInStoreModule = null;
			mCheckinLocation = null;
		}
		RedLaserApplication.setInStoreLocation(null);
	}
	
	 /**
	  * Parses the popular-products response. A null result or a detached fragment shows the second
	  * popular error, so download failures can be told apart from cache failures. On success the
	  * download time is saved for the 12-hour check in loadPopularFromCache, and the products are
	  * drawn. This task does not check isActive; onPause cancels it instead.
	  */
	 private class DownloadPopularProdsTask extends AbstractNetworkAsyncTask {

		public DownloadPopularProdsTask(Activity activity) {
			super(activity);
		}

		@Override
		protected Object parseResponse(Object response) throws android.net.ParseException,
				JSONException {
			PopularProductsObject result = PopularProductsParser.parse((String) response);
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			PopularProductsObject prods = (PopularProductsObject) result;
			if (result == null || getActivity() == null)
				showPopularSectionError(R.string.popular_products_error_2);
			else {
				// save the updated time of the pop products (when we refreshed it)
				long currentTime = System.currentTimeMillis();

				SharedPreferences sp = getActivity().getSharedPreferences("redlaser_prefs", Activity.MODE_PRIVATE);
		        SharedPreferences.Editor ed = sp.edit();
		        ed.putLong("pref_popular_lastcalled", currentTime);
		        ed.commit();
				
				setPopularProducts(prods);
			}
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Fetches related products for the history barcodes. Any exception caught in parseResponse or
	 * doInBackground ends in a null result, and onPostExecute then shows the empty-history prompt,
	 * even when history exists.
	 */
	private class DownloadRelatedProdTask extends AbstractNetworkAsyncTask {
		public DownloadRelatedProdTask(Activity activity) {
			super(activity);
		}

		@Override
		protected Object parseResponse(Object response) throws android.net.ParseException, JSONException {
			HashMap<String, ProductRelatedParser.RelatedProducts> result = null;
			ProductRelatedParser prp = new ProductRelatedParser();
			try {
				result = prp.relatedProductsListParser((String)response);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected Object doInBackground(NetworkTaskParameters... params) {
			// Overrides the base download so failures can be reported in the recommended section;
			// the network error is shown only when the request asks for it and an activity is set.
			mParameters = params[0];
			String url = mParameters.url.toExternalForm();
			Log.d(TAG, "url = " + url);
			try {
				Object response = makeNetworkCall();
				return parseResponse(response);
			} catch (MalformedURLException e) {
				if (mParameters.doShowNetworkError && mActivity != null)
					showRecommendedSectionError(R.string.problem_recommended);
				e.printStackTrace();
			} catch (IOException e) {
				if (mParameters.doShowNetworkError && mActivity != null)
					showRecommendedSectionError(R.string.problem_recommended);
				e.printStackTrace();
			} catch (android.net.ParseException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			if (isActive()){
				HashMap<String, ProductRelatedParser.RelatedProducts> prods = (HashMap<String, ProductRelatedParser.RelatedProducts>) result;
				// remove the loading stub now that we have data or an error has occurred
				if (mRecLoadingStub != null)
					mRecLoadingStub.setVisibility(View.GONE);
				
				if (result == null) {
					mEmptyHistoryView.setVisibility(View.VISIBLE);
					mRecommendedTitleView.setVisibility(View.GONE);
					mRecommendedTitleLine.setVisibility(View.GONE);
					mRecommendedView.setVisibility(View.GONE);
				}
				else {
					loadRecommendedProds(prods);
				}
			}
			super.onPostExecute(result);
		}
	}

    /**
     * Draws trending deals under the trending title, with the daily-deals banner hidden. The
     * see-all link is rebound after setupRecommendedDealsView, which had pointed it at the
     * personalized list. An empty deal list is left to setupRecommendedDealsView, which shows the
     * deals error.
     */
    private class DownloadTopDealsTask extends AbstractNetworkAsyncTask {
        public DownloadTopDealsTask(Activity activity) {
            super(activity);
        }

        @Override
        protected Object parseResponse(Object response) throws android.net.ParseException, JSONException {
            DealInfoObject result = JsonParser.parseDeals((String)response);
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            if(result != null && isActive()) {
                DealInfoObject obj = (DealInfoObject) result;
                mDeals = obj.getDeals();
                TextView title = (TextView) mHomeTabView.findViewById(R.id.rec_deals_title);
                title.setText(getResources().getString(R.string.trending_deals));
                setupRecommendedDealsView();
                mHomeTabView.findViewById(R.id.daily_deals_layout).setVisibility(View.GONE);
                mHomeTabView.findViewById(R.id.daily_deals_divider).setVisibility(View.GONE);

                View moreView = mHomeTabView.findViewById(R.id.more_rec_deals);
                moreView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TrackingUtils trackingUtils = new TrackingUtils(getActivity());
                        TrackingUtils.TrackingEvent event = trackingUtils.new TrackingEvent();
                        event.eventType = "ANDR.TAP_DHP_DEALS_TOP";
                        TrackingService.trackEvent(event);

                        Intent intent = new Intent(getActivity(), StoreDealsActivity.class);
                        intent.putExtra("dealType", "topDeal");
                        intent.putExtra("title", getResources().getString(R.string.trending_deals));
                        startActivity(intent);
                    }
                });


            }
            super.onPostExecute(result);
        }
    }

    /**
     * Draws personalized deals with the daily-deals banner shown. An empty list falls back to
     * loadTopDeals. Unlike the other tasks, this one calls the superclass before its own handling.
     */
    private class DownloadRecommendedDealsTask extends AbstractNetworkAsyncTask {

        public DownloadRecommendedDealsTask(Activity activity) {
            super(activity);
        }

        @Override
        protected Object parseResponse(Object response) throws ParseException, JSONException, IOException {
            DealInfoObject result = JsonParser.parseDeals((String) response);
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (result != null && result instanceof DealInfoObject && isActive()) {
                DealInfoObject obj = (DealInfoObject) result;
                mDeals = obj.getDeals();

                if(mDeals.size() > 0) {
                    TextView title = (TextView) mHomeTabView.findViewById(R.id.rec_deals_title);
                    title.setText(getResources().getString(R.string.deals_just_for_you));

                    setupRecommendedDealsView();
                    mHomeTabView.findViewById(R.id.daily_deals_layout).setVisibility(View.VISIBLE);
                    mHomeTabView.findViewById(R.id.daily_deals_divider).setVisibility(View.VISIBLE);
                } else {
                    loadTopDeals();
                }
            }
        }
    }
	
	/**
	 * Location results arriving while the tab is inactive are dropped; the next onResume asks
	 * again only if mInStoreModule is still null.
	 */
	@Override
	public void onLastLocationReceived(String tag, Location location) {
				
		// we request the user's location in several scenarios. We make sure we are only running each action
		// once and that the user is still on this tab.
		if (isActive()) {
			// make checkin call if we have never checked in or user has
			// moved significantly from our last checkin location
			if (tag.equals(TAG_CHECKIN)) {
				checkin(location);
			}
			
			// location details are known now, so add the in-store module
			if (tag.equals(TAG_INSTORE_MODULE)) {
				addInStoreModule();
			}
		}
	}
	
	/**
	 * A failed location request is ignored, so the home tab simply shows no store module.
	 */
	@Override
	public void onLocationFailed() {
	}

	/**
	 * Reports mIsActive; every task callback and setupRecommendedDealsView depend on this check.
	 */
	@Override
	public boolean isActive() {
		if (mIsActive){
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Empty, because each task handles its own result in onPostExecute.
	 */
	@Override
	public void onResponseReceived(Object response) {
	}
	
	/**
	 * Fills the deals row from mDeals, up to nine items to match the requested page size: twelve
	 * deals give nine items. It returns at once when the tab is inactive, which leaves the spinner
	 * up. An empty list shows the deals error instead. Each item shows its short title when
	 * non-empty, otherwise the full title. The see-all link is then bound to the personalized list
	 * using the three key lists, and callers that show trending deals rebind it afterwards.
	 */
	private void setupRecommendedDealsView() {
		if(!isActive())
			return;
        LinearLayout dealLayout = (LinearLayout)mHomeTabView.findViewById(R.id.rec_deals_list);
        dealLayout.removeAllViews();
        if(dealLayout.getChildCount() == 0) {
            int length = mDeals.size();
            if(length == 0) {
                showRecommendedDealsSectionError();
                return;
            }

            hideRecommendedDealsSectionError();

            if (length > 9)
                length =9;

            for (int i = 0; i < length; i++) {
                final DealObject deal = mDeals.get(i);
                View view = getActivity().getLayoutInflater().inflate(R.layout.recommended_deal_item, null);
                ImageView dealImg = (ImageView) view.findViewById(R.id.image);
                TextView dealTitle = (TextView) view.findViewById(R.id.title);

                ImageUtils.setImage(mImageWorker, getActivity(), deal.getImgUrl(), dealImg);
                if(deal.getShortTitle() != null && deal.getShortTitle().length() > 0)
                    dealTitle.setText(deal.getShortTitle());
                else {
                    dealTitle.setText(deal.getTitle());
                }

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), DealActivity.class);
                        intent.putExtra("deal_info",deal);
                        startActivity(intent);

                        TrackingUtils trackingUtils = new TrackingUtils(getActivity());
                        TrackingUtils.TrackingEvent event = trackingUtils.new TrackingEvent();
                        event.eventType = "ANDR.HOME_DEALSRECOMMENDATIONS_DEAL_TAPPED";
                        event.addEventData("m_name", deal.getMerchant());
                        event.addEventData("DealID", deal.getId());
                        TrackingService.trackEvent(event);
                    }
                });

                dealLayout.addView(view);
            }
        }

        // Hidden only after the items are added; the empty case hides it through
        // showRecommendedDealsSectionError.
        if(mRecDealsLoadingStub == null) {
            mRecDealsLoadingStub = (ViewStub) mHomeTabView.findViewById(R.id.rec_deals_loading_view);
        }
        mRecDealsLoadingStub.setVisibility(View.GONE);

        View moreView = mHomeTabView.findViewById(R.id.more_rec_deals);
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), StoreDealsActivity.class);
                i.putExtra("title",getResources().getString(R.string.deals_just_for_you));
                i.putExtra("dealType","recommended");
                i.putExtra("merchIds", StringUtils.join(mRecentMerchants,","));
                i.putExtra("barcodes", StringUtils.join(mRecentUpcs,","));
                i.putExtra("recentDeals", StringUtils.join(mRecentDealIds,","));
                startActivity(i);

                TrackingUtils trackingUtils = new TrackingUtils(getActivity());
                TrackingUtils.TrackingEvent event = trackingUtils.new TrackingEvent();
                event.eventType = "ANDR.HOME_DEALSRECOMMENDATIONS_SEEALL_TAPPED";
                TrackingService.trackEvent(event);
            }

        });

    }

    /**
     * Replaces the deals spinner with the fixed deal-recommendations error message.
     */
    private void showRecommendedDealsSectionError() {
        mRecDealsLoadingStub.setVisibility(View.GONE);
        TextView t = (TextView) mHomeTabView.findViewById(R.id.rec_deals_error);
        t.setText(R.string.msg_error_dealrecommendations);
        t.setVisibility(View.VISIBLE);
    }

    private void hideRecommendedDealsSectionError() {
        TextView t = (TextView) mHomeTabView.findViewById(R.id.rec_deals_error);
        t.setVisibility(View.GONE);
    }
}
