package com.ebay.redlaser.product;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ebay.redlaser.R;
import com.ebay.redlaser.common.BaseActionBarActivity;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.common.DensityMetricAccessor;
import com.ebay.redlaser.common.RedLaserApplication;
import com.ebay.redlaser.history.cache.ImageWorker;
import com.ebay.redlaser.list.ListDialogFragment;
import com.ebay.redlaser.network.DiskCache;
import com.ebay.redlaser.tasks.AbstractNetworkAsyncTask;
import com.ebay.redlaser.tracking.TrackingEventTags;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.CacheUtils;
import com.ebay.redlaser.utils.ShareUtils;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The product screen: a header with the product's title, image and low-price subtitle above five
 * tabs, online prices (0), local prices (1), info, reviews and related products. The intent must
 * carry "barcode" (String) and "barcode_type" (int), and may carry "new" and "do_update_date"
 * (boolean) and "searchIntoListName" (String). The tab fragments read the same extras.
 */
public class ProductDetailsActivity extends BaseActionBarActivity implements IAPITaskExecutor {

	private String mBarcode;
	private String mTitle;
	private String mTrackingId;

	/**
	 * Row id of this product in the history table.
	 */
	private long mDbKey;

	private ViewPager mViewPager;
	private ImageWorker mImageWorker;
	private APITaskExecutor mTaskExecutor;

	/**
	 * Tasks of the tabs still running. A set, because a task may be reported finished twice.
	 */
	private final HashSet<AbstractNetworkAsyncTask> mRunningTasks = new HashSet<AbstractNetworkAsyncTask>();

	private boolean mHasOnlineOffers = true;
	private boolean mHasLocalOffers = true;
	private boolean mHasRecommended = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.product_details);

		Bundle extras = getIntent().getExtras();
		mBarcode = extras.getString("barcode");
		int barcodeType = extras.getInt("barcode_type");
		boolean isNew = extras.getBoolean("new");
		boolean doUpdateDate = extras.getBoolean("do_update_date");
		String listName = extras.getString("searchIntoListName");

		RedLaserApplication app = (RedLaserApplication) getApplication();
		mImageWorker = app.getImageWorker();
		mTaskExecutor = new APITaskExecutor(this, this);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// The barcode stands in as the title until the offers bring the product's title.
		((TextView) findViewById(R.id.product_title)).setText(mBarcode);

		// The product lands in history as viewed. The online prices tab adds the low price, and
		// updateProdInfo the title and image.
		ContentValues cv = new ContentValues();
		cv.put("barcode", mBarcode);
		cv.put("type", barcodeType);
		cv.put("action", "viewed");
		mDbKey = DatabaseHelper.getInstance(this).insertHistory(cv, doUpdateDate, true);

		// Picked to be added to a list: a caller that waits for a result adds the row itself,
		// otherwise it is added here.
		if (listName != null) {
			if (getCallingActivity() != null) {
				Intent data = new Intent();
				data.putExtra("dbKey", mDbKey);
				setResult(RESULT_OK, data);
			} else {
				DatabaseHelper.getInstance(this).addItemsToList(null, new long[] { mDbKey }, listName, true);
			}
		}

		if (savedInstanceState == null) {
			TrackingUtils trackingUtils = new TrackingUtils(this);
			mTrackingId = trackingUtils.generateTrackingId();

			TrackingUtils.TrackingEvent event = trackingUtils.new TrackingEvent();
			event.eventType = TrackingEventTags.event_viewed_product_result;
			event.addEventData("tracking_id", mTrackingId);
			event.addEventData("barcode", mBarcode);
			event.addEventData("new", String.valueOf(isNew));
			event.addEventData("from_scan", String.valueOf(app.getIsLoadProdDetailsFromScan()));
			TrackingService.trackEvent(event);
			app.setIsLoadProdDetailsFromScan(false);
		} else {
			mTrackingId = savedInstanceState.getString("tracking_id");
		}

		mViewPager = (ViewPager) findViewById(R.id.pager);
		// Every tab stays alive. The info tab's listener-registered broadcast starts the offers
		// call, so the online and local tabs must be created before it, in tab order.
		mViewPager.setOffscreenPageLimit(4);
		TabsAdapter tabsAdapter = new TabsAdapter(this, actionBar, mViewPager);
		tabsAdapter.addTab(actionBar.newTab().setText(R.string.tab_online_prices), ProductDetailsOnlinePricesFragment.class);
		tabsAdapter.addTab(actionBar.newTab().setText(R.string.tab_local_prices), ProductDetailsLocalPricesFragment.class);
		tabsAdapter.addTab(actionBar.newTab().setText(R.string.tab_info), ProductDetailsInfoFragment.class);
		tabsAdapter.addTab(actionBar.newTab().setText(R.string.tab_reviews), ProductDetailsReviewsFragment.class);
		tabsAdapter.addTab(actionBar.newTab().setText(R.string.tab_related), ProductDetailsRelatedFragment.class);

		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(mViewPager);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("tracking_id", mTrackingId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mTaskExecutor.destroyTaskExecutor();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		// The shared menu's QR code and rate entries don't belong to a product.
		menu.removeItem(R.id.menu_create_qr);
		menu.removeItem(R.id.menu_rate);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_addtolist:
			ListDialogFragment dialog = new ListDialogFragment();
			Bundle args = new Bundle();
			args.putInt(ListDialogFragment.ARG_DIALOG_TYPE, ListDialogFragment.DIALOG_ADD_ITEMS_TO);
			args.putSerializable(ListDialogFragment.ARG_SELECTED_ITEMS, new long[] { mDbKey });
			dialog.setArguments(args);
			dialog.show(getSupportFragmentManager(), ListDialogFragment.TAG_DIALOG_ADD_ITEMS_TO);
			return true;
		case R.id.menu_share:
			ShareUtils.shareItem(this, null, mTaskExecutor, new String[] { mTitle }, new String[] { mBarcode }, "single", null);
			return true;
		case R.id.menu_refresh:
			refresh();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Drops this product's cached offers and sends the listener-registered broadcast again, so the
	 * prices tabs load the offers anew from the network.
	 */
	private void refresh() {
		int dpi = DensityMetricAccessor.getInstance().getDensityDpi(this);
		new DiskCache(this).remove(new CacheUtils().getOffersCacheFileName(mBarcode, dpi));

		((TextView) findViewById(R.id.product_subtitle)).setText(R.string.refreshing);
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("custom-event-name-listener-registered"));
	}

	/**
	 * Index of the tab shown: 0 online prices, 1 local prices.
	 */
	public int getCurrentTab() {
		return mViewPager.getCurrentItem();
	}

	/**
	 * One id for this screen, sent with the offers call and the tracking events of its taps.
	 */
	public String getTrackingId() {
		return mTrackingId;
	}

	public void asyncTaskStarted(AbstractNetworkAsyncTask task) {
		mRunningTasks.add(task);
		updateProgress();
	}

	public void asyncTaskFinished(AbstractNetworkAsyncTask task) {
		mRunningTasks.remove(task);
		updateProgress();
	}

	private void updateProgress() {
		findViewById(R.id.productProgressBar).setVisibility(mRunningTasks.isEmpty() ? View.GONE : View.VISIBLE);
	}

	public void setHasOnlineOffers(boolean hasOnlineOffers) {
		mHasOnlineOffers = hasOnlineOffers;
	}

	public void setHasLocalOffers(boolean hasLocalOffers) {
		mHasLocalOffers = hasLocalOffers;
	}

	public void setHasRecommended(boolean hasRecommended) {
		mHasRecommended = hasRecommended;
	}

	/**
	 * Opens the local prices tab when the product has local offers but no online ones, as long as
	 * the online prices tab is still the one shown.
	 */
	public void updateTabs() {
		if (!mHasOnlineOffers && mHasLocalOffers && mViewPager.getCurrentItem() == 0) {
			mViewPager.setCurrentItem(1);
		}
	}

	/**
	 * Shows the product's title and image in the header and stores them in its history row, whose
	 * date is moved to now only when doUpdateDate is set.
	 */
	public void updateProdInfo(ProductInfo prodInfo, boolean doUpdateDate) {
		ContentValues cv = new ContentValues();
		cv.put("barcode", mBarcode);
		if (prodInfo.getTitle() != null && prodInfo.getTitle().length() > 0) {
			mTitle = prodInfo.getTitle();
			((TextView) findViewById(R.id.product_title)).setText(mTitle);
			cv.put("title", mTitle);
		}
		if (prodInfo.getImageUrl() != null) {
			ImageView image = (ImageView) findViewById(R.id.product_image);
			if (mImageWorker != null) {
				mImageWorker.loadImage(prodInfo.getImageUrl(), image, 0);
			}
			cv.put("imageurl", prodInfo.getImageUrl());
		}
		DatabaseHelper.getInstance(this).insertHistory(cv, doUpdateDate, false);
	}

	@Override
	public void onResponseReceived(Object result) {
	}

	@Override
	public void onLocationFailed() {
	}

	@Override
	public boolean isActive() {
		return isActive;
	}

	/**
	 * Pages of a ViewPager shown by a TabPageIndicator, one fragment per tab in the order the tabs
	 * are added. Each tab's text is its page title. The tabs are not added to the action bar.
	 */
	public static class TabsAdapter extends FragmentPagerAdapter {

		private final Context mContext;
		private final ArrayList<Class<?>> mClasses = new ArrayList<Class<?>>();
		private final ArrayList<CharSequence> mTitles = new ArrayList<CharSequence>();

		/**
		 * Sets itself as the pager's adapter, which the indicator's setViewPager requires.
		 */
		public TabsAdapter(FragmentActivity activity, ActionBar actionBar, ViewPager pager) {
			super(activity.getSupportFragmentManager());
			mContext = activity;
			pager.setAdapter(this);
		}

		public void addTab(ActionBar.Tab tab, Class<?> clss) {
			mClasses.add(clss);
			mTitles.add(tab.getText());
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mClasses.size();
		}

		@Override
		public Fragment getItem(int position) {
			return Fragment.instantiate(mContext, mClasses.get(position).getName());
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mTitles.get(position);
		}
	}
}
