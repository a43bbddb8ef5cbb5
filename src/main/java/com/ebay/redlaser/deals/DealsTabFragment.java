/*
 * Builds the deals tab from three sources: merchant rows with online deals read from the local
 * database, nearby stores fetched from a network service with a disk cache, and up to five saved
 * deals from the database. onResume drives each pass. It opens fresh cursors, binds views and
 * fills the saved deals. It then either refreshes the featured merchants, at most once a day,
 * through a task whose completion requeries the cursor and fills the brand list, or fills that
 * list at once. Last, it requests the last known location, and the location callback picks cached
 * or freshly fetched nearby stores. Task and location results arrive asynchronously, and the
 * mIsActive flag, set in onResume and cleared in onPause, lets the callbacks drop results that
 * land after the fragment is paused.
 */
package com.ebay.redlaser.deals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.ParseException;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ebay.redlaser.R;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.common.DensityMetricAccessor;
import com.ebay.redlaser.common.RedLaserApplication;
import com.ebay.redlaser.data.DealObject;
import com.ebay.redlaser.history.cache.ImageWorker;
import com.ebay.redlaser.location.ILocationConnectionListener;
import com.ebay.redlaser.location.LocationUtils;
import com.ebay.redlaser.loyaltycards.LoyaltyCardsHomeActivity;
import com.ebay.redlaser.network.DiskCache;
import com.ebay.redlaser.tasks.AbstractNetworkAsyncTask;
import com.ebay.redlaser.tasks.AsyncTaskObject;
import com.ebay.redlaser.tasks.DownloadMerchantsTask;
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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONException;

/**
 * The fragment is both the callback passed to its own APITaskExecutor and the location listener.
 * Network results come back through onResponseReceived or the tasks' onPostExecute, and location
 * results come back through onLastLocationReceived or onLocationFailed.
 */
public class DealsTabFragment extends SherlockFragment implements IAPITaskExecutor, ILocationConnectionListener
{
	public final static String TAG = "DealsTabFragment";
	
	/**
	 * These tags are passed to LocationUtils.requestLastLocation and matched in
	 * onLastLocationReceived to pick what to do with the location. The setup tag leads to the
	 * cache check, and the refresh tag goes straight to a network load.
	 */
	private static final String TAG_REFRESH_LOCAL_STORES = "refresh_local_stores";
	private static final String TAG_SETUP_LOCAL_STORES_VIEW = "setup_local_stores_view";
	
	/**
	 * True only between onResume and onPause; isActive returns it, and every asynchronous callback
	 * checks it before touching views.
	 */
	private boolean mIsActive = false;
	
	/**
	 * Made visible when a location is known and hidden when none is available.
	 */
	View mLocalStoresView;
	/**
	 * Both loading views come from ViewStubs and are kept once inflated. A stub can inflate only
	 * once and leaves the hierarchy afterwards, so later resumes must reuse these references.
	 */
	View mLocalLoadingView;
	View mOnlineLoadingView;
	
	TextView mLocalDealsErrorView;
	TextView mMoreOnlineDealsView;
	TextView mMoreLocalDealsView;
	TextView mMoreSavedDealsView;
	TextView mEmptySavedDealsView;
	
	LinearLayout mOnlineDealsLayout;
	LinearLayout mLocalDealsLayout;
	LinearLayout mSavedDealsLayout;
	
	/**
	 * Created in onCreate and torn down in onPause. Calls are queued with addAPICall, then started
	 * with executeAPICalls.
	 */
	private APITaskExecutor mTaskExecutor;
	
	ImageWorker mImageWorker;
	View mDealsTabView;
	SQLiteDatabase mDb;
	/**
	 * Both cursors are reopened by setupDb on each resume, which closes the previous pair first;
	 * onDestroy closes the last pair.
	 */
	Cursor mDealsByBrandCursor;
	Cursor mSavedDealsCursor;
	private int dpi;
	
	private Object mNearbyStoresResponse;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Passing this fragment as the IAPITaskExecutor is what routes finished calls back to
		// onResponseReceived and isActive.
		mTaskExecutor = new APITaskExecutor(getActivity(), this);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		mDealsTabView = inflater.inflate(R.layout.deals_tab_layout,
				container, false);
		mLocalStoresView = (LinearLayout)mDealsTabView.findViewById(R.id.local_deals_view);
		return mDealsTabView;
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		// The flag is cleared before the executor and location listener are stopped, so any result
		// already in flight is discarded by the isActive checks.
		mIsActive = false;
		mTaskExecutor.destroyTaskExecutor();
		LocationUtils.stopListeningForConnection(getActivity(), this);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		mDealsByBrandCursor.close();
		mSavedDealsCursor.close();
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		mIsActive = true;
		
		// The density feeds the top-local-stores cache file name, so each density reads and writes
		// its own cache file.
		dpi = DensityMetricAccessor.getInstance().getDensityDpi(getActivity());
		
		RedLaserApplication app = (RedLaserApplication)getActivity().getApplication();
		mImageWorker = app.getImageWorker();
		
		// The order matters. setupDb must open mSavedDealsCursor and setupUI must look up the
		// saved deals views before setSavedDeals uses both.
		setupDb();
		setupUI();
		setSavedDeals();
		
		//check for new merchant info and reset db every 24 hrs
		SharedPreferences settings = getActivity().getSharedPreferences("redlaser_prefs", 0);
		// A missing preference reads as 0, so the first run always takes the refresh branch.
		long merchantInfoLastCalled = settings.getLong("pref_featuredplus_merchantinfo_lastcalled", 0);
		
		// For example, if the last call was at T and now is T + 90,000,000 ms, the difference
		// exceeds 86,400,000, so the table is cleared and downloaded again. At T + 3,600,000 ms
		// the existing rows are shown instead.
		if (System.currentTimeMillis() - merchantInfoLastCalled > 86400000)
		{
			// The table is emptied before the download starts. The brand list is then filled only
			// when FetchMerchantsTask finishes and requeries the cursor.
			DatabaseHelper.getInstance(getActivity()).clearFeaturedPlusMerchants();
			//use merchantinfo API to retrieve the featured plus merchants
			try 
			{
				DownloadMerchantsTask dmt = new DownloadMerchantsTask(getActivity());
				// MerchantsTaskParameters is an inner class, so a DownloadMerchantsTask instance
				// is needed only to create it; dmt is never executed.
				DownloadMerchantsTask.MerchantsTaskParameters taskParams = dmt.new MerchantsTaskParameters();
				taskParams.url = new URL(Util.getAPICommonParams("merchantinfo", getActivity()) + "&filter=featured_plus");
				taskParams.isRLService = true;
				taskParams.dbTableName = "featured_merchants";
				// This is the same key read above, so whatever timestamp ends up stored under it
				// controls the next daily check.
				taskParams.sharedPrefSettingName = "pref_featuredplus_merchantinfo_lastcalled";
				
				// The subclass is what gets executed, because its onPostExecute requeries the
				// brand cursor and calls setOnlineDeals.
				FetchMerchantsTask mMerchantListTask = new FetchMerchantsTask(getActivity());
				
				AsyncTaskObject taskObject = new AsyncTaskObject(taskParams, mMerchantListTask);
		    	
				mTaskExecutor.addAPICall(taskObject);
				mTaskExecutor.executeAPICalls();
			}
			catch (MalformedURLException e)
			{
				// On this path nothing is queued and setOnlineDeals is not called.
				e.printStackTrace();
			}
		}
		else
			setOnlineDeals();
		
		// The result returns through onLastLocationReceived with the setup tag, or through
		// onLocationFailed.
		LocationUtils.requestLastLocation(getActivity(), this, TAG_SETUP_LOCAL_STORES_VIEW);
	}
	
	/**
	 * A null location hides the whole local section. Otherwise a cached nearby-stores response is
	 * reused when its stored center is close enough to the user, and anything else leads to a
	 * network load.
	 */
	private void setupLocalStoresView(Location userLoc)
	{
		if (userLoc != null)
		{
			mLocalStoresView.setVisibility(View.VISIBLE);
			
			//check to see if query is already in cache
			String topStoresCacheFileName = CacheUtils.getTopLocalStoresCacheFileName(dpi);
			DiskCache diskCache = new DiskCache(getActivity());
			// A null stream means no cached response exists for this density, which leads to
			// loadLocalStores below.
			InputStream stream = diskCache.getFromDisk(topStoresCacheFileName);
			if (stream != null)
			{	 
				String result = diskCache.streamToString(stream);
				// The center saved in the cached response is compared with the current location. A
				// delta of 1000 or more makes the cached list stale, so a fresh load is requested.
				String centerString = JsonParser.getNearbyCenter(result);
				float dist = Utils.getDistanceDelta(getActivity(), centerString, userLoc);
				
				if (dist >= 1000)
					loadLocalStores();
				else
				{
					try
					{
						ArrayList<LocationObject> nearbyStores = 
								JsonParser.parseNearbyResults(result);
						setLocalDeals(nearbyStores);
					}
					catch(ParseException e)
					{
						e.printStackTrace();
						loadLocalStores();
					}
					catch(org.json.JSONException e)
					{
						e.printStackTrace();
						loadLocalStores();
					}
				}
			}
			else
				loadLocalStores();
		}
		else
			mLocalStoresView.setVisibility(View.GONE);
	}
	
	/**
	 * Requests 12 nearby stores, using the same cache file name that setupLocalStoresView reads.
	 * needsLocation is set on the parameters, and the result is delivered to
	 * GetNearbyLocal.onPostExecute.
	 */
	private void loadLocalStores()
	{
		try
		{
			NetworkTaskParameters taskParams = new NetworkTaskParameters();
			taskParams.cacheFileName = CacheUtils.getTopLocalStoresCacheFileName(dpi);
			taskParams.url = new URL(Util.getAPICommonParams("nearbystores", getActivity()) + "&" + "pagesize=12");
			taskParams.isRLService = true;
			taskParams.needsLocation = true;
			
			GetNearbyLocal task = new GetNearbyLocal(getActivity());
			
			AsyncTaskObject taskObject = new AsyncTaskObject(taskParams, task);
			
			mTaskExecutor.addAPICall(taskObject);
			mTaskExecutor.executeAPICalls();
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
	}
	
	private void setupDb()
	{
		// Closing the old cursors first matters because onResume runs setupDb on every resume, and
		// each pass would otherwise leave the previous pair open.
		mDb = DatabaseHelper.getInstance(getActivity()).getReadableDatabase();
		
		if (mDealsByBrandCursor != null)
			mDealsByBrandCursor.close();
		if (mSavedDealsCursor != null)
			mSavedDealsCursor.close();
		
		//featured=2 selects the deals by brand merchants
		String getDealsByBrandQuery = "SELECT * FROM featured_merchants" + 
				" WHERE featured='2' " +
				" ORDER BY featured_merchants.merchant COLLATE NOCASE ASC";
		mDealsByBrandCursor = mDb.rawQuery(getDealsByBrandQuery, null);
		
		//coalesce is used to order by merchant name when deals have no expiration dates
		String savedDealsQuery = "SELECT * FROM saved_deals"
				+ " WHERE expiration_date>" + (System.currentTimeMillis() + TimeZone.getTimeZone("EST").getRawOffset())
				+ " ORDER BY COALESCE(expiration_date, merchant) ASC";
		mSavedDealsCursor = mDb.rawQuery(savedDealsQuery, null);
	}
	
	/**
	 * Unlike the other two lists, this one is rebuilt from scratch on every call: it is requeried,
	 * emptied, then refilled with at most five rows.
	 */
	private void setSavedDeals()
	{
		//requery cursor to reflect any changes made to saved deals
		mSavedDealsCursor.requery();
		
		mSavedDealsLayout.removeAllViews();
		// With no saved deals, the empty-state text replaces the list.
		if (mSavedDealsCursor.getCount() == 0)
		{
			mSavedDealsLayout.setVisibility(View.GONE);
			mEmptySavedDealsView.setVisibility(View.VISIBLE);
		}
		else
		{
			mSavedDealsLayout.setVisibility(View.VISIBLE);
			mEmptySavedDealsView.setVisibility(View.GONE);
			
			if (mSavedDealsCursor.moveToFirst())
			{
				// The loop caps the list at five. With three rows, the third moveToNext returns
				// false and the loop breaks early.
				for (int i = 0; i < 5; i++)
				{
					final DealItemLayout dealsItem = new DealItemLayout(getActivity(), getActivity().getLayoutInflater(), mImageWorker);
					
					//get column numbers
					int _idCol = mSavedDealsCursor.getColumnIndex("_id");
					int dateAddedCol = mSavedDealsCursor.getColumnIndex("added");
					int idCol = mSavedDealsCursor.getColumnIndex("deal_id");
					int imageUrlCol = mSavedDealsCursor.getColumnIndex("imageurl");
					int titleCol = mSavedDealsCursor.getColumnIndex("title");
					int descriptionCol = mSavedDealsCursor.getColumnIndex("description");
					int merchantCol = mSavedDealsCursor.getColumnIndex("merchant");
					int expirationDateCol = mSavedDealsCursor.getColumnIndex("expiration_date");
					int dealLinkCol = mSavedDealsCursor.getColumnIndex("link");
					int availCol = mSavedDealsCursor.getColumnIndex("avail");
					int typeCol = mSavedDealsCursor.getColumnIndex("type");
					int orderCol = mSavedDealsCursor.getColumnIndex("deal_order");
					int couponCodeCol = mSavedDealsCursor.getColumnIndex("coupon_code");
					int successRateCol = mSavedDealsCursor.getColumnIndex("success_rate");
					int setNameCol = mSavedDealsCursor.getColumnIndex("setname");
					int shortTitleCol = mSavedDealsCursor.getColumnIndex("short_title");
					int merchantIdCol = mSavedDealsCursor.getColumnIndex("merchant_id");
					int sourceCol = mSavedDealsCursor.getColumnIndex("source");
					int printableCol = mSavedDealsCursor.getColumnIndex("printable");
					
					//get column data
					long _id = mSavedDealsCursor.getLong(_idCol);
					// The date added is read as an int rather than a long.
					int dateAdded = mSavedDealsCursor.getInt(dateAddedCol);
					String id = mSavedDealsCursor.getString(idCol);
					String imageUrl = mSavedDealsCursor.getString(imageUrlCol);
					String title = mSavedDealsCursor.getString(titleCol);
					String dealLink = mSavedDealsCursor.getString(dealLinkCol);
					String description = mSavedDealsCursor.getString(descriptionCol);
					String merchant = mSavedDealsCursor.getString(merchantCol);
					long expirationDate = mSavedDealsCursor.getLong(expirationDateCol);
					int avail = mSavedDealsCursor.getInt(availCol);
					String type = mSavedDealsCursor.getString(typeCol);
					String couponCode = mSavedDealsCursor.getString(couponCodeCol);
					String order = mSavedDealsCursor.getString(orderCol);
					String setSuccessRate = mSavedDealsCursor.getString(successRateCol);
					String setName = mSavedDealsCursor.getString(setNameCol);
					String shortTitle = mSavedDealsCursor.getString(shortTitleCol);
					String merchantId = mSavedDealsCursor.getString(merchantIdCol);
					String source = mSavedDealsCursor.getString(sourceCol);
					
					//convert int printable field to boolean
					boolean printable;
					// Only a stored value of 1 counts as printable; 0, or any other value, gives
					// false.
					if (mSavedDealsCursor.getInt(printableCol) == 1)
						printable = true;
					else
						printable = false;
					
					//create deal object
					final DealObject dealItem = new DealObject();
					dealItem.setDbRowId(_id);
					dealItem.setDateAdded(dateAdded);
					dealItem.setId(id);
					dealItem.setTitle(title);
					dealItem.setLink(dealLink);
					dealItem.setImgUrl(imageUrl);
					dealItem.setDescription(description);
					dealItem.setMerchant(merchant);
					dealItem.setAvail(avail);
					dealItem.setType(type);
					dealItem.setCouponCode(couponCode);
					dealItem.setExpDate(expirationDate);
					dealItem.setOrder(order);
					dealItem.setSuccessRate(setSuccessRate);
					dealItem.setSetName(setName);
					dealItem.setShortTitle(shortTitle);
					dealItem.setMerchantId(merchantId);
					dealItem.setSource(source);
					dealItem.setPrintable(printable);
					
					dealsItem.setDealItem(dealItem);
					dealsItem.setOnClickListener(new View.OnClickListener() 
					{					
						@Override
						public void onClick(View v) 
						{
							// Each tap is tracked with the deal's merchant and link before the
							// detail screen opens.
							TrackingUtils.TrackingEvent trackingEvent = (new TrackingUtils(getActivity())).new TrackingEvent();
							trackingEvent.eventType = "ANDR.DL_S_T";
							trackingEvent.addEventData("m_name", dealItem.getMerchant());
							trackingEvent.addEventData("url", dealItem.getLink());
							TrackingService.trackEvent(trackingEvent);
							
							showDealDetails(dealItem);
						}
					});
					
					//show expiration date if one exists
					if (mSavedDealsCursor.getLong(expirationDateCol) != Long.MAX_VALUE)
						dealsItem.showExpirationDate(true);
					else
						dealsItem.showExpirationDate(false);
					
					// The first row gets no divider, so dividers appear only between rows.
					if (mSavedDealsLayout.getChildCount() == 0)
						dealsItem.showDivider(false);
					else
						dealsItem.showDivider(true);
					
					mSavedDealsLayout.addView(dealsItem);
					
					if (!mSavedDealsCursor.moveToNext())
						break;
				}
			}
		}
	}
	
	/**
	 * Chooses the detail screen from the deal's set name and type. The spotzot set is checked
	 * first. The second branch needs a non-null type, and then takes a type of sale or the openbox
	 * set. So type "coupon" with set "openbox" opens LocalStoreDealActivity, but a null type with
	 * set "openbox" falls through to DealActivity. Each target activity reads the deal under its
	 * own extra key.
	 */
	private void showDealDetails(DealObject deal)
	{
		if (deal.getSetName().equals("spotzot"))
		{
			Intent intent = new Intent(getActivity(), SpotzotActivity.class);
			intent.putExtra("url", deal.getLink());
			intent.putExtra("deal", deal);
			startActivity(intent);
		}
		else if (deal.getType() != null && 
				(deal.getType().equals("sale") 
				|| deal.getSetName().equals("openbox")))
		{
			Intent intent = new Intent(getActivity(), LocalStoreDealActivity.class);
			intent.putExtra("dealObject", deal);
			intent.putExtra("partnerRef", "ANDR_SD");
			startActivity(intent);
		}
		else
		{
			Intent intent = new Intent(getActivity(), DealActivity.class);
			intent.putExtra("deal_info", deal);
			intent.putExtra("partnerRef", "ANDR_SD");
			startActivity(intent);
		}
	}
	
	/**
	 * Runs on every resume. It looks up the list views again, wires the three more links to
	 * DealsActivity with the which_deals value online, local or saved, and shows both loading
	 * views until data arrives.
	 */
	private void setupUI()
	{
		mOnlineDealsLayout = (LinearLayout)mDealsTabView.findViewById(R.id.online_deals_list);
		mLocalDealsLayout = (LinearLayout)mDealsTabView.findViewById(R.id.local_deals_list);
		mLocalDealsErrorView = (TextView)mDealsTabView.findViewById(R.id.local_error_message);
		
		mMoreOnlineDealsView = (TextView)mDealsTabView.findViewById(R.id.more_deals_by_brand);
		mMoreOnlineDealsView.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				TrackingUtils.TrackingEvent trackingEvent = (new TrackingUtils(getActivity())).new TrackingEvent();
				trackingEvent.eventType = "ANDR.DL_OL_M_T";
				TrackingService.trackEvent(trackingEvent);
				
				Intent intent = new Intent(getActivity(), DealsActivity.class);
				intent.putExtra("which_deals", "online");
				startActivity(intent);
			}
		});
		
		mMoreLocalDealsView = (TextView)mDealsTabView.findViewById(R.id.more_local_deals);
		mMoreLocalDealsView.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				TrackingUtils.TrackingEvent trackingEvent = (new TrackingUtils(getActivity())).new TrackingEvent();
				trackingEvent.eventType = "ANDR.DL_L_M_T";
				TrackingService.trackEvent(trackingEvent);
				
				Intent intent = new Intent(getActivity(), DealsActivity.class);
				intent.putExtra("which_deals", "local");
				startActivity(intent);
			}
		});
		
		mSavedDealsLayout = (LinearLayout)mDealsTabView.findViewById(R.id.saved_deals_layout);
		mEmptySavedDealsView = (TextView)mDealsTabView.findViewById(R.id.empty_saved_deals_text);
		mMoreSavedDealsView = (TextView)mDealsTabView.findViewById(R.id.more_saved_deals);
		mMoreSavedDealsView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				TrackingUtils.TrackingEvent trackingEvent = (new TrackingUtils(getActivity())).new TrackingEvent();
				trackingEvent.eventType = "ANDR.DL_S_M_T";
				TrackingService.trackEvent(trackingEvent);
				
				Intent intent = new Intent(getActivity(), DealsActivity.class);
				intent.putExtra("which_deals", "saved");
				startActivity(intent);
			}
		});
		
		// Only the first resume inflates the stub. Later resumes reuse the kept view, because the
		// stub is gone from the hierarchy after inflation.
		if (mOnlineLoadingView == null)
		{
			ViewStub loadingStub = (ViewStub)mDealsTabView.findViewById(R.id.online_loading_view);
			mOnlineLoadingView = loadingStub.inflate();
		}
		mOnlineLoadingView.setVisibility(View.VISIBLE);
		
		if (mLocalLoadingView == null)
		{
			ViewStub loadingStub = (ViewStub)mDealsTabView.findViewById(R.id.local_loading_view);
			mLocalLoadingView = loadingStub.inflate();
		}
		mLocalLoadingView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) 
	{
		// The same menu resource is shared with other screens, so items that do not apply to deals
		// are removed here.
		super.onPrepareOptionsMenu(menu);
		
		//remove unwanted menu items
		menu.removeItem(R.id.menu_add_new_card);
		menu.removeItem(R.id.menu_add_new_merchant);
		menu.removeItem(R.id.menu_edit_loyalty_card);
		menu.removeItem(R.id.menu_share);
		menu.removeItem(R.id.menu_delete);
		menu.removeItem(R.id.menu_addtolist);
		menu.removeGroup(R.id.group_deal_coupon);
		
		String locale = Util.getLocale(getActivity());
		// Only the en_US locale shows store alerts; every other locale removes the lists item
		// instead.
		if(locale.equals("en_US"))
		{
			menu.findItem(R.id.menu_store_alerts).setVisible(true);
		}
		else
		{
			menu.removeItem(R.id.menu_lists);
		}
				
		//menu item set to appear in action bar
		MenuItem item = menu.findItem(R.id.menu_loyalty_cards);
		if (item != null)
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		//keep create QR code in the overflow and set the scan icon
		item = menu.findItem(R.id.menu_create_qr);
		if (item != null)
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		item = menu.findItem(R.id.menu_scan);
		if (item != null && getActivity() != null)
		{
			// JELLY_BEAN is API 16, so API 17 and newer get the red scan icon, while older
			// versions get the white icon with text.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
				item.setIcon(getActivity().getResources().getDrawable(R.drawable.scan_red));
			else
				item.setIcon(getActivity().getResources().getDrawable(R.drawable.scan_with_text_white));
		}			
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{			
		TrackingUtils trackingUtils = new TrackingUtils(getActivity());
	    TrackingUtils.TrackingEvent trackingEvent = trackingUtils.new TrackingEvent();
		
		switch (item.getItemId())
		{
			// Refresh clears the shown local stores and reloads only them. The loading view is
			// inflated here too, in case setupUI has not created it.
			case R.id.menu_refresh:
				if (mLocalLoadingView == null)
				{
					ViewStub loadingStub = (ViewStub)mDealsTabView.findViewById(R.id.local_loading_view);
					mLocalLoadingView = loadingStub.inflate();
				}
				mLocalLoadingView.setVisibility(View.VISIBLE);
				// The current rows must be removed because setLocalDeals adds items only to an
				// empty list.
				mLocalDealsLayout.removeAllViews();
				loadLocalStores();
				break;
			case R.id.menu_loyalty_cards:
	            // The tracking event records that the loyalty cards index was opened from the
	            // deals page.
	            trackingEvent.eventType = "ANDR.TAP_LYLTY_INDEX";
	            trackingEvent.addEventData("refpage", "deals");
	            TrackingService.trackEvent(trackingEvent);
	            
	            Intent intent = new Intent(getActivity(), LoyaltyCardsHomeActivity.class);
	    		startActivity(intent);
	            break;
			default:
				break;
		}
		
		// Both handled cases still return the superclass result rather than true.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * This runs both from onResume and from FetchMerchantsTask, so it returns early when the
	 * cursor is missing or already closed. An empty cursor leaves the online loading view showing.
	 */
	private void setOnlineDeals()
	{
		if (mDealsByBrandCursor == null || mDealsByBrandCursor.isClosed())
			return;
		
		if (mDealsByBrandCursor.getCount() > 0)
		{
			if (mOnlineLoadingView != null)
				mOnlineLoadingView.setVisibility(View.GONE);
			
			//only populate the list while it is still empty
			int dealsByBrandCount = mOnlineDealsLayout.getChildCount();
			
			Log.d(TAG, "deals by brand count = " + dealsByBrandCount);
			
			// The fragment's view survives pause and resume, so rows added on an earlier resume
			// are still present. The child count check keeps them from being added twice.
			if (dealsByBrandCount == 0)
			{
				int logoUrlCol = mDealsByBrandCursor.getColumnIndex("logourl");
				int dealCountCol = mDealsByBrandCursor.getColumnIndex("dealcount");
				int merchantIdCol = mDealsByBrandCursor.getColumnIndex("merchant_id");
				int merchantNameCol = mDealsByBrandCursor.getColumnIndex("merchant");
				
				mDealsByBrandCursor.moveToFirst();
				// At most 12 merchants are shown. With 20 matching rows the loop stops after the
				// twelfth; with 4 rows, the fourth moveToNext returns false and the loop breaks.
				for (int i = 0; i < 12; i++)
				{
					final DealsByBrandItem dealsByBrandItem = new DealsByBrandItem(getActivity(), getActivity().getLayoutInflater(), mImageWorker);
					dealsByBrandItem.setImageSize(DealsByBrandItem.IMAGE_SIZE_LARGE);
					dealsByBrandItem.setImage(mDealsByBrandCursor.getString(logoUrlCol));
					
					// INVISIBLE rather than GONE keeps the badge's space, so tiles with and
					// without deals stay aligned.
					if (mDealsByBrandCursor.getInt(dealCountCol) == 0)
						dealsByBrandItem.setDealsGleamVisibility(View.INVISIBLE);
					else
					{
						dealsByBrandItem.setDealsGleamVisibility(View.VISIBLE);
						dealsByBrandItem.setDealsCountText(String.valueOf(mDealsByBrandCursor.getInt(dealCountCol)));
					}
					
					dealsByBrandItem.setMerchId(mDealsByBrandCursor.getString(merchantIdCol));
					dealsByBrandItem.setMerchName(mDealsByBrandCursor.getString(merchantNameCol));
					
					dealsByBrandItem.setOnClickListener(new View.OnClickListener() 
					{					
						@Override
						public void onClick(View v) 
						{
							TrackingUtils.TrackingEvent trackingEvent = (new TrackingUtils(getActivity())).new TrackingEvent();
							trackingEvent.eventType = "ANDR.DL_OL_T";
							trackingEvent.addEventData("m_name", dealsByBrandItem.getMerchName());
							TrackingService.trackEvent(trackingEvent);
							
							Intent intent = new Intent(getActivity(), StoreDealsActivity.class);
							intent.putExtra("merchId", dealsByBrandItem.getMerchId());
							intent.putExtra("merchName", dealsByBrandItem.getMerchName());
							intent.putExtra("dealType", "onlineDeal");
							startActivity(intent);
						}
					});
					
					mOnlineDealsLayout.addView(dealsByBrandItem);
					
					if (!mDealsByBrandCursor.moveToNext())
						break;
				}
			}
		}
	}
	
	/**
	 * A null or empty list replaces the loading view with the no stores message. Items are added
	 * only while the list has no children, so a later response does not replace rows already shown;
	 * Refresh clears the rows first.
	 */
	private void setLocalDeals(ArrayList<LocationObject> locations)
	{
		if (locations != null && locations.size() > 0)
		{
			// The loading view and error text are hidden together once stores arrive.
			if (mLocalLoadingView != null)
			{
				mLocalLoadingView.setVisibility(View.GONE);
				mLocalDealsErrorView.setVisibility(View.GONE);
			}
			
			// The list is looked up again if it is still null, since this method can run from a
			// cached result as well as from a task.
			if (mLocalDealsLayout == null)
				mLocalDealsLayout = (LinearLayout)mDealsTabView.findViewById(R.id.local_deals_list);
			
			//only populate the list while it is still empty
			int localDealsCount = mLocalDealsLayout.getChildCount();
			
			Log.d(TAG, "local deals = " + localDealsCount);
			
			if (localDealsCount == 0)
			{
				for (int i = 0; i < locations.size(); i++)
				{
					final LocationObject store = locations.get(i);
					final DealsByBrandItem localDealsItem = new DealsByBrandItem(getActivity(), getActivity().getLayoutInflater(), mImageWorker);
					localDealsItem.setImageSize(DealsByBrandItem.IMAGE_SIZE_SMALL);
					localDealsItem.setImage(store.getLogoUrl());
					
					if (store.getDealCount() == 0)
						localDealsItem.setDealsGleamVisibility(View.INVISIBLE);
					else
					{
						localDealsItem.setDealsGleamVisibility(View.VISIBLE);
						localDealsItem.setDealsCountText(String.valueOf(store.getDealCount()));
					}
					
					localDealsItem.setMerchId(store.getMerchantId());
					localDealsItem.setMerchName(store.getMerchantName());
					localDealsItem.setDistanceVisiblity(View.VISIBLE);
					//distance in meters, shown in miles
					double distance = store.getDistance();
					localDealsItem.setDistance(distance);
					
					// The tracked position is 1-based, so the first store reports "1".
					final int position = i + 1;
					localDealsItem.setOnClickListener(new View.OnClickListener() 
					{					
						@Override
						public void onClick(View v) 
						{
							TrackingUtils.TrackingEvent trackingEvent = (new TrackingUtils(getActivity())).new TrackingEvent();
							trackingEvent.eventType = "ANDR.DL_L_T";
							trackingEvent.addEventData("m_name", store.getMerchantName());
							trackingEvent.addEventData("pos", String.valueOf(position));
							TrackingService.trackEvent(trackingEvent);
							
							Intent intent = new Intent(getActivity(), LocalStoreDetailsActivity.class);
							intent.putExtra("localstore", store);
							startActivity(intent);
						}
					});
					
					mLocalDealsLayout.addView(localDealsItem);
				}
			}
		}
		else if (mLocalLoadingView != null)
		{
			mLocalLoadingView.setVisibility(View.GONE);
			mLocalDealsErrorView.setVisibility(View.VISIBLE);
			mLocalDealsErrorView.setText(R.string.msg_empty_local_stores);
		}
		
		// The field is cleared after every call, whatever the outcome.
		mNearbyStoresResponse = null;
	}
	
	/**
	 * One tile used for both lists. Brands use the large image and no distance; local stores use
	 * the small image and show a distance. It holds the merchant id and name that its click
	 * handler reads back.
	 */
	class DealsByBrandItem extends LinearLayout
	{
		private ImageView largeImage;
		private ImageView smallImage;
		private LinearLayout dealsGleam;
		private LinearLayout distanceLayout;
		private TextView distance;
		protected TextView mDealsCountText;
		protected ImageView mImage;
		private ImageWorker mImageWorker;
		protected String mMerchId;
		protected String mMerchName;
		protected Context mContext;
		
		public final static String IMAGE_SIZE_LARGE = "large";
		public final static String IMAGE_SIZE_SMALL = "small";
		
		public DealsByBrandItem(Context context, LayoutInflater inflater, ImageWorker imageWorker)
		{
			super(context);
			mContext = context;
			inflater.inflate(R.layout.deals_by_brand_list_item, this);
			mDealsCountText = (TextView)findViewById(R.id.deals_text);
			smallImage = (ImageView)findViewById(R.id.small_image);
			largeImage = (ImageView)findViewById(R.id.large_image);
			dealsGleam = (LinearLayout)findViewById(R.id.deals_gleam);
			distanceLayout = (LinearLayout)findViewById(R.id.distance_layout);
			distance = (TextView)findViewById(R.id.distance);
			
			// The large image is the default until setImageSize picks otherwise.
			mImage = largeImage;
			mImageWorker = imageWorker;
		}
		
		public void setImageSize(String size)
		{
			// Any value other than IMAGE_SIZE_LARGE selects the small image.
			if (size.equals(IMAGE_SIZE_LARGE))
			{
				mImage = largeImage;
				largeImage.setVisibility(View.VISIBLE);
				smallImage.setVisibility(View.GONE);
			}
			else
			{
				mImage = smallImage;
				largeImage.setVisibility(View.GONE);
				smallImage.setVisibility(View.VISIBLE);
			}
		}
		
		public void setDealsCountText(String text)
		{
			// The count is joined with the lowercased deals string. With a resource value of
			// "Deals", a count of 3 shows "3 deals".
			mDealsCountText.setText(text + " " + getResources().getString(R.string.deals).toLowerCase());
		}
		
		public void setDealsGleamVisibility(int visibility)
		{
			dealsGleam.setVisibility(visibility);
		}
		
		public void setDistanceVisiblity(int visibility)
		{
			distanceLayout.setVisibility(visibility);
		}
		
		public void setDistance(double meters)
		{
			double miles = Utils.metersToMiles(meters);
			// The pattern "#.#" keeps at most one decimal and drops a trailing zero, so 2.0 miles
			// shows "2 mi" and 1.25 rounds half-even to "1.2 mi".
			DecimalFormat d = new DecimalFormat("#.#");
			distance.setText(d.format(miles) + " mi");
		}
		
		public void setImage(String imageUrl)
		{			
			// The image goes into whichever ImageView mImage points to, so setImageSize has to be
			// called first; both call sites do this.
			ImageUtils.setImage(mImageWorker, mContext, imageUrl, mImage);				
		}
		
		public void setMerchId(String val)
		{
			mMerchId = val;
		}
		
		public void setMerchName(String val)
		{
			mMerchName = val;
		}
		
		public String getMerchId()
		{
			return mMerchId;
		}
		
		public String getMerchName()
		{
			return mMerchName;
		}
	}

	@Override
	public void onLastLocationReceived(String tag, Location location) 
	{
		//location may be returned after the fragment is no longer active
		if (isActive() == false)
			return;
		
		// Any tag other than these two is ignored.
		if (tag.equals(TAG_SETUP_LOCAL_STORES_VIEW))
			setupLocalStoresView(location);
		else if (tag.equals(TAG_REFRESH_LOCAL_STORES))
			loadLocalStores();
	}

	@Override
	public void onResponseReceived(Object response) 
	{
		// A null result is dropped; any other result is cast to a list of stores and passed on.
		if (response != null)
			setLocalDeals((ArrayList<LocationObject>)response);
	}
	
	/**
	 * Fetches nearby stores. parseResponse turns the raw response string into LocationObject
	 * entries, and onPostExecute hands them to setLocalDeals only while the fragment is active.
	 */
	private class GetNearbyLocal extends AbstractNetworkAsyncTask
	{
		public GetNearbyLocal(Activity activity) 
		{
			super(activity);
		}

		@Override
		protected Object parseResponse(Object responseData)
				throws java.text.ParseException, JSONException, IOException 
		{
			ArrayList<LocationObject> nearbyStores = 
					JsonParser.parseNearbyResults((String)responseData);
			return nearbyStores;
		}
		
		@Override
		protected void onPostExecute(Object response)
		{
			super.onPostExecute(response);
			
			//the fragment may no longer be active when the task finishes
			if (DealsTabFragment.this.isActive() == false)
				return;
			
			// A null or empty result reaches setLocalDeals, which then shows the no-stores message
			// in place of the loading view.
			setLocalDeals((ArrayList<LocationObject>)response);
		}
	}
	
	/**
	 * Replaces the local loading view with the location-unavailable message. Both views are
	 * null-checked because this can run before setupUI has bound them.
	 */
	@Override
	public void onLocationFailed() 
	{
		//location may be returned after the fragment is no longer active
		if (isActive() == false)
			return;
		
		if (mLocalLoadingView != null)
			mLocalLoadingView.setVisibility(View.GONE);
		
		if (mLocalDealsErrorView != null)
		{
			mLocalDealsErrorView.setVisibility(View.VISIBLE);
			mLocalDealsErrorView.setText(R.string.msg_location_unavailable);
		}
	}
	
	/**
	 * Runs the merchant download, then requeries the brand cursor so it sees the rows written by
	 * the download, and fills the brand list from it.
	 */
	private class FetchMerchantsTask extends DownloadMerchantsTask
	{
		public FetchMerchantsTask(Activity activity) 
		{
			super(activity);
		}
		
		@Override
		protected void onPostExecute(Object result)
		{			
			mDealsByBrandCursor.requery();
			setOnlineDeals();
		}
	}

	/**
	 * Read by the executor and by every callback in this class to skip work once the fragment has
	 * been paused.
	 */
	@Override
	public boolean isActive() 
	{
		return mIsActive;
	}
}
