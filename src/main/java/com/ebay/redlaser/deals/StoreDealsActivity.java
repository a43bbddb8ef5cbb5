/*
 * Shows a paged list of deals, with the source chosen by the dealType intent extra: online
 * merchant deals, top deals, recommended deals, a simple per-store list, or a categorized list.
 * onCreate reads the extras and sets the title and headers. setupList wires the list, its footer
 * and the loading stub. onScroll builds the page URL and queues a DownloadDealsTask on
 * mTaskExecutor. The task's onPostExecute appends each page to mResults and records the server's
 * total count in mMaxResults, which onScroll then uses to stop paging. Tapping a row sends a
 * tracking event and opens a detail screen picked by the deal's set name and type.
 */
package com.ebay.redlaser.deals;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.ebay.redlaser.R;
import com.ebay.redlaser.ViewServer;
import com.ebay.redlaser.common.BaseActionBarActivity;
import com.ebay.redlaser.data.DealObject;
import com.ebay.redlaser.tasks.AbstractNetworkAsyncTask;
import com.ebay.redlaser.tasks.AsyncTaskObject;
import com.ebay.redlaser.tasks.NetworkTaskParameters;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.Util;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Implements OnScrollListener so scrolling drives every page load, and IAPITaskExecutor so
 * APITaskExecutor can call back into it.
 */
public class StoreDealsActivity extends BaseActionBarActivity implements View.OnCreateContextMenuListener, AbsListView.OnScrollListener, IAPITaskExecutor {

  /**
   * Keys for the intent extras read in onCreate; every one is read as a String.
   */
  public static final String INTENT_EXTRA_DEAL_TYPE = "dealType";
  public static final String INTENT_EXTRA_MERCH_ID = "merchId";
  public static final String INTENT_EXTRA_MERCH_NAME = "merchName";
  public static final String INTENT_EXTRA_TITLE = "title";
  public static final String INTENT_EXTRA_LOCATION_ID = "locationId";
  public static final String INTENT_EXTRA_SETNAME = "setName";
  public static final String INTENT_EXTRA_CATEGORY_NAME = "categoryName";
  public static final String INTENT_EXTRA_VALID_DATES_STRING = "validDates";
  public static final String INTENT_EXTRA_TAG_ID = "tagId";
  public static final String INTENT_EXTRA_AVAILABILITY = "availability";
  public static final String INTENT_EXTRA_BARCODES = "barcodes";
  public static final String INTENT_EXTRA_MERCHANTIDS = "merchIds";
  public static final String INTENT_EXTRA_RECENT_DEALS = "recentDeals";
  
  /**
   * Values of the dealType extra; each selects a title, list label, API endpoint and tracking
   * event.
   */
  public static final String DEAL_TYPE_ONLINE = "onlineDeal";
  public static final String DEAL_TYPE_TOP_DEAL = "topDeal";
  public static final String DEAL_TYPE_RECOMMENDED = "recommended";
  public static final String DEAL_TYPE_SIMPLELIST = "simpleListDeal";
  public static final String DEAL_TYPE_CATEGORIZED = "categorizedDeal";
  
  /**
   * Values of the availability extra, used only to choose the partnerRef passed to detail screens.
   */
  public static final String DEAL_AVAILABILITY_INSTORE = "INSTORE";
  public static final String DEAL_AVAILABILITY_ONLINE = "ONLINE";
  
  public static final String SETNAME_SPOTZOT = "spotzot";
  
  private String mMerchId;
  private String mMerchName;
  private String mDealType;
  private String mLocationId;
  private String mCategoryName;
  private String mSetName;
  private String mValidDates;
  private String mTagId;
  private String mAvailability;
  private String mBarcodes;
  private String mMerchantIds;
  private String mRecentDeals;
  private DownloadDealsTask mDownloadDealsTask;
  private DealsArrayAdapter mAdapter;
  /**
   * Every deal loaded so far, in page order; list positions index straight into it, and the
   * adapter is built over this same list.
   */
  private ArrayList<DealObject> mResults = new ArrayList<DealObject>();
  private View mListFooter;
  private ListView mList;
  /**
   * 1-based page number requested by the latest onScroll load.
   */
  private int mPageNum;
  /**
   * Server's total result count from the latest response; -1 means no response yet, so onScroll
   * keeps paging.
   */
  private int mMaxResults = -1;
  private ViewStub mLoadingStub;
  private APITaskExecutor mTaskExecutor;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Paired with unregisterReceiver in onDestroy.
    LocalBroadcastManager.getInstance(this).registerReceiver(mSaveDealsReceiver, new IntentFilter(Intent.ACTION_VIEW));
    
    mTaskExecutor = new APITaskExecutor(this, this);
    setContentView(R.layout.storedeals_layout);
    
    // A missing extra yields null; these strings are later concatenated straight into request
    // URLs.
    mMerchId = getIntent().getExtras().getString(INTENT_EXTRA_MERCH_ID);
    mMerchName = getIntent().getExtras().getString(INTENT_EXTRA_MERCH_NAME);
    mDealType = getIntent().getExtras().getString(INTENT_EXTRA_DEAL_TYPE);
    mLocationId = getIntent().getExtras().getString(INTENT_EXTRA_LOCATION_ID);
    mSetName = getIntent().getExtras().getString(INTENT_EXTRA_SETNAME);
    mTagId = getIntent().getExtras().getString(INTENT_EXTRA_TAG_ID);
    mCategoryName = getIntent().getExtras().getString(INTENT_EXTRA_CATEGORY_NAME);
    mValidDates = getIntent().getExtras().getString(INTENT_EXTRA_VALID_DATES_STRING);
    mAvailability = getIntent().getExtras().getString(INTENT_EXTRA_AVAILABILITY);
    mBarcodes = getIntent().getExtras().getString(INTENT_EXTRA_BARCODES);
    mRecentDeals = getIntent().getExtras().getString(INTENT_EXTRA_RECENT_DEALS);
    mMerchantIds = getIntent().getExtras().getString(INTENT_EXTRA_MERCHANTIDS);
    
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    
    LinearLayout retailmenotHeaderLayout = (LinearLayout)findViewById(R.id.retailmenot_header_layout);
    LinearLayout validdatesHeaderLayout = (LinearLayout)findViewById(R.id.validdates_header_layout);
    String title = getIntent().getExtras().getString(INTENT_EXTRA_TITLE);
    // A null or unrecognised deal type leaves the layout's default title and header visibility.
    if (mDealType != null) {
      if (mDealType.equals(DEAL_TYPE_ONLINE)) {
        actionBar.setTitle(mMerchName);
      } else if (mDealType.equals(DEAL_TYPE_TOP_DEAL)) {
        if (title != null && title.length() > 0) {
          actionBar.setTitle(title);
        } else {
          actionBar.setTitle(R.string.trending_deals);
        }
      } else if (mDealType.equals(DEAL_TYPE_RECOMMENDED)) {
        actionBar.setTitle(R.string.deals_just_for_you);
      } else if (mDealType.equals(DEAL_TYPE_SIMPLELIST)) {
        retailmenotHeaderLayout.setVisibility(View.GONE);
        actionBar.setTitle(mMerchName);
      } else if (mDealType.equals(DEAL_TYPE_CATEGORIZED)) {
        // Categorized lists swap the header for one showing the valid dates, when they were
        // supplied.
        validdatesHeaderLayout.setVisibility(View.VISIBLE);
        retailmenotHeaderLayout.setVisibility(View.GONE);
        TextView datesText = (TextView)findViewById(R.id.dates_text);
        if (mValidDates != null) {
          datesText.setText(mValidDates);
        }
        actionBar.setTitle(mCategoryName);
      }
    }
    
    setupList();
    
    ViewServer.get(this).addWindow(this);
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    // Teardown of the executor is delegated to APITaskExecutor whenever the activity pauses.
    mTaskExecutor.destroyTaskExecutor();
  }
  
  /**
   * The adapter is not attached here; it is only created in DownloadDealsTask.onPostExecute once
   * the first page with deals arrives.
   */
  private void setupList() {
    
    TextView listTitle = (TextView)findViewById(R.id.list_title);
    if (mDealType != null) {
      if (mDealType.equals(DEAL_TYPE_ONLINE)) {
        listTitle.setText(getResources().getString(R.string.latest_deals));
      } else if (mDealType.equals(DEAL_TYPE_TOP_DEAL) || mDealType.equals(DEAL_TYPE_RECOMMENDED)) {
        listTitle.setText(getResources().getString(R.string.powered_by_caps));
      }
    }
    // The footer counts as a row in totalItemCount, which is why onScroll subtracts one before
    // comparing with page size and max results.
    mListFooter = getLayoutInflater().inflate(R.layout.daily_deal_spacer, null);
      
    mList = (ListView)findViewById(R.id.list);
    mList.addFooterView(mListFooter);
    mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Positions at or beyond mResults.size() belong to the footer spacer and are ignored.
        if (position < mResults.size()) {
          DealObject deal = mResults.get(position);
          
          if (mDealType.equals(DEAL_TYPE_CATEGORIZED)) {
            TrackingUtils.TrackingEvent event = (new TrackingUtils(StoreDealsActivity.this)).new TrackingEvent();
            event.eventType = "ANDR.WA_CT_DL_T";
            event.addEventData("m_name", deal.getMerchant());
            event.addEventData("c_name", mCategoryName);
            // Categorized events report a 1-based position; the other branches send the raw
            // 0-based position.
            event.addEventData("pos", String.valueOf(position + 1));
            event.addEventData("DealID", deal.getId());
            TrackingService.trackEvent(event);
          } else if (mDealType.equals(DEAL_TYPE_TOP_DEAL)) {
            TrackingUtils.TrackingEvent event = (new TrackingUtils(StoreDealsActivity.this)).new TrackingEvent();
            event.eventType = "ANDR.TAP_DEALS_TP_DEAL";
            event.addEventData("url", deal.getLink());
            event.addEventData("position", String.valueOf(position));
            event.addEventData("DealID", deal.getId());
            TrackingService.trackEvent(event);
          } else if (mDealType.equals(DEAL_TYPE_RECOMMENDED)) {
            TrackingUtils.TrackingEvent event = (new TrackingUtils(StoreDealsActivity.this)).new TrackingEvent();
            event.eventType = "ANDR.HOME_DEALSRECOMMENDATIONS_SEEALL_DEAL_TAPPED";
            event.addEventData("m_name", deal.getMerchant());
            event.addEventData("DealID", deal.getId());
            event.addEventData("pos", String.valueOf(position));
            TrackingService.trackEvent(event);
          } else {
            TrackingUtils.TrackingEvent event = (new TrackingUtils(StoreDealsActivity.this)).new TrackingEvent();
            event.eventType = "ANDR.TAP_DEALS_MRCHNT_DEAL";
            event.addEventData("url", deal.getLink());
            event.addEventData("merch_name", deal.getMerchant());
            event.addEventData("position", String.valueOf(position)); 
            TrackingService.trackEvent(event);
          }
          showDealDetails(deal);
        }
      }
    });
    // This activity's onScroll triggers every page load, including the first.
    mList.setOnScrollListener(this);
    
    if (mLoadingStub == null) {
      mLoadingStub = (ViewStub)findViewById(R.id.loading_view);
    }
    // Hidden again once the first non-null response arrives.
    mLoadingStub.setVisibility(View.VISIBLE);
  }
  
  /**
   * The set name is checked before the type: SETNAME_SPOTZOT deals go to SpotzotActivity and
   * "openbox" deals to LocalStoreDealActivity, whatever their type.
   */
  private void showDealDetails (DealObject deal) {
    if (deal.getSetName().equals(SETNAME_SPOTZOT)) {
      Intent intent = new Intent(this, SpotzotActivity.class);
      intent.putExtra("url", deal.getLink());
      intent.putExtra("deal", deal);
      startActivity(intent);
    } else if (deal.getSetName().equals("openbox")) {
      Intent intent = new Intent(this, LocalStoreDealActivity.class);
      intent.putExtra("dealObject", deal);
      startActivity(intent);
    } else if(deal.getType().equals("sale")){
      Intent intent = new Intent(this, LocalStoreDealActivity.class);
      intent.putExtra("dealObject", deal);
      // Top and online lists take precedence over availability; when no case matches, the intent
      // carries no partnerRef extra.
      if (mDealType.equals(DEAL_TYPE_TOP_DEAL)) {
        intent.putExtra("partnerRef", "ANDR_TD");
      } else if (mDealType.equals(DEAL_TYPE_ONLINE)) {
        intent.putExtra("partnerRef", "ANDR_OD_DT");
      } else if (mAvailability != null) {
        if (mAvailability.equals(DEAL_AVAILABILITY_INSTORE)) {
          intent.putExtra("partnerRef", "ANDR_ISC_SLD_LD");
        } else if (mAvailability.equals(DEAL_AVAILABILITY_ONLINE)) {
          intent.putExtra("partnerRef", "ANDR_OD_SLD_LD");
        }
      }
      startActivity(intent);
    } else {
      // Reached by any deal outside the two named sets whose type is not "sale".
      Intent intent = new Intent(this, DealActivity.class);
      intent.putExtra("deal_info", deal);
      if (mDealType.equals(DEAL_TYPE_TOP_DEAL)) {
        intent.putExtra("partnerRef", "ANDR_TD");
      } else if (mDealType.equals(DEAL_TYPE_ONLINE)) {
        intent.putExtra("partnerRef", "ANDR_OD_DT");
      } else if (mAvailability != null) {
        if (mAvailability.equals(DEAL_AVAILABILITY_INSTORE)) {
          intent.putExtra("partnerRef", "ANDR_ISC_SLD_LD");
        } else if (mAvailability.equals(DEAL_AVAILABILITY_ONLINE)) {
          intent.putExtra("partnerRef", "ANDR_OD_SLD_LD");
        }
      }
      startActivity(intent);
    }
  }
  
  /**
   * Callbacks required by IAPITaskExecutor; page results arrive through
   * DownloadDealsTask.onPostExecute instead, so these do nothing.
   */
  public void onResponseReceived(Object result) {
    
  }
  
  public void onLocationFailed() {
    
  }
  
  /**
   * Exposes the isActive flag inherited from the base activity.
   */
  public boolean isActive() {
    return isActive;
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    boolean hidden = false;
    // Constant-first equals tolerates a null deal type, which is treated like the other types:
    // items are removed and true is returned. Categorized and simple lists keep the menu built by
    // the superclass, and the method then returns false.
    if (!DEAL_TYPE_CATEGORIZED.equals(mDealType) && !DEAL_TYPE_SIMPLELIST.equals(mDealType)) {
      hidden = true;
      menu.removeItem(R.id.menu_addtolist);
      menu.removeItem(R.id.menu_share);
      menu.removeItem(R.id.menu_create_qr);
      menu.removeItem(R.id.menu_rate);
      menu.removeItem(R.id.menu_delete);
      menu.removeItem(R.id.menu_refresh);
      menu.removeItem(R.id.menu_purchase_history);
      menu.removeGroup(R.id.group_loyalty_cards);
      menu.removeGroup(R.id.group_deal_coupon);
      menu.removeItem(R.id.menu_lists);
    }
    return hidden;
  }
  
  @Override
  public void onResume() {
    super.onResume();
    ViewServer.get(this).setFocusedWindow(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mSaveDealsReceiver);
    ViewServer.get(this).removeWindow(this);
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    // True once the last row, footer included, is on screen; also true for an empty list (0 + 0 >=
    // 0), which starts the first load.
    boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

    if (loadMore) {
      // Example: with mMaxResults 25, 25 deals plus the footer give totalItemCount 26, and 26 - 1
      // >= 25 ends paging.
      if (mMaxResults != -1 && (totalItemCount - 1) >= mMaxResults) {
        // Hide the footer spacer once all results are loaded
        if (mListFooter != null) {
          mListFooter.setVisibility(View.GONE);
        }

        // Do nothing because total is already above max
        return;
      }

      // Load another page
      mPageNum = 0;
      if (totalItemCount > 0) {
        // Pages hold 10 deals, matching pagesize=10 below. With nothing loaded, the page is 1.
        // With 10 deals plus the footer, totalItemCount is 11, and (11 - 1) / 10 + 1 gives page 2.
        mPageNum = (totalItemCount - 1) / 10;
      }
      mPageNum++;
      
      // Scroll events keep firing during a download; this skips a second request while the latest
      // task is still running.
      if (mDownloadDealsTask != null && mDownloadDealsTask.getStatus() == AsyncTask.Status.RUNNING) {
        // Already loading
        return;
      }
      
      Log.d(TAG, "Making top deals call for page " + mPageNum);
      try {
        String url = null;
        NetworkTaskParameters params = new NetworkTaskParameters();
        
        if (mDealType != null) {
          if (mDealType.equals(DEAL_TYPE_ONLINE)) {
            url = Util.getAPICommonParams("merchantdeals", this) + "&merchantId=" + mMerchId + "&pagenum=" + mPageNum + "&pagesize=10";
          } else if (mDealType.equals(DEAL_TYPE_TOP_DEAL)) {
            url = Util.getAPICommonParams("topdeals", this) + "&pagenum=" + mPageNum + "&pagesize=10";
          } else if (mDealType.equals(DEAL_TYPE_RECOMMENDED)) {
            url = Util.getAPICommonParams("recommendeddeals", this) + "&barcodes=" + mBarcodes + "&dealIds=" + mRecentDeals + "&merchantIds=" + mMerchantIds + "&pagesize=10&pagenum=" + mPageNum;
          } else if (mDealType.equals(DEAL_TYPE_SIMPLELIST)) {
            url = Util.getAPICommonParams("getdeals", this) + "&merchantId=" + mMerchId + "&locationId=" + mLocationId + "&setname=" + URLEncoder.encode(mSetName) + "&pagenum=" + mPageNum + "&pagesize=10";
            // Store-based lists set needsLocation on the task parameters.
            params.needsLocation = true;
          } else if (mDealType.equals(DEAL_TYPE_CATEGORIZED)) {
            url = Util.getAPICommonParams("getdeals", this) + "&merchantId=" + mMerchId + "&locationId=" + mLocationId + "&setname=" + URLEncoder.encode(mSetName) + "&tagId=" + URLEncoder.encode(mTagId) + "&pagenum=" + mPageNum + "&pagesize=10";
            params.needsLocation = true;
          }
          
          params.doShowNetworkError = true;
          params.doFinishOnDismissError = true;
          params.url = new URL(url);
          params.isRLService = true;
          // A fresh task is needed per page because an AsyncTask runs only once;
          // mDownloadDealsTask keeps the latest so the running check above can see it.
          mDownloadDealsTask = new DownloadDealsTask(this);
          AsyncTaskObject obj = new AsyncTaskObject(params, mDownloadDealsTask);
          mTaskExecutor.addAPICall(obj);
          mTaskExecutor.executeAPICalls();
        }
      } catch (MalformedURLException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    // DO nothing
    
  }
  
  /**
   * Parses one page's response text into a DealInfoObject and merges it into the list in
   * onPostExecute.
   */
  private class DownloadDealsTask extends AbstractNetworkAsyncTask {
    
    public DownloadDealsTask(Activity activity) {
      super(activity);
    }

    @Override
    protected Object parseResponse(Object response) throws ParseException, JSONException {
      DealInfoObject result = JsonParser.parseDeals((String)response);
      return result;
    }
    
    protected void onPostExecute(Object result) {
      
      // A null result leaves the list and loading stub untouched and only reaches the superclass
      // handler.
      if (result != null) {
        DealInfoObject deal = (DealInfoObject)result;
        mLoadingStub.setVisibility(View.GONE);
        
        ArrayList<DealObject> dailyDeals = deal.getDeals();
        // Overwritten by every non-null response, so the latest page's total governs when paging
        // stops.
        mMaxResults = deal.getGetMaxResults();
        
        // max result 25 limit for recommended deals
        if (mDealType.equals(DEAL_TYPE_RECOMMENDED) && mMaxResults > 25){
            mMaxResults = 25;
        }
        
        // An empty page shows the empty view, inflated only while the view under empty_view is
        // still a ViewStub, since a stub can be inflated just once.
        if (dailyDeals.size() == 0 && findViewById(R.id.empty_view).getClass().equals(ViewStub.class)) {
          
          ViewStub emptyViewStub = (ViewStub)findViewById(R.id.empty_view);
          View emptyView = emptyViewStub.inflate();
          mList.setEmptyView(emptyView);
          
        } else {
          mResults.addAll(dailyDeals);
  
          // Equal sizes mean this is the first page with deals, so the adapter is created and
          // attached; later pages reuse it and only refresh.
          if (mResults.size() == dailyDeals.size()) {
            mAdapter = new DealsArrayAdapter(StoreDealsActivity.this, R.layout.deal_item, mResults);
            mAdapter.notifyDataSetChanged();
            mList.setAdapter(mAdapter);   
            mList.setLongClickable(true);
            registerForContextMenu(mList);
            
          } else {
            mAdapter.setResults(mResults);
            mAdapter.notifyDataSetChanged();
          }
        }
      }
      super.onPostExecute(result);
    }
  }
  
/**
 * Receives ACTION_VIEW local broadcasts registered in onCreate; it only logs, and only when the
 * data URI uses the scheme tested below.
 */
private BroadcastReceiver mSaveDealsReceiver = new BroadcastReceiver() {
    
    @Override
    public void onReceive(Context context, Intent intent) {
      
      if (intent.getAction().equals(Intent.ACTION_VIEW) && intent.getData().getScheme().equals("redlaser")) {
        Log.d(TAG, "favorited deal");
      }
    }
  };
}
