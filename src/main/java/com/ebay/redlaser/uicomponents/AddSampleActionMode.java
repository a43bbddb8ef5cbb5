/*
 * An action mode that fetches product info for each checked sample barcode and saves each
 * successful result into history as a viewed item. performAction maps the checked adapter
 * positions back to entries in the sample list. It then builds a request URL and a cache file name
 * for each barcode and hands one task per barcode to the shared executor. Each
 * DownloadProdInfoTask parses the JSON reply into a ProductInfo, and in onPostExecute writes it to
 * the database. The mode finishes as soon as the requests are queued, so results arrive after it
 * is gone.
 */
package com.ebay.redlaser.uicomponents;

import android.app.Activity;
import android.content.ContentValues;
import android.net.ParseException;

import com.actionbarsherlock.view.ActionMode;
import com.ebay.redlaser.R;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.common.DensityMetricAccessor;
import com.ebay.redlaser.product.ProdInfoResultsParser;
import com.ebay.redlaser.product.ProductInfo;
import com.ebay.redlaser.search.UpcUtility;
import com.ebay.redlaser.settings.SampleUpcItemLayout.SampleUpcItem;
import com.ebay.redlaser.tasks.AbstractNetworkAsyncTask;
import com.ebay.redlaser.tasks.AsyncTaskObject;
import com.ebay.redlaser.tasks.ProductTaskParameters;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.Util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;

public class AddSampleActionMode extends MultiSelectActionMode {
	
	Activity mActivity = null;
	ArrayList<SampleUpcItem> mObjects = null;
	SeparatedArrayAdapter<SampleUpcItem> mAdapter = null;
	APITaskExecutor mTaskExecutor = null;
	
	public AddSampleActionMode(Activity activity, APITaskExecutor taskExecutor, CheckableAdapterInterface checkableListener, ActionModeListener listener, 
			SeparatedArrayAdapter<SampleUpcItem> adapter, ArrayList<SampleUpcItem> objects) {
		super(activity, checkableListener, listener, "load_sample");
		mObjects = objects;
		mAdapter = adapter;
		mActivity = activity;
		mTaskExecutor = taskExecutor;
	}

	@Override
	void performAction(ActionMode mode) {
		
		// Sized from the selected count, which must not exceed the length of the positions array
		// read below.
		String[] sampleUpcs = new String[mCheckableListener.getSelectedCount()];		
		int[] selectedPositions = mCheckableListener.getSelectedPositions();
		
		int dpi = DensityMetricAccessor.getInstance().getDensityDpi(mActivity);
		
		for(int i = 0; i < sampleUpcs.length; i++) {
			// Adapter positions include section headers, so the number of headers above a row is
			// subtracted. For example, position 3 with two headers above it reads mObjects.get(1).
			SampleUpcItem item = mObjects.get(selectedPositions[i] - mAdapter.getHeaderCount(selectedPositions[i]));
			sampleUpcs[i] = item.upc;
		}
		
		for(int i = 0; i < sampleUpcs.length; i++) {
			URL url = null;
			try {
				ProductTaskParameters params = new ProductTaskParameters();
				params.barcode = sampleUpcs[i];
				// The cache file name includes the density, so the same barcode fetched at 320 and
				// at 480 dpi is cached separately, for example as "123-320-pi.json" and
				// "123-480-pi.json".
				params.cacheFileName = sampleUpcs[i] + "-" + dpi + "-pi.json";
				url = new URL(Util.getAPICommonParams("prodinfo", mActivity) + "&barcode=" + sampleUpcs[i] + "&btype=1&dpi=" + String.valueOf(dpi));
				params.url = url; 
				params.isRLService = true;
				params.doShowNetworkError = true;
				DownloadProdInfoTask task = new DownloadProdInfoTask(mActivity);
				AsyncTaskObject obj = new AsyncTaskObject(params, task);
				mTaskExecutor.addAPICall(obj);
				// Execution is triggered after every single add, inside the loop, not once after
				// all barcodes are queued.
				mTaskExecutor.executeAPICalls();	
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		mode.finish();
	}
	
	private class DownloadProdInfoTask extends AbstractNetworkAsyncTask {

		public DownloadProdInfoTask(Activity activity) {
			super(activity);
		}
		
		@Override
		protected Object parseResponse(Object response) throws ParseException, JSONException {

			ProductInfo productInfo = null;
			
			try {
				// On an IOException productInfo stays null, and onPostExecute then inserts
				// nothing.
				productInfo = new ProdInfoResultsParser().parseProdInfoResult((String) response);
			} catch (IOException e) {
				e.printStackTrace();
			} 
			
			return productInfo;
		}
		
		@Override
		protected void onPostExecute(Object result) {

			ProductInfo prodInfo = (ProductInfo) result;
			
			if(prodInfo != null) {
				String barcode = ((ProductTaskParameters)mParameters).barcode;
				// The stored barcode is the normalised form returned by validateCode, not the raw
				// sample string.
				String validatedEan = UpcUtility.validateCode(barcode);
		
				ContentValues cv = new ContentValues();
				cv.put("barcode", validatedEan);
				cv.put("title", prodInfo.getTitle());
				// German-language devices get a different subtitle string resource.
				if(Locale.getDefault().getLanguage().equals(Locale.GERMAN.getLanguage())) {
					cv.put("subtitle", mContext.getResources().getString(R.string.click_to_check_prices));
				} else {
					cv.put("subtitle", mContext.getResources().getString(R.string.sampleSubtitle));
				}
				cv.put("imageurl", prodInfo.getImageUrl());			
				// Samples are stored with type 2 and action "viewed", matching the history table's
				// columns.
				cv.put("type", Integer.valueOf(2));
				cv.put("action", "viewed");
						
				// insert to database
				DatabaseHelper.getInstance(mActivity).insertHistory(cv, true, true);
			}			
			
			// The base class's post-execute handling runs after the database insert.
			super.onPostExecute(result);			
		}
	}
}
