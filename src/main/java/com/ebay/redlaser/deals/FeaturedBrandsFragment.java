/*
 * Lists featured merchants read from the local featured_merchants table, and refreshes that table
 * from the merchantinfo API at most once every 24 hours. onCreate opens the cursor. Each onResume
 * requeries it, rebuilds the list and adapter, and queues a FetchMerchantsTask on the
 * APITaskExecutor if the stored last-fetch time is over a day old. When that task completes, it
 * requeries the cursor, hides the loading view and shows the list again. mIsActive, set in
 * onResume and cleared in onPause, is reported through isActive, and tapping a row opens
 * StoreDealsActivity for that merchant.
 */
package com.ebay.redlaser.deals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.ebay.redlaser.R;
import com.ebay.redlaser.ViewServer;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.common.RedLaserApplication;
import com.ebay.redlaser.history.cache.ImageWorker;
import com.ebay.redlaser.merchant.DealsByBrandListItem;
import com.ebay.redlaser.tasks.AsyncTaskObject;
import com.ebay.redlaser.tasks.DownloadMerchantsTask;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;
import com.ebay.redlaser.tracking.TrackingUtils.TrackingEvent;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.Util;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;

import java.net.MalformedURLException;
import java.net.URL;

public class FeaturedBrandsFragment extends SherlockFragment implements IAPITaskExecutor {
	private View mView;
	private ListView mList;
	private ViewStub mLoadingStub;
	private View mFooterView;
	private MerchantsListAdapter mAdapter;
	/**
	 * True only between onResume and onPause.
	 */
	private boolean mIsActive = false;
	/**
	 * Opened once in onCreate, requeried on every resume and after each fetch, and closed in
	 * onDestroy.
	 */
	private Cursor mMerchantsCursor;
	private SQLiteDatabase mDb;
	private APITaskExecutor mTaskExecutor;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The fragment passes itself so the executor can call isActive and the other
		// IAPITaskExecutor callbacks.
		mTaskExecutor = new APITaskExecutor(getActivity(), this);
		// This must run before onResume, which requeries the cursor it creates.
		setupDb();
		ViewServer.get(getActivity()).addWindow(getActivity());
		setHasOptionsMenu(true);
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	mView = inflater.inflate(R.layout.featured_brands_view, container, false);    	
    	return mView;
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first means only the minimal_options items show while this fragment is
		// attached.
		menu.clear();
		inflater.inflate(R.menu.minimal_options, menu);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The cursor is closed here, so nothing may requery it after onDestroy.
		mMerchantsCursor.close();
		ViewServer.get(getActivity()).removeWindow(getActivity());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mIsActive = true;
		
		// Requerying before setupList lets the new adapter see rows written since the last visit.
		mMerchantsCursor.requery();
		setupList();
		
		// Twenty or fewer cached merchants counts as too few to show while a fetch is due. The list
		// stays hidden behind the loading view until FetchMerchantsTask completes.
		if (mMerchantsCursor.getCount() <= 20 && System.currentTimeMillis() - getActivity().getSharedPreferences("redlaser_prefs", 0).getLong("pref_merchantinfo_lastcalled", 0) > 86400000) {
			// A ViewStub can be inflated only once. Once inflated, setVisibility on the stub
			// reference acts on the inflated view, so later calls reuse mLoadingStub.
			if(mLoadingStub == null) {
				mLoadingStub = (ViewStub)mView.findViewById(R.id.loading_view);
				mLoadingStub.inflate();
			}
			
			mLoadingStub.setVisibility(View.VISIBLE);
			
			if (mList == null) {
				mList = (ListView)(mView.findViewById(R.id.list));
			}
			
			mList.setVisibility(View.GONE);
		}
		
		// 86400000 ms is 24 hours. A missing timestamp defaults to 0, so the elapsed time equals
		// the current time and a fetch always runs. The task is given this same key as
		// sharedPrefSettingName.
		long merchInfoLastCalled = getActivity().getSharedPreferences("redlaser_prefs", 0).getLong("pref_merchantinfo_lastcalled", 0);

		/* if merchant info was not updated in the last 24 hours... */
		if (System.currentTimeMillis() - merchInfoLastCalled > 86400000) {
			/* fetch the featured merchants list */
			try {
				// MerchantsTaskParameters is an inner class, so it needs a DownloadMerchantsTask
				// instance to be created through.
				DownloadMerchantsTask.MerchantsTaskParameters params = (new DownloadMerchantsTask(getActivity())).new MerchantsTaskParameters();					
				params.url = new URL(Util.getAPICommonParams("merchantinfo", getActivity()));
				params.isRLService = true;
				params.dbTableName = "featured_merchants";
				params.sharedPrefSettingName = "pref_merchantinfo_lastcalled";
				params.doRemoveOldMerchants = true;	
				FetchMerchantsTask mMerchantListTask = new FetchMerchantsTask(getActivity());
				AsyncTaskObject obj = new AsyncTaskObject(params, mMerchantListTask);
				// The call is queued first and then run. Its result arrives through
				// FetchMerchantsTask.onPostExecute, not onResponseReceived.
				mTaskExecutor.addAPICall(obj);
				mTaskExecutor.executeAPICalls();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		
		ViewServer.get(getActivity()).setFocusedWindow(getActivity());
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		mIsActive = false;
		// The executor is torn down on every pause. The next resume queues a new fetch if one is
		// still due.
		mTaskExecutor.destroyTaskExecutor();
	}
	
	private void setupDb() {
		/* get merchant list from DB */
		mDb = DatabaseHelper.getInstance(getActivity()).getReadableDatabase();
		// Rows with a null featured column are left out, and merchants are sorted alphabetically
		// ignoring case.
		String query = "SELECT * FROM featured_merchants " 
				+ "WHERE featured IS NOT NULL "
				+ "ORDER BY featured_merchants.merchant COLLATE NOCASE ASC";
		mMerchantsCursor = mDb.rawQuery(query, null);
	}
	
	private void setupList() {
		// This runs on every resume, so the click listener and the adapter are replaced each time.
		mList = (ListView) mView.findViewById(R.id.list);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				// The cast works because newView creates every row as a DealsByBrandListItem. The
				// footer is added as not selectable, so it never reaches this listener.
				DealsByBrandListItem item = (DealsByBrandListItem)v;
				
				TrackingEvent event = (new TrackingUtils(getActivity())).new TrackingEvent();
				event.eventType = "ANDR.DL_OL_LIST_T";
				event.addEventData("m_name", item.getMerchName());
				TrackingService.trackEvent(event);
				
				/* start stores activity */
				Intent i = new Intent(getActivity(), StoreDealsActivity.class);
				i.putExtra("merchId", item.getMerchId());
				i.putExtra("merchName", item.getMerchName());
				i.putExtra("dealType", "onlineDeal");
				startActivity(i);
			}
		});

		int orientation = getResources().getConfiguration().orientation;
		// The footer count check stops a second footer being added on each resume in portrait. In
		// landscape, a footer added earlier is removed.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (mList.getFooterViewsCount() == 0) {
				mFooterView = getLayoutInflater(null).inflate(R.layout.splitactionbar_view_footer, null);
				mList.addFooterView(mFooterView, null, false);
			}
		} else {
			if (mFooterView != null) {
				mList.removeFooterView(mFooterView);
			}
		}
		
		// get the application object
		RedLaserApplication app = (RedLaserApplication) getActivity().getApplication();
		
		// initialize image worker (for logos)
		ImageWorker imageWorker = app.getImageWorker();
		
		mAdapter = new MerchantsListAdapter(getActivity(), mMerchantsCursor, true, imageWorker);
		mList.setAdapter(mAdapter);
	}
	
	
	private class FetchMerchantsTask extends DownloadMerchantsTask {
		public FetchMerchantsTask(Activity activity) {
			super(activity);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// onPostExecute runs on the UI thread after the download, so the requery picks up the
			// merchants it stored.
			mMerchantsCursor.requery();
			mAdapter.notifyDataSetChanged();
			
			// The stub may never have been looked up if this resume didn't show the loading view.
			// In that case, hiding the uninflated stub is harmless.
			if (mLoadingStub == null) {
				mLoadingStub = (ViewStub)mView.findViewById(R.id.loading_view);
			}
			
			mLoadingStub.setVisibility(View.GONE);
			
			if (mList == null) {
				mList = (ListView)(mView.findViewById(R.id.list));
			}
			
			mList.setVisibility(View.VISIBLE);
		}
	}
	
	private class MerchantsListAdapter extends CursorAdapter {
		private ImageWorker mImageWorker;
		private LayoutInflater mInflater;

		public MerchantsListAdapter(Context context, Cursor c, boolean autoRequery, ImageWorker imageWorker) {
			super(context, c, true);
			mImageWorker = imageWorker;
			mInflater = LayoutInflater.from(context);
		}

		@Override
        public void bindView(final View view, Context conext, final Cursor cursor) {
			int merchNameCol = cursor.getColumnIndex("merchant");
			int merchIdCol = cursor.getColumnIndex("merchant_id");
			int dealCountCol = cursor.getColumnIndex("dealcount");
			int logourlCol = cursor.getColumnIndex("logourl");
			int dealCount = cursor.getInt(dealCountCol);			
			DealsByBrandListItem listItem = (DealsByBrandListItem)view;
			listItem.setMerchId(cursor.getString(merchIdCol));
			listItem.setDealsCountText(cursor.getString(dealCountCol));
			listItem.setMerchNameText(cursor.getString(merchNameCol));
			listItem.setImage(cursor.getString(logourlCol));			
			// The gleam is set both ways on every bind because rows are recycled. A deal count of
			// 0 or less hides it.
			if (dealCount > 0) {
				listItem.setDealsGleamVisibility(true);
			} else {
				listItem.setDealsGleamVisibility(false);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
			// Every row is a DealsByBrandListItem, which both bindView and the click listener cast
			// to.
			DealsByBrandListItem fbItem = new DealsByBrandListItem(context, mInflater, mImageWorker);
			return fbItem;
		}
	}
	
	/**
	 * Left empty because the merchant fetch reports back through FetchMerchantsTask rather than
	 * these callbacks.
	 */
	@Override
	public void onLocationFailed() {}
	
	@Override
	public void onResponseReceived(Object responses) {}
	
	@Override
	public boolean isActive() {
		return mIsActive;
	}

}
