/*
 * Shows a list of popular products, taken from a cached response on disk when it was fetched at
 * most 12 hours ago and otherwise downloaded as up to 25 products through the task executor. Both
 * paths end in setPopularProducts, which hides the loading stub and either inflates an empty view
 * or binds a PopProdListAdapter. The download path first stores the fetch time in shared
 * preferences, and that time is what the next cache check compares against. Row taps and context
 * menu actions index into mPopularProducts by list position, send tracking or share intents, and
 * open product details by validated EAN.
 */
package com.ebay.redlaser.homeTab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ParseException;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.ebay.redlaser.R;
import com.ebay.redlaser.ViewServer;
import com.ebay.redlaser.common.BaseActionBarActivity;
import com.ebay.redlaser.common.DensityMetricAccessor;
import com.ebay.redlaser.common.RedLaserApplication;
import com.ebay.redlaser.data.PopularProductsObject;
import com.ebay.redlaser.data.ProductObject;
import com.ebay.redlaser.data.parse.PopularProductsParser;
import com.ebay.redlaser.history.cache.ImageWorker;
import com.ebay.redlaser.network.DiskCache;
import com.ebay.redlaser.product.ProductDetailsActivity;
import com.ebay.redlaser.search.SearchResultsItem;
import com.ebay.redlaser.search.UpcUtility;
import com.ebay.redlaser.tasks.AbstractNetworkAsyncTask;
import com.ebay.redlaser.tasks.AsyncTaskObject;
import com.ebay.redlaser.tasks.NetworkTaskParameters;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.CacheUtils;
import com.ebay.redlaser.utils.Util;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;

public class PopularProductsActivity extends BaseActionBarActivity implements View.OnCreateContextMenuListener, IAPITaskExecutor {
	
	public static final String TAG = PopularProductsActivity.class.getSimpleName();
	private ListView mList;
	/**
	 * Built lazily on the first context menu; on later menus it is removed from any parent it
	 * still has.
	 */
	private SearchResultsItem mContextHeader;
	/**
	 * Stays null until a non-empty product list is bound; the context menu that reads it is only
	 * registered at that point.
	 */
	private PopProdListAdapter mAdapter;
	private APITaskExecutor mTaskExecutor;
	/**
	 * Filled either by parsing the cached response or by the download task; click and context menu
	 * handlers read product rows from it by position.
	 */
	private PopularProductsObject mPopularProducts;
    ImageWorker mImageWorker;
    private ViewStub mLoadingStub;
    /**
     * Screen density, used in the cache file name so each density keeps its own cached list.
     */
    private int dpi;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before loadPopularFromCache runs, because a stale or unreadable cache queues a
		// network call on it.
		mTaskExecutor = new APITaskExecutor(this, this);
		dpi = DensityMetricAccessor.getInstance().getDensityDpi(this);
		setContentView(R.layout.popular_products);
		
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.popular);

		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// Order matters: setupList needs mList found here and shows the loading stub, and loading
		// the cache can call setPopularProducts, which hides that stub again.
		setUIElements();
		setupList();
		loadPopularFromCache();
		
        // add this activity to the hierarchy viewer
        ViewServer.get(this).addWindow(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// mark this activity as focused in the hierarchy viewer
        ViewServer.get(this).setFocusedWindow(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override 
	public void onDestroy() {
		super.onDestroy();
		// Pending API calls are torn down when the activity is destroyed.
		mTaskExecutor.destroyTaskExecutor();
		
		// remove this activity from the hierarchy viewer
        ViewServer.get(this).removeWindow(this);
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private void loadPopularFromCache() {
		DiskCache cache = new DiskCache(this);
		InputStream is = cache.getFromDisk(new CacheUtils().getPopularProdsCacheFileName(dpi));
		SharedPreferences prefs = getSharedPreferences("redlaser_prefs", 0);
		// Defaults to -1 when no fetch time was ever stored, so the age check below fails and a
		// download is forced.
		long calledtime = prefs.getLong("pref_popular_lastcalled", -1);
		long currentTime = System.currentTimeMillis();
		// cached list is used for up to 12 hours
		if (is != null && (currentTime - calledtime <= 43200000L)) {
			// A cache that fails to parse falls back to a fresh download.
			try {
				String cache_str = cache.streamToString(is);
				mPopularProducts = PopularProductsParser.parse(cache_str);
				setPopularProducts();
			} catch (ParseException e) {
				e.printStackTrace();
				updatePopularProducts();
			} catch (JSONException e) {
				e.printStackTrace();
				updatePopularProducts();
			}
		} else {
			// A stale cache stream is opened but not read, so it is closed here before the
			// download starts.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			updatePopularProducts();
		}
	}
	
	private void updatePopularProducts() {
		try {
			NetworkTaskParameters networkTaskParameters = new NetworkTaskParameters();
			// Uses the same density-based file name that loadPopularFromCache reads.
			networkTaskParameters.cacheFileName = new CacheUtils().getPopularProdsCacheFileName(dpi);
			// Common API parameters for the "popprod" call, limited to 25 products.
			networkTaskParameters.url = new URL(Util.getAPICommonParams("popprod", this) + "&count=25");
			networkTaskParameters.isRLService = true;
			networkTaskParameters.doShowNetworkError = true;
			networkTaskParameters.doFinishOnDismissError = true;
			DownloadPopularProdsTask task = new DownloadPopularProdsTask(this);
			AsyncTaskObject taskObj = new AsyncTaskObject(networkTaskParameters, task);
			mTaskExecutor.addAPICall(taskObj);
			mTaskExecutor.executeAPICalls();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	private void setUIElements() {
		mList = (ListView) findViewById(R.id.popular_products_list);
	}
	
	private void setupList() {
		View footerView = getLayoutInflater().inflate(R.layout.history_item_spacer, null);
		// The footer spacer is a list row too, and its position equals the product count, which
		// the click and context menu handlers guard against.
		mList.addFooterView(footerView);
		
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Skips taps on the footer row, whose position is past the end of the product
				// list.
				if (position < mPopularProducts.getProducts().size()) {
					ProductObject thisResult = mPopularProducts.getProducts().get(position);
					// May be null; the tracking event is still sent, and showProductDetails only
					// logs in that case.
					String ean = UpcUtility.validateCode(thisResult.getEan());
					
					TrackingUtils tu = new TrackingUtils(PopularProductsActivity.this);
					TrackingUtils.TrackingEvent te = tu.new TrackingEvent();
					te.eventType = "ANDR.TAP_PLS_PRD";
					te.addEventData("barcode", ean);
					te.addEventData("position", String.valueOf(position));
					te.addEventData("list_id", mPopularProducts.getListId());
					te.addEventData("list_ver", mPopularProducts.getListVer());
					TrackingService.trackEvent(te);
					
					showProductDetails(position);
				}
			}
		});
		
		// stubbed loading view
		if (mLoadingStub == null) {
			mLoadingStub = (ViewStub) findViewById(R.id.loading_view);
		}
		
		// Visible until setPopularProducts hides it once products arrive.
		mLoadingStub.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Opens product details for the row at position, looking the product up again and validating
	 * its EAN; without a valid EAN nothing opens.
	 */
	private void showProductDetails(int position) {
		 
        ProductObject thisResult = mPopularProducts.getProducts().get(position);
        String ean = UpcUtility.validateCode(thisResult.getEan());

        // start product details activity
        try {
        	if (ean != null) {
        		Intent intent = new Intent(this, ProductDetailsActivity.class);
        		intent.setAction(ean);
        		intent.putExtra("barcode", ean);
        		intent.putExtra("barcode_type", 1);
        		intent.putExtra("do_update_date", true);
        		startActivity(intent);
        	} else {
        		Log.d(TAG, "no EAN available");
        	}
        } catch (Exception e) {
        	Log.e(TAG, "Could not open the tapped product", e);
        }
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Returns before inflating any items for the footer row, whose position is not less than
        // the adapter count.
        if (info.position >= mAdapter.getCount()) {
        	return;
        }
        getMenuInflater().inflate(R.menu.search_results_context, menu);
        
        // create new item by cloning object from adapter
        if (mContextHeader == null) {
        	mContextHeader = new SearchResultsItem(this, mAdapter.mInflater);
        } else if (mContextHeader.getParent() != null) {
            ((ViewGroup)mContextHeader.getParent()).removeView(mContextHeader);    	
        }
        // The menu header shows the title of the long-pressed product.
        menu.setHeaderTitle(mAdapter.getItem(info.position).getTitle());
    }
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
			case R.id.search_result_context_details:
				showProductDetails(info.position);
				break;
			case R.id.search_result_context_share:
				// The share text uses the raw EAN from the product, not the validated one used for
				// details.
				ProductObject result = mPopularProducts.getProducts().get(info.position);
				String barcode = result.getEan();
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
				emailIntent.setType("text/plain");
				
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "RedLaser"); 
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Check this item out:\n\nhttp://www.product-lists.example/lists/Product.aspx?b=" + barcode);   
				startActivity(emailIntent);
	    		
	    		break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Removes the inherited menu entries that do not apply to this list.
		super.onCreateOptionsMenu(menu);
		menu.removeItem(R.id.menu_addtolist);
		menu.removeItem(R.id.menu_share);
		menu.removeItem(R.id.menu_create_qr);
		menu.removeItem(R.id.menu_rate);
		menu.removeItem(R.id.menu_delete);
		menu.removeItem(R.id.menu_refresh);
		menu.removeItem(R.id.menu_purchase_history);
		menu.removeGroup(R.id.group_loyalty_cards);
		menu.removeGroup(R.id.group_deal_coupon);
		
		return true;
	}
	
	/**
	 * Does nothing when no list was loaded, for example after a failed parse; otherwise hides the
	 * loading stub and shows either the empty view or the filled list.
	 */
	private void setPopularProducts() {
		if (mPopularProducts != null && mPopularProducts.getProducts() != null) {
			
			mLoadingStub.setVisibility(View.GONE);
			if (mPopularProducts.getProducts().size() == 0) {
				// empty list
				ViewStub emptyList = (ViewStub) findViewById(R.id.empty_view);
				View emptyListInflated = emptyList.inflate();
				
				// set "empty search results" message
				TextView emptySearchText = (TextView) emptyListInflated.findViewById(R.id.empty_search_text);
				// Appends a period to the shared empty-results string.
				emptySearchText.setText(getResources().getString(R.string.empty_search_results1) + ".");
				
				// set the list's empty view
				mList.setEmptyView(emptyListInflated);
				
			} else {
				mAdapter = new PopProdListAdapter(this, R.layout.search_results_item, mPopularProducts.getProducts());
				mAdapter.notifyDataSetChanged();
				mList.setAdapter(mAdapter);
				mList.setLongClickable(true);
				// The long-press menu is only registered when there are products, so
				// onCreateContextMenu always has an adapter.
				registerForContextMenu(mList);
			}
		}
	}
	
	private class DownloadPopularProdsTask extends AbstractNetworkAsyncTask {

		public DownloadPopularProdsTask(Activity activity) {
			super(activity);
		}
		
		@Override
		protected Object parseResponse(Object response) throws ParseException, JSONException {
			// The response is expected to be the raw response string, cast here and parsed the
			// same way as the cached copy.
			PopularProductsObject popObj = PopularProductsParser.parse((String)response);
			return popObj;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Assigned even when null, but only a non-null result stamps the fetch time and
			// refreshes the list.
			mPopularProducts = (PopularProductsObject) result;
			if (result != null) {
				long timeInMS = System.currentTimeMillis();
				SharedPreferences.Editor editor = getSharedPreferences("redlaser_prefs", 0).edit();
				// This time lets loadPopularFromCache reuse the cached copy for the next 12 hours.
				editor.putLong("pref_popular_lastcalled", timeInMS);
				editor.commit();
				setPopularProducts();
			}
			super.onPostExecute(result);
		}
	}
	
	@Override
	public void onResponseReceived(Object data) {
	}

	@Override
	public boolean isActive() {
		return isActive;
	}

	@Override
	public void onLocationFailed() {
	}
	
	/**
	 * Binds each product to a row showing its title and image, reusing inflated rows through a
	 * ViewHolder tag.
	 */
	static class PopProdListAdapter extends ArrayAdapter<ProductObject> {
        
        private LayoutInflater mInflater;
        private ArrayList<ProductObject> mResults;
        private ImageWorker mImageWorker;
        
        @SuppressWarnings("unused")
        static class ViewHolder {
            private TextView title;
            private ImageView image;
        }
        
        /**
         * The context must be an Activity whose application is a RedLaserApplication, since it is
         * cast to reach the shared image worker.
         */
        public PopProdListAdapter(Context context, int textViewResourceId, ArrayList<ProductObject> results) {
            super(context, textViewResourceId, results);
            mInflater = LayoutInflater.from(context);
            mResults = results;
            
            if (context != null) {
	            RedLaserApplication app = (RedLaserApplication) ((Activity)context).getApplication();
	            mImageWorker = app.getImageWorker();
            }
        }
        
        @Override
        public boolean isEnabled(int position) {
            return true;
        }
        
        @Override
        public int getCount() {
            return mResults.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A ViewHolder keeps references to children views to avoid unneccessary calls to findViewById() on each row.
            if (convertView != null && convertView.getTag() != null) {
                // A recycled row already carries its ViewHolder, so its child views are reused
                // without looking them up again.
                holder = (ViewHolder)convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.popular_products_item, null);
                
                holder = new ViewHolder();
                holder.title = (TextView)convertView.findViewById(R.id.result_title);
                holder.image = (ImageView)convertView.findViewById(R.id.result_image);
                
                convertView.setTag(holder);
            }

            holder.title.setText(mResults.get(position).getTitle());
            String imageUrl = mResults.get(position).getImgurl();
            // The image is loaded only when a worker, a URL and an image view all exist; a product
            // without a URL gets the no-image drawable instead.
            if (mImageWorker != null && imageUrl != null && holder.image != null) {
            	Log.d(TAG, "Loading image url: " + imageUrl);
                mImageWorker.loadImage(imageUrl, holder.image, 0);
            } else if (imageUrl == null && holder.image != null) {
            	holder.image.setImageResource(R.drawable.no_image);
            }

            return convertView;
        }
	}

}
