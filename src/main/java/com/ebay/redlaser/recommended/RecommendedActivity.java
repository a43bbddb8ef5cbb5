/*
 * Shows recommended products for the user's recent scan history. onCreate collects barcodes from
 * the local History list into mMostRecentBarcodes. Each onResume splits up to ten of those
 * barcodes into two comma-separated batches and queues one network request per batch on the task
 * executor. Each DownloadProdRelatedTask parses its response into a map that is looked up by
 * barcode. Its onPostExecute passes that map and its batch number to generateAdapterArray, which
 * takes each parent's title and image from the history table and appends the entry to
 * mRelatedProducts, the list behind RecommendedAdapter. Both batches append to the same list, so
 * rows appear in the order the responses arrive.
 */
package com.ebay.redlaser.recommended;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ParseException;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.ebay.redlaser.R;
import com.ebay.redlaser.ViewServer;
import com.ebay.redlaser.common.BaseActionBarActivity;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.common.DensityMetricAccessor;
import com.ebay.redlaser.common.RedLaserApplication;
import com.ebay.redlaser.history.cache.ImageWorker;
import com.ebay.redlaser.product.ProductDetailsActivity;
import com.ebay.redlaser.product.ProductRelatedParser;
import com.ebay.redlaser.product.ProductRelatedParser.RelatedProductInfo;
import com.ebay.redlaser.product.ProductRelatedParser.RelatedProducts;
import com.ebay.redlaser.search.UpcUtility;
import com.ebay.redlaser.tasks.AbstractNetworkAsyncTask;
import com.ebay.redlaser.tasks.AsyncTaskObject;
import com.ebay.redlaser.tasks.NetworkTaskParameters;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.CacheUtils;
import com.ebay.redlaser.utils.EllipsizingTextView;
import com.ebay.redlaser.utils.ImageUtils;
import com.ebay.redlaser.utils.Util;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class RecommendedActivity extends BaseActionBarActivity implements IAPITaskExecutor{

	private static final String TAG = RecommendedActivity.class.getSimpleName();
	private APITaskExecutor mTaskExecutor;
	private SQLiteDatabase mDb;
	private ListView mList;
	private ViewStub mLoadingStub;
	private ImageWorker mImageWorker;
	/**
	 * Barcodes of history rows that have an image URL and a type other than 16, kept in cursor
	 * order; setupDb fills this list and loadData and both row builders read it by index.
	 */
	private ArrayList<String> mMostRecentBarcodes = new ArrayList<String>();
	/**
	 * Number of history rows capped at ten; for example, 14 rows give 10 and 3 rows give 3.
	 */
	private int mRecentBarcodeCount;
	/**
	 * Per-row view slots indexed by row position and sized for ten rows; loadRecommendedProds
	 * stops filling them once its row index reaches 10.
	 */
	View [] mRecommendedViews = new View[10];
	LinearLayout [] mLayouts = new LinearLayout[10];
	EllipsizingTextView [] mTexts = new EllipsizingTextView[10];
	private View mFooterView = null;
	/**
	 * Screen density, used to pick the density-specific cache file name for each batch request.
	 */
	private int dpi;
	private RecommendedAdapter mAdapter;
	/**
	 * Rows handed to the adapter and shared by both batch callbacks; loadData replaces it with a
	 * new list on each resume.
	 */
	ArrayList<RelatedProducts> mRelatedProducts = new ArrayList<RelatedProducts>();
	
	@Override
	protected void onResume() {
		super.onResume();		
		// Runs on every resume, so returning to the screen requests the batches again. loadData
		// starts a new mRelatedProducts list each time.
		loadData();
		ViewServer.get(this).setFocusedWindow(this);
		// The footer is kept only in portrait; the count check stops a later resume from adding it
		// a second time.
		if(mList != null && mFooterView != null) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				if(mList.getFooterViewsCount() == 0) {
					mList.addFooterView(mFooterView, null, false);
				}

			} else {
				mList.removeFooterView(mFooterView);

			}
		}
	}
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mTaskExecutor = new APITaskExecutor(this, this);
		setContentView(R.layout.recommended_view);
		RedLaserApplication app = (RedLaserApplication) getApplication();
        mImageWorker = app.getImageWorker();
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.recommended);
		actionBar.setDisplayHomeAsUpEnabled(true);
        dpi = DensityMetricAccessor.getInstance().getDensityDpi(this);
		// setupDb must run before onResume, because loadData reads the barcodes it collects;
		// setupView must run before any response arrives, because responses hide the loading stub
		// and set the list adapter.
		setupDb();
		setupView();
		ViewServer.get(this).addWindow(this);
	}
	
    @Override
	protected void onPause() {
		super.onPause();
		// onResume calls loadData again after a pause, which queues both batch requests anew.
		mTaskExecutor.destroyTaskExecutor();
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Removes the listed items and groups before the superclass prepares the menu, so none of
    	// them appear on this screen.
    	menu.removeItem(R.id.menu_create_qr);
    	menu.removeItem(R.id.menu_refresh);
    	menu.removeItem(R.id.menu_add_new_card);
    	menu.removeItem(R.id.menu_add_new_merchant);
    	menu.removeItem(R.id.menu_edit_loyalty_card);
    	menu.removeItem(R.id.menu_addtolist);
    	menu.removeItem(R.id.menu_share);
    	menu.removeItem(R.id.menu_purchase_history);
    	
    	menu.removeGroup(R.id.group_loyalty_cards);
    	menu.removeItem(R.id.menu_delete);
    	
    	menu.removeGroup(R.id.group_deal_coupon);
    	return super.onPrepareOptionsMenu(menu);
    }
    
	private void setupDb() {
		mDb = DatabaseHelper.getInstance(this).getWritableDatabase();
		long historyListId;
        // Finds the History list and creates it through addDefaultList when no row matches, so
        // historyListId is set on both paths.
        Cursor c = mDb.rawQuery("SELECT * FROM lists WHERE name='History'", null);
        if (!c.moveToFirst()) {
            historyListId = DatabaseHelper.getInstance(this).addDefaultList(null, "History");
        } else {
            historyListId = c.getInt(c.getColumnIndex("_id"));
        }
        c.close();
        
        Cursor historyCursor = DatabaseHelper.getInstance(this).getListCursor(historyListId); 
        int barcodecolumn = historyCursor.getColumnIndex("barcode");
		int imgcolumn = historyCursor.getColumnIndex("imageurl");
		int typecolumn = historyCursor.getColumnIndex("type");
		int limit = 10;
		int count = historyCursor.getCount();
		// For example, 14 history rows give 10, while 3 rows give 3.
		mRecentBarcodeCount = (count < limit) ? count : limit;
		if(historyCursor.moveToFirst()) {
			// Walks every row rather than only the first ten, so mMostRecentBarcodes can hold more
			// than ten entries; loadData sends only indices 0 to 9.
			for(int i = 0; i < count; i++) {
				// Rows of type 16 and rows without an image URL are skipped, so a list index can
				// differ from the cursor position.
				if(!(historyCursor.getInt(typecolumn) == 16) && historyCursor.getString(imgcolumn) != null) {
					mMostRecentBarcodes.add(historyCursor.getString(barcodecolumn));
				}
				
				historyCursor.moveToNext();
			}
		}
		
		historyCursor.close();
	}
	
	private void setupView() {
		mList = (ListView) this.findViewById(R.id.list);
		mFooterView = this.getLayoutInflater().inflate(R.layout.splitactionbar_view_footer, null);
		// The stub is looked up only when not already held; it stays visible until the first batch
		// response hides it.
		if (mLoadingStub == null) {
            mLoadingStub = (ViewStub) this.findViewById(R.id.loading_view);
        }
        mLoadingStub.setVisibility(View.VISIBLE);
	    
	}
	private void loadData(){
		String barcodes = null;
		String barcodes2 = null;
		mRelatedProducts = new ArrayList<RelatedProducts>();
		// The first five barcodes go into batch 0, the next five into batch 1
		int i = 0;
		// The i != 5 bound stops at index 4; for example, barcodes b0 to b6 give "b0,b1,b2,b3,b4".
		for(i = 0; i < mMostRecentBarcodes.size() && i != 5; i++) {
			if(barcodes == null) {
				barcodes = mMostRecentBarcodes.get(i);
			} else {
				String id = mMostRecentBarcodes.get(i);
				barcodes = barcodes + "," + id;
			}
		}
		
		// Starts at index 5, so with five or fewer barcodes barcodes2 stays null and the second
		// call is not queued; with b0 to b6 it becomes "b5,b6".
		for(i = 5; i < mMostRecentBarcodes.size() && i != 10; i++) {
			if(barcodes2 == null) {
				barcodes2 = mMostRecentBarcodes.get(i);
			} else {
				String id = mMostRecentBarcodes.get(i);
				barcodes2 = barcodes2 + "," + id;
			}
		}
		
		try {
			
			// When there are no barcodes at all, barcodes is null and string concatenation writes
			// the text null into the query.
			String apiCallURL = Util.getAPICommonParams("relatedprod",this)+"&barcodes="+barcodes+"&count="+5+"&list="+"group";
			String apiCallURL2 = Util.getAPICommonParams("relatedprod",this)+"&barcodes="+barcodes2+"&count="+5+"&list="+"group";
			RecommendedTaskParameters relatedTaskParams = new RecommendedTaskParameters();
			
			relatedTaskParams.url = new URL(apiCallURL);
			relatedTaskParams.isRLService = true;
			// Each batch gets a different cache file name for the current density.
			relatedTaskParams.cacheFileName = new CacheUtils().getSecondaryRelatedCacheFileName1(dpi);
			// The batch number tells the callback which slice of mMostRecentBarcodes this response
			// covers.
			relatedTaskParams.batch = 0;
			relatedTaskParams.doFinishOnDismissError = true;
			relatedTaskParams.doShowNetworkError = true;
			
			RecommendedTaskParameters relatedTaskParams2 = new RecommendedTaskParameters();
			
			relatedTaskParams2.url = new URL(apiCallURL2);
			relatedTaskParams2.isRLService = true;
			relatedTaskParams2.cacheFileName = new CacheUtils().getSecondaryRelatedCacheFileName2(dpi);
			relatedTaskParams2.batch = 1;
			relatedTaskParams2.doFinishOnDismissError = true;
			relatedTaskParams2.doShowNetworkError = true;
			
			DownloadProdRelatedTask relatedTask = new DownloadProdRelatedTask(this);
			DownloadProdRelatedTask relatedTask2 = new DownloadProdRelatedTask(this);
			
			AsyncTaskObject taskObject = new AsyncTaskObject(relatedTaskParams, relatedTask);
			AsyncTaskObject taskObject2 = new AsyncTaskObject(relatedTaskParams2, relatedTask2);
			
			// The first call, and the second when there are more than five barcodes, are queued
			// before execution starts.
			mTaskExecutor.addAPICall(taskObject);
			if(barcodes2 != null) {
				mTaskExecutor.addAPICall(taskObject2);
			}
			mTaskExecutor.executeAPICalls();
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

	}
		
	private class DownloadProdRelatedTask extends AbstractNetworkAsyncTask {
		
		public DownloadProdRelatedTask(Activity context) {
				super(context);
		}
		
		@Override
		protected Object parseResponse(Object result) throws ParseException, JSONException {
			ProductRelatedParser prp = new ProductRelatedParser();
			HashMap<String, RelatedProducts> map = null;
			try {
				map = prp.relatedProductsListParser((String) result);
			} catch (java.text.ParseException e) {
				e.printStackTrace();
			}
			return map;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {
			HashMap<String, RelatedProducts> relatedProds = (HashMap<String, RelatedProducts>) result;
			// The first response to arrive, from either batch, hides the loading view.
			if(mLoadingStub != null) {
				mLoadingStub.setVisibility(View.GONE);
			}
			
			// mParameters is the inherited parameter object; it is cast back here to read the
			// batch number set in loadData.
			int batch = ((RecommendedTaskParameters)mParameters).batch;
			generateAdapterArray(relatedProds, batch);
			super.onPostExecute(result);
		}

	}
	
	private void generateAdapterArray(HashMap<String, RelatedProducts> prods, int batch) {
		// Batch 1 starts its row count at 5 and reads barcodes from index 5 on; rows stop once
		// viewNum reaches 10.
		int viewNum = (batch == 1) ? 5 : 0;
		for(int i = 0; i < mMostRecentBarcodes.size(); i++) {
			// With eight barcodes and batch 1, i runs from 0 to 7 and j from 5 to 12, so only
			// indices 5, 6 and 7 pass the bound check below.
			int j = (batch == 1) ? i + 5 : i;
			if(j < mMostRecentBarcodes.size() && viewNum != 10) {
				if(prods != null) {
					RelatedProducts rp = prods.get(mMostRecentBarcodes.get(j));
					// A barcode with no map entry, or with an empty related list, adds no row and
					// does not advance viewNum.
					if(rp != null && rp.getRelatedProducts().size() > 0){
						ArrayList<RelatedProductInfo> relatedProds = rp.getRelatedProducts();
						String parsedbarcode = rp.getParentEan();
						String historystring = "SELECT * FROM history WHERE barcode=?";
						// Reopens the database by rerunning setupDb when it has been closed.
						if (!mDb.isOpen()) {
							setupDb();
						}
						// The parent's title and image come from the history row that matches its
						// EAN; the entry is added only if that row exists, but viewNum advances
						// either way.
						Cursor historyCursor = mDb.rawQuery(historystring, new String[] { String.valueOf(parsedbarcode) });
						if(historyCursor.moveToFirst()) {
							int barcodecolumn = historyCursor.getColumnIndex("barcode");
							int imgcolumn = historyCursor.getColumnIndex("imageurl");
							int titlecolumn = historyCursor.getColumnIndex("title");
							String imgurl = historyCursor.getString(imgcolumn);
							String title = historyCursor.getString(titlecolumn);
							rp.setParentTitle(title);
							rp.setParentImgurl(imgurl);
							mRelatedProducts.add(rp);
						}
						historyCursor.close();
						viewNum++;
					}
				}
			}
		}
		
		// The first response creates the adapter. Later responses, including those after a resume
		// has replaced mRelatedProducts, pass it the current list and refresh it.
		if(mAdapter == null) {
			mAdapter = new RecommendedAdapter(this, R.layout.recommended_item_view, mRelatedProducts, mImageWorker);
			mList.setAdapter(mAdapter);
		} else {
			mAdapter.setData(mRelatedProducts);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Fills row slot j with the parent's history title and image plus up to five related products,
	 * and wires each tap to a tracking event and loadProduct.
	 */
	private void loadRecommendedProds(HashMap<String, RelatedProducts> prods, int batch) {
		Log.d(TAG, "load recommended products");
		// j is the row slot and l the barcode index; batch 1 starts both at 5.
		int j = (batch == 1) ? 5 : 0;
		for(int i = 0; i < mMostRecentBarcodes.size(); i++) {
			int l = (batch == 1) ? i + 5 : i;
			if(l > mMostRecentBarcodes.size() || j == 10) {
				break;
			}
			// Unlike generateAdapterArray, this code dereferences prods without a null check, so
			// callers must pass a map.
			final RelatedProducts rp = prods.get(mMostRecentBarcodes.get(l));
			if(rp != null && rp.getRelatedProducts().size() > 0) {
				mTexts[j].setVisibility(View.VISIBLE);
				mLayouts[j].setVisibility(View.VISIBLE);
				ArrayList<RelatedProductInfo> relatedProds = rp.getRelatedProducts();
				final String parsedbarcode = rp.getParentEan();
				String historystring = "SELECT * FROM history WHERE barcode=?";
				if (!mDb.isOpen()) {
					setupDb();
				}
				Cursor historyCursor = mDb.rawQuery(historystring, new String[] { String.valueOf(parsedbarcode) });
				if(historyCursor.moveToFirst()) {
					int barcodecolumn = historyCursor.getColumnIndex("barcode");
					int imgcolumn = historyCursor.getColumnIndex("imageurl");
					int titlecolumn = historyCursor.getColumnIndex("title");
					final String imgurl = historyCursor.getString(imgcolumn);
					String title = historyCursor.getString(titlecolumn);
					mTexts[j].setText(title);
					ImageView current = (ImageView) mRecommendedViews[l].findViewById(R.id.history_image);
					current.setVisibility(View.VISIBLE);
					Log.d(TAG, "set history image");
					ImageUtils.setImage(mImageWorker, this, imgurl, current);
					
					final String barcode = UpcUtility.validateCode(rp.getParentEan());
					// Copied into a final local so the click listener records the row slot it was
					// built for.
					final int position = j;
					current.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Tapping the parent image tracks its barcode and row slot, then opens
							// its details.
							TrackingUtils.TrackingEvent event = new TrackingUtils(RecommendedActivity.this).new TrackingEvent();
							event.eventType = "ANDR.TAP_DHP_HST_PRD";
							event.addEventData("barcode", barcode);
							event.addEventData("position", String.valueOf(position));
							TrackingService.trackEvent(event);
							loadProduct(barcode);
						}
					});
					
					View view = mRecommendedViews[j];
					LinearLayout [] linearlayouts = new LinearLayout[5];
					ImageView [] imageviews = new ImageView[5];
					TextView [] textviews = new TextView[5];
					LinearLayout linearlayout; 
					int k = 0;
					view.setVisibility(View.VISIBLE);
					linearlayouts[0] = (LinearLayout) view.findViewById(R.id.view1);
					linearlayouts[1] = (LinearLayout) view.findViewById(R.id.view2);
					linearlayouts[2] = (LinearLayout) view.findViewById(R.id.view3);
					linearlayouts[3] = (LinearLayout) view.findViewById(R.id.view4);
					linearlayouts[4] = (LinearLayout) view.findViewById(R.id.view5);
					imageviews[0] = (ImageView) view.findViewById(R.id.image1);
					imageviews[1] = (ImageView) view.findViewById(R.id.image2);
					imageviews[2] = (ImageView) view.findViewById(R.id.image3);
					imageviews[3] = (ImageView) view.findViewById(R.id.image4);
					imageviews[4] = (ImageView) view.findViewById(R.id.image5);
					textviews[0] = (TextView) view.findViewById(R.id.text1);
					textviews[1] = (TextView) view.findViewById(R.id.text2);
					textviews[2] = (TextView) view.findViewById(R.id.text3);
					textviews[3] = (TextView) view.findViewById(R.id.text4);
					textviews[4] = (TextView) view.findViewById(R.id.text5);
					// k counts filled slots and advances only for items that have an image URL;
					// for example, items [no URL, URL, URL] fill slots 0 and 1.
					for(int ii = 0; ii < relatedProds.size() && k != 5; ii++) {
						Log.d(TAG, "setting related image");
						if(relatedProds.get(ii).getImageUrl() != null) {
							linearlayout = linearlayouts[k];
							current = imageviews[k];
							current.setVisibility(View.VISIBLE);
							textviews[k].setVisibility(View.VISIBLE);
							ImageUtils.setImage(mImageWorker, this, relatedProds.get(ii).getImageUrl(), current);
							textviews[k].setText(relatedProds.get(ii).getTitle());
							final String ean = UpcUtility.validateCode(relatedProds.get(ii).getEan());
							// The related-product tap event records i as position and the row slot
							// as p_position, along with the parent barcode.
							final int recommended_position = i;
							linearlayout.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									TrackingUtils.TrackingEvent event = new TrackingUtils(RecommendedActivity.this).new TrackingEvent();
									event.eventType = "ANDR.TAP_SGG_PRD";
									event.addEventData("barcode", ean);
									event.addEventData("p.UPC", barcode);
									event.addEventData("position", String.valueOf(recommended_position));
									event.addEventData("p_position", String.valueOf(position));
									TrackingService.trackEvent(event);
									loadProduct(ean);
								}
							});
							k++;
						}
						
					}
				}
				historyCursor.close();
				j++;
			}
		}
	}

	/**
	 * Opens ProductDetailsActivity for the given barcode with the fixed extras below.
	 */
	private void loadProduct(String barcode) {
		Log.d(TAG, "Loading Product");
		Intent i = new Intent(this, ProductDetailsActivity.class);
		i.putExtra("barcode", barcode);
		i.putExtra("barcode_type", 1);
		i.putExtra("new",false);
		i.putExtra("do_update_date", false);
		startActivity(i);
	}
	@Override
	public void onResponseReceived(Object result) {
		
	}
	
	@Override
	public boolean isActive() {
		// Reports the inherited isActive flag.
		return isActive;
	}

	@Override
	public void onLocationFailed() {
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with addWindow in onCreate.
		ViewServer.get(this).removeWindow(this);
    }
	
	private class RecommendedTaskParameters extends NetworkTaskParameters{
		/**
		 * 0 for barcode indices 0 to 4, 1 for indices 5 to 9.
		 */
		public int batch;
	}
}
