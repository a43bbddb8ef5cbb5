/*
 * Shows products related to the scanned barcode as a list inside the product details screen, whose
 * host activity must be a ProductDetailsActivity because it is cast to one throughout. onCreate
 * reads the barcode from the activity's intent and restores any saved results, then
 * onActivityCreated calls makeProdRelatedCall. That method either reuses results already held or
 * shows disk-cached JSON and then starts a network task through APITaskExecutor. The task parses
 * the response and feeds it to updateUI, which builds the list, its header, footer and empty view.
 * Tapping a row or choosing Open from its context menu starts a new ProductDetailsActivity for
 * that product.
 */
package com.ebay.redlaser.product;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.ebay.redlaser.R;
import com.ebay.redlaser.common.DensityMetricAccessor;
import com.ebay.redlaser.common.RedLaserApplication;
import com.ebay.redlaser.history.HistoryItem;
import com.ebay.redlaser.history.HistoryItemLayout;
import com.ebay.redlaser.history.cache.ImageWorker;
import com.ebay.redlaser.network.DiskCache;
import com.ebay.redlaser.tasks.AbstractNetworkAsyncTask;
import com.ebay.redlaser.tasks.AsyncTaskObject;
import com.ebay.redlaser.tasks.NetworkTaskParameters;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.CacheUtils;
import com.ebay.redlaser.utils.ShareUtils;
import com.ebay.redlaser.utils.Util;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;
import com.ebay.redlasersdk.BarcodeResult;
import com.ebay.redlasersdk.RedLaserExtras;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Currency;
import java.util.Locale;

import org.json.JSONException;

public class ProductDetailsRelatedFragment extends SherlockFragment implements IAPITaskExecutor {

	/**
	 * Log tag used by loadProduct and by the adapter's price formatting.
	 */
	private final static String TAG = ProductDetailsRelatedFragment.class.getSimpleName();
	/**
	 * Set to true in onResume and to false in onPause.
	 */
	private boolean mIsActive = false;
	/**
	 * Last parsed results; when non-null, makeProdRelatedCall redraws from it and skips both the
	 * cache and the network, and onSaveInstanceState stores it under "relatedproducts".
	 */
	private ProductRelatedParser.RelatedProductInfo[] mRelatedProds;

	/**
	 * Kept so onDestroy can cancel it and report it to the host activity.
	 */
	private DownloadProdRelatedTask mDownloadProdRelatedTask;

	private APITaskExecutor mTaskExecutor;
	private RelatedAdapter mAdapter;
	private ImageWorker mImageWorker;
	/**
	 * One header view reused for every context menu; it is detached from its previous parent
	 * before reuse, since a view can belong to only one parent.
	 */
	private HistoryItemLayout mContextHeader;

	private String relatedJson;
	private String relatedCacheFileName;
	String bType;
	int dpi;
	String udid;
	String mBarcode;
	int mBarcodeType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The executor is given this fragment as its callback target and is torn down in onPause.
		mTaskExecutor = new APITaskExecutor(getActivity(), this);

		if (savedInstanceState != null) { 
			Serializable relatedProds = savedInstanceState.getSerializable("relatedproducts");
			
			// A missing key yields null, which fails instanceof, so mRelatedProds stays null and a
			// fresh load happens.
			if (relatedProds instanceof ProductRelatedParser.RelatedProductInfo[]) {
				mRelatedProds = ( ProductRelatedParser.RelatedProductInfo[] ) savedInstanceState.getSerializable("relatedproducts");
			}
		}

		RedLaserApplication app = (RedLaserApplication) getActivity().getApplication();
		mImageWorker = app.getImageWorker();

		// Needs the activity intent to carry extras with "barcode" and "barcode_type"; the cache
		// file name and request URL below depend on them.
		reloadData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.product_details_related, container, false);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		mIsActive = true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs here rather than in onCreate because updateUI looks up the list and progress bar in
		// the activity's view hierarchy.
		makeProdRelatedCall();
		registerForContextMenu(getView().findViewById(R.id.related_list));
	}

	@Override
	public void onPause() {
		super.onPause();
		mIsActive = false;
		mTaskExecutor.destroyTaskExecutor();
	}	

	@Override
	public void onDestroy() {
		super.onDestroy();		

		if (mDownloadProdRelatedTask != null) {
			// Cancelling is paired with asyncTaskFinished so that it matches the asyncTaskStarted
			// call made when the task began.
			mDownloadProdRelatedTask.cancel(true);
			((ProductDetailsActivity)getActivity()).asyncTaskFinished(mDownloadProdRelatedTask);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("relatedproducts", mRelatedProds);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Hides options-menu items supplied by the host that do not apply to this tab.
		menu.removeItem(R.id.menu_create_qr);
		menu.removeItem(R.id.menu_rate);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The header and footer are added as non-selectable, so the target is expected to be a
		// product row built by RelatedAdapter.
		HistoryItemLayout historyItem = (HistoryItemLayout) ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView;

		if (mContextHeader == null) {
			mContextHeader = new HistoryItemLayout(getActivity(), getActivity().getLayoutInflater(), mImageWorker);
		} else if (mContextHeader.getParent() != null) {
			((ViewGroup) mContextHeader.getParent()).removeView(mContextHeader);
		}

		mContextHeader.setHistoryItem(historyItem.getHistoryItem());
		mContextHeader.setContextHeaderView();

		menu.setHeaderView(mContextHeader);

		// Reuses the history context menu and drops the delete and add-to-list entries, leaving
		// the actions handled in onContextItemSelected.
		getActivity().getMenuInflater().inflate(R.menu.historycontext, menu);
		menu.removeItem(R.id.context_menu_delete);
		menu.removeItem(R.id.context_menu_add_to_list);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		// Only rows whose class is exactly HistoryItemLayout are handled; anything else falls
		// through to the superclass.
		if ( info.targetView.getClass().equals(HistoryItemLayout.class) ) {
			HistoryItemLayout historyItem = (HistoryItemLayout) info.targetView;
			String barcode = historyItem.getHistoryItem().getBarcode();
			String title = historyItem.getHistoryItem().getTitle();

			switch (item.getItemId()) {
			case R.id.context_menu_open:
				loadProduct(historyItem);
				break;

			case R.id.context_menu_share:
				ShareUtils.shareItem(getActivity(), null, mTaskExecutor, 
						new String[] { title }, new String[] { barcode }, "single", null);
				break;
			}
		}

		// The superclass result is returned even when an action above was handled.
		return super.onContextItemSelected(item);
	}

	private void reloadData () {
		mBarcode = getActivity().getIntent().getExtras().getString("barcode");
		mBarcodeType = getActivity().getIntent().getExtras().getInt("barcode_type");
		BarcodeResult br = new BarcodeResult();
		br.barcodeString = mBarcode;
		br.barcodeType = mBarcodeType;
		bType = br.getBarcodeType();
		dpi = DensityMetricAccessor.getInstance().getDensityDpi(getActivity());
		udid = RedLaserExtras.getDeviceID(getActivity().getContentResolver());
		// The cache name depends on both barcode and screen density, so each density keeps its own
		// cached response.
		relatedCacheFileName = (new CacheUtils()).getRelatedCacheFileName(mBarcode, dpi);
	}

	private void makeProdRelatedCall(){
		// Results kept from a saved state or an earlier load are redrawn directly, with no cache
		// read and no request.
		if ( mRelatedProds != null ) {
			updateUI(mRelatedProds, false);
		} else {
			DiskCache cache = new DiskCache(getActivity());
			InputStream stream = cache.getFromDisk(relatedCacheFileName); 

			// A cached response is shown at once, but the network request below is still made, and
			// its result replaces the cached list.
			if (stream != null) 
			{
				relatedJson = cache.streamToString(stream);

				try {
					ProductRelatedParser prp = new ProductRelatedParser();
					// A parse failure here is ignored; the network request still follows.
					mRelatedProds = prp.relatedProductsParser(relatedJson);
					updateUI(mRelatedProds, true);
				} catch (Exception e) {
				}
			}				

			try {
				NetworkTaskParameters params = new NetworkTaskParameters();
				// For barcode 012345 this appends "&barcodes=012345&count=5" to the common API
				// parameters, asking for at most five related products.
				params.url = new URL(Util.getAPICommonParams("relatedprod", getActivity())
						+	"&barcodes=" + mBarcode + "&count=5" );
				params.isRLService = true;
				// Passes the same file name that was read above, linking the request to that cache
				// entry.
				params.cacheFileName = relatedCacheFileName;
				params.doShowNetworkError = true;

				mDownloadProdRelatedTask = new DownloadProdRelatedTask(getActivity());
				AsyncTaskObject obj = new AsyncTaskObject(params, mDownloadProdRelatedTask);
				mTaskExecutor.addAPICall(obj);
				mTaskExecutor.executeAPICalls();
				((ProductDetailsActivity)getActivity()).asyncTaskStarted(mDownloadProdRelatedTask);					

			} catch (MalformedURLException e) {
				// On a malformed URL nothing is requested, and the progress bar stays visible
				// unless cached data already hid it.
				e.printStackTrace();
			} 
		}
	}

	private void updateUI(ProductRelatedParser.RelatedProductInfo[] relatedProducts, boolean showRefreshing) {

		// A detached fragment has no activity, so nothing is drawn; null results are treated as an
		// empty list.
		if (relatedProducts == null || getActivity() == null) {

			if (getActivity() == null) {
				return;
			}

			relatedProducts = new ProductRelatedParser.RelatedProductInfo[0];
		}

		// With no related products the host is told there are no recommendations and rebuilds its
		// tabs.
		if (relatedProducts.length == 0) {
			((ProductDetailsActivity) getActivity()).setHasRecommended(false);
			((ProductDetailsActivity) getActivity()).updateTabs();
		}

		getActivity().findViewById(R.id.relatedProgressBar).setVisibility(View.GONE);
		mRelatedProds = relatedProducts;
		ListView list = (ListView) getActivity().findViewById(R.id.related_list);

		// Header and footer are added only on the first call, so a cache update followed by a
		// network update does not stack them.
		if (mAdapter == null) {
			View relatedHeader = getLayoutInflater(null).inflate(R.layout.product_details_related_header, null);
			list.addHeaderView(relatedHeader, null, false);

			View relatedFooter = getLayoutInflater(null).inflate(R.layout.product_details_footer, null);
			list.addFooterView(relatedFooter, null, false);
		}
		mAdapter = new RelatedAdapter(getActivity(), R.layout.detailed_item_list_item, relatedProducts);

		AdapterView.OnItemClickListener relatedListItemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position,
					long id) {
				HistoryItemLayout historyItem = (HistoryItemLayout) v; 						

				TrackingUtils.TrackingEvent event = 
						(new TrackingUtils(getActivity())).new TrackingEvent();
				event.eventType = "ANDR.TAP_PRD_RSLT_SGG_CELL";
				event.addEventData("p.UPC", mBarcode);
				event.addEventData("r.UPC", historyItem.getHistoryItem().getBarcode());
				// The position counts the list header, so the first related product reports
				// position 1.
				event.addEventData("position", String.valueOf(position));
				TrackingService.trackEvent(event);									

				loadProduct(historyItem);
			}
		};

		// With zero items the list gets no adapter or click listener, and only the empty view set
		// below can show content.
		if (mAdapter.getCount() > 0) {
			list.setAdapter(mAdapter);
			list.setOnItemClickListener(relatedListItemClickListener);
		}

		View emptyView = getActivity().getLayoutInflater().inflate(R.layout.empty_offers_result, null);
		emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		((TextView) emptyView.findViewById(R.id.emptyOffersInfoTitle)).setText(R.string.emptyRelatedInfoTitle);
		((TextView) emptyView.findViewById(R.id.emptyOffersInfoDesc)).setText(R.string.emptyRelatedInfoDesc);

		emptyView.setVisibility(View.GONE);
		// Any earlier empty view is removed from its parent first; otherwise each updateUI call
		// would add another one next to the list.
		View oldEmptyView = list.getEmptyView();
		if (oldEmptyView != null && oldEmptyView.getParent() instanceof ViewGroup) {
			((ViewGroup) oldEmptyView.getParent()).removeView(oldEmptyView);
		}

		// The empty view is added to the list's parent, which must therefore be a ViewGroup.
		list.setEmptyView(emptyView);
		((ViewGroup) list.getParent()).addView(emptyView);

		list.setVisibility(View.VISIBLE);
	}

	/**
	 * Starts a new product screen using the same "barcode" and "barcode_type" extra keys that
	 * reloadData reads.
	 */
	private void loadProduct(HistoryItemLayout historyItem) {
		Log.d(TAG, "Loading Product");

		// Open the product
		Intent intent = new Intent(getActivity(), ProductDetailsActivity.class);
		intent.putExtra("barcode", historyItem.getHistoryItem().getBarcode());
		intent.putExtra("barcode_type", historyItem.getHistoryItem().getBarcodeType());
		intent.putExtra("new", true);
		intent.putExtra("do_update_date", true);
		startActivity(intent);
	}

	@Override
	public void onResponseReceived(Object result) {
	}

	@Override
	public void onLocationFailed() {
	}

	@Override
	public boolean isActive() {
		// Returns false whatever the state of mIsActive.
		return false;
	}

	/**
	 * Network task for the related-products request. parseResponse converts the response string
	 * into the product array, and onPostExecute stores that array and draws it.
	 */
	private class DownloadProdRelatedTask extends AbstractNetworkAsyncTask {

		public DownloadProdRelatedTask(Activity activity) {
			super(activity);
		}

		protected Object parseResponse(Object response) throws ParseException, JSONException, IOException {
			ProductRelatedParser prp = new ProductRelatedParser();
			return prp.relatedProductsParser((String) response);
		}

		@Override
		protected void onPostExecute(Object result) {
			// A null result reaches updateUI, which treats it as an empty list.
			mRelatedProds = (ProductRelatedParser.RelatedProductInfo[])result;
			updateUI(mRelatedProds, false);
			((ProductDetailsActivity)ProductDetailsRelatedFragment.this.getActivity()).asyncTaskFinished(mDownloadProdRelatedTask);
			super.onPostExecute(result);
		}
	}

	/**
	 * Adapter that turns each related product into a HistoryItem and shows it in a
	 * HistoryItemLayout row.
	 */
	private class RelatedAdapter extends ArrayAdapter<ProductRelatedParser.RelatedProductInfo> {
		private ProductRelatedParser.RelatedProductInfo[] relatedProds;
		private ImageWorker mImageWorker;

		public RelatedAdapter(Context context, int textViewResourceId,
				ProductRelatedParser.RelatedProductInfo[] objects) {
			super(context, textViewResourceId, objects);
			relatedProds = objects;

			RedLaserApplication app = (RedLaserApplication) getActivity().getApplication();
			mImageWorker = app.getImageWorker();
		}

		/**
		 * The count comes from the array passed to the constructor.
		 */
		public int getCount() {
			return relatedProds.length;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			HistoryItemLayout item;

			// Recycled rows are reused as HistoryItemLayout, the only row type this adapter
			// creates.
			if (convertView == null) {
				item = new HistoryItemLayout(getActivity(), getActivity().getLayoutInflater(), mImageWorker);
			} else {
				item = (HistoryItemLayout) convertView;
			}

			ProductRelatedParser.RelatedProductInfo r = relatedProds[position];
			// A null entry leaves the row unchanged, so a recycled row keeps the content it had
			// before.
			if (r != null) {

				HistoryItem historyItem = new HistoryItem();
				// The EAN is used as the barcode, and the type is always set to 1 for these rows.
				historyItem.setBarcode(String.valueOf(r.getEan()));
				historyItem.setBarcodeType(1);
				historyItem.setImgUrl(r.getImageUrl());
				historyItem.setTitle(r.getTitle());
				if (r.getMarketPrice() == null)
				{
					historyItem.setSubtitle("");
				}
				else
				{
					ProductRelatedParser.RelatedProductMarketPrice marketPrice = r.getMarketPrice();

					String subtitle = "";
					// The currency code comes from the response, while number formatting follows
					// the device locale.
					Currency curr = Currency.getInstance(marketPrice.getCurrency());
					Locale locale = Locale.getDefault();
					try
					{
						Double pricePretty = new Double(marketPrice.getValue());
						// For example, value 12.5 in USD under a US locale formats as "$12.50" and
						// is inserted into the from_price string; a value of 0 gives the subtitle
						// "0".
						if (pricePretty != 0)
						{
							NumberFormat df = DecimalFormat.getCurrencyInstance(locale);
							df.setCurrency(curr);
							subtitle = getResources().getString(R.string.from_price, df.format(pricePretty));
							historyItem.setSubtitle(subtitle);
						}
						else
						{
							subtitle = "0";
							historyItem.setSubtitle(subtitle);
						}
					}
					catch(NumberFormatException e) {}
					catch(Exception e)
					{
						Log.e(TAG, "Exception", e);
					}
				}

				item.setHistoryItem(historyItem);
			}

			return item;
		}
	} 
}
