/*
 * Shows one named shopping list and swaps between a list fragment and a history fragment in one
 * container, keeping which is current in mCurrentFragment across saved state. Scan and search
 * screens are started for results with request codes 3 and 4: a search result adds its database
 * key to the list, while a scan result fetches product info through the task executor. The
 * download task writes a history row and requeries the list fragment if it is showing.
 * onSaveInstanceState and onRestoreInstanceState set a flag that showListFragment checks before it
 * commits.
 */
package com.ebay.redlaser.list;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.ebay.redlaser.R;
import com.ebay.redlaser.ScanActivity;
import com.ebay.redlaser.ViewServer;
import com.ebay.redlaser.common.BaseActionBarActivity;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.common.DensityMetricAccessor;
import com.ebay.redlaser.history.HistoryFragment;
import com.ebay.redlaser.product.ProdInfoResultsParser;
import com.ebay.redlaser.product.ProductInfo;
import com.ebay.redlaser.search.SearchHistoryActivity;
import com.ebay.redlaser.tasks.AbstractNetworkAsyncTask;
import com.ebay.redlaser.tasks.AsyncTaskObject;
import com.ebay.redlaser.tasks.ProductTaskParameters;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.Util;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;

public class ListActivity extends BaseActionBarActivity implements View.OnCreateContextMenuListener, IAPITaskExecutor{

	private static final String TAG = "ListViewActivity";

	private ListFragment mListFragment;
	/**
	 * Starts at -1 and is only changed by restoring saved state; it is passed to the list fragment
	 * in its arguments.
	 */
	private long mListId = -1;
	/**
	 * Static, so the flag is shared by every instance and survives this activity being recreated;
	 * onResume reads it to show the QR rejection dialog.
	 */
	private static boolean isAddingQR = false;
	private static final String HISTORY_FRAGMENT = "historyFragment";
	private static final String LIST_FRAGMENT = "listFragment";
	/**
	 * Holds LIST_FRAGMENT or HISTORY_FRAGMENT; it is also the key used to save and restore the
	 * fragment instance.
	 */
	private String mCurrentFragment;
	private static final String STATE_FRAGMENT = "fragment";
	private HistoryFragment mHistoryFragment;
	public static final String INTENT_EXTRA_LISTNAME = "list_name";
	private String mListName;
	/**
	 * True between onSaveInstanceState and onRestoreInstanceState, when a fragment commit would
	 * fail with IllegalStateException.
	 */
	private boolean isAfterSavedInstanceState = false;
	APITaskExecutor mTaskExecutor = new APITaskExecutor(this, this);
	/**
	 * Empty until hideHistoryFragment copies the history fragment's selection.
	 */
	private int []mSelectedItems = new int[0];

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_view);

		// The list name extra is required; a launch without extras throws here.
		mListName = getIntent().getExtras().getString(INTENT_EXTRA_LISTNAME);

		if(savedInstanceState != null){
			mCurrentFragment = savedInstanceState.getString(STATE_FRAGMENT);
			mListId = savedInstanceState.getLong("listId");
			// Restores only the fragment that was current; the other field stays null and is
			// rebuilt when it is next shown.
			if (mCurrentFragment.equals(LIST_FRAGMENT)){
				mListFragment = (ListFragment)getSupportFragmentManager().getFragment(savedInstanceState, LIST_FRAGMENT);
			} else if (mCurrentFragment.equals(HISTORY_FRAGMENT)){
				mHistoryFragment = (HistoryFragment)getSupportFragmentManager().getFragment(savedInstanceState, HISTORY_FRAGMENT);
			}
		}
		else{
			mCurrentFragment = LIST_FRAGMENT;
		}
		ViewServer.get(this).addWindow(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The fragment is shown here rather than in onCreate, so each return to the screen re-adds
		// it if needed and requeries the list.
		if(mCurrentFragment.equals(LIST_FRAGMENT)){
			showListFragment();
			if(isAddingQR){
				mListFragment.showRejectAddQRCodeToListDialog(this);
			}

		} else if (mCurrentFragment.equals(HISTORY_FRAGMENT)){
			showHistoryFragment();
		}
		ViewServer.get(this).setFocusedWindow(this);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// State has been restored, so fragment commits are allowed again.
		isAfterSavedInstanceState = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(STATE_FRAGMENT, mCurrentFragment);
		outState.putLong("listId", mListId);
		// The current fragment is stored under its own tag, matching the key onCreate uses to read
		// it back.
		if(mCurrentFragment.equals(LIST_FRAGMENT) && mListFragment != null){
			getSupportFragmentManager().putFragment(outState, mCurrentFragment, mListFragment);

		} else if (mCurrentFragment.equals(HISTORY_FRAGMENT) && mHistoryFragment != null){
			getSupportFragmentManager().putFragment(outState, mCurrentFragment, mHistoryFragment);
		}
		// Set before calling super so showListFragment avoids committing after the state has been
		// saved.
		isAfterSavedInstanceState = true;
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.menu_search:
	            // TrackingEvent is an inner class, so it is created through a TrackingUtils
	            // instance.
	            TrackingUtils.TrackingEvent event = new TrackingUtils(this).new TrackingEvent();
	            event.eventType = "ANDR.TAPPED_SEARCH";
	            event.addEventData("page", "list");
	            TrackingService.trackEvent(event);
	            break;
	        default:
	            break;
	    }
	    // The search item is only tracked here; super still handles every item, including the
	    // search action itself.
	    return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ViewServer.get(this).removeWindow(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean isManual = false;
		// isManual is always false here, so only RESULT_OK decides whether the result is used.
		if (!isManual && resultCode == RESULT_OK){
			if (data == null){
				return;
			}
			// The scanned barcode text is carried in the intent's action string.
			String barcode = data.getAction();
			String barcodeType = data.getStringExtra("barcode_type");
			if(barcodeType == null){
				// A missing barcode type defaults to "1".
				barcodeType = String.valueOf(1);
			}
			Log.d(TAG, "barcodeType = " + barcodeType + " barcode = '" + barcode + "'");
			// Code 4 matches startSearchActivity: the chosen item's database key is added straight
			// to this list.
			if (requestCode == 4){  // Launch search
				long dbKey = data.getExtras().getLong("dbKey");
				DatabaseHelper.getInstance(this).addItemsToList(
						null, new long[]{dbKey}, mListName, true);
				if(mListFragment != null){
					mListFragment.hideAddToListDialog();
				}
			} else if (requestCode == 3){ // Launch Scan
				long dbKey = data.getExtras().getLong("dbKey");
				if(dbKey != -1){
					DatabaseHelper.getInstance(this).getTitle(dbKey);
					downloadProdInfo(barcode, barcodeType);
				}
			}
		}
	}

	/**
	 * Returns the selection captured when the history fragment was last hidden, or an empty array.
	 */
	public int[] getSelectedItems(){
		return mSelectedItems;
	}

	private void downloadProdInfo(String barcode, String bType){
		try
		{
			// The density is sent to the API and also made part of the cache file name, so each
			// density caches separately.
			int mDeviceDPI = DensityMetricAccessor.getInstance().getDensityDpi(this);
			ProductTaskParameters myparam = new ProductTaskParameters();
			myparam.url = new URL(Util.getAPICommonParams("prodinfo", this)
					+"&barcode=" +Uri.encode(barcode) +
					"&btype=" + bType + "&dpi=" + String.valueOf(mDeviceDPI));
			myparam.isRLService = true;
			myparam.barcode = barcode;
			myparam.bType = bType;
			// For barcode "012345678905" at 240 dpi the cache file is
			// "012345678905-240-prodtitle.txt".
			myparam.cacheFileName = myparam.barcode + "-"+ mDeviceDPI+"-prodtitle.txt";
			DownloadProdInfoTask myTask = new DownloadProdInfoTask(this);
			AsyncTaskObject aPI_do = new AsyncTaskObject(myparam, myTask);
			// The call is queued, then the queue is run right away.
			mTaskExecutor.addAPICall(aPI_do);
			mTaskExecutor.executeAPICalls();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	public void showHistoryFragment(){
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// The history fragment is only created and added when none exists; an existing one is left
		// as it is.
		if(mHistoryFragment == null){
			mHistoryFragment = new HistoryFragment();
			Bundle bundle = new Bundle();
			bundle.putString("addToListName", mListName);
			bundle.putBoolean("isDirectFromList", true);
			mHistoryFragment.setArguments(bundle);
			fragmentTransaction.add(R.id.fragment, mHistoryFragment);
			fragmentTransaction.show(mHistoryFragment);
			fragmentTransaction.commit();
		}
		mCurrentFragment = HISTORY_FRAGMENT;
	}

	public void hideHistoryFragment(){
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		if(mHistoryFragment != null){
			fragmentTransaction.remove(mHistoryFragment);
			// The selection is read before the field is cleared, so getSelectedItems keeps it
			// after the fragment is removed.
			mSelectedItems = mHistoryFragment.getSelectedItems();
		}
		fragmentTransaction.commit();
		mHistoryFragment = null;
	}

	public void showListFragment() {

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		if(mListFragment == null){
			mListFragment = new ListFragment();
			Bundle bundle = new Bundle();
			bundle.putString("listName", mListName);
			bundle.putLong("listId", mListId);
			mListFragment.setArguments(bundle);
			fragmentTransaction.add(R.id.fragment, mListFragment);
			fragmentTransaction.show(mListFragment);
			// After the state is saved the add is left uncommitted, but the field is still set and
			// the list is still requeried.
			if(!isAfterSavedInstanceState){
				fragmentTransaction.commit();
			}
		}
		// Runs on every call, so an existing list fragment reloads its data each time it is shown.
		mListFragment.requery();
		mCurrentFragment = LIST_FRAGMENT;
	}

	public void startScanIntoList(){
		// The list is marked current before leaving, so onResume shows the list after the scan
		// returns.
		mCurrentFragment = LIST_FRAGMENT;
		Intent intent = new Intent(this, ScanActivity.class);
		intent.putExtra("searchIntoListName", mListName);
		// The request code is also passed as an extra so the scan screen knows the scan is into a
		// list.
		intent.putExtra("scanRequestCode", 3);
		startActivityForResult(intent, 3);
	}

	public void startSearchActivity(){
		Intent intent = new Intent(this, SearchHistoryActivity.class);
		intent.putExtra("searchIntoListName", mListName);
		startActivityForResult(intent, 4);
	}

	/**
	 * Download Product Information
	 */
	private class DownloadProdInfoTask extends AbstractNetworkAsyncTask
	{
		public DownloadProdInfoTask(Activity activity) {
			super(activity);
		}

		/**
         * Parse the results.
         * 
         * @param response
         *            the response from the server.
         * @return an Object if the parse is successful, else null
         */
		@Override
		protected Object parseResponse(Object response) throws ParseException, JSONException {
			// Stays null when parsing fails with an IOException; onPostExecute treats null as
			// unknown product.
			ProductInfo curProduct = null;
			try {
				curProduct = new ProdInfoResultsParser()
						.parseProdInfoResult((String) response);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return curProduct;
		}

		@Override
		protected void onPostExecute(Object result) {
			ProductInfo prod = (ProductInfo)result;
			// With no product data the barcode is used as the title and the subtitle prompts a tap
			// to search.
			if(result == null){
				ContentValues cv = new ContentValues();
				cv.put("barcode", ((ProductTaskParameters) mParameters).barcode);
				cv.put("title", ((ProductTaskParameters) mParameters).barcode);
				cv.put("subtitle", getString(R.string.tap_to_search));
				cv.put("type", ((ProductTaskParameters) mParameters).bType);
				cv.put("action", "scanned");
				DatabaseHelper.getInstance(ListActivity.this).insertHistory(cv, false, true);
			}else{
				Log.d(TAG, "Adding barcode: " + prod.getEan() + ", image: " + prod.getImageUrl());
				ContentValues cv = new ContentValues();
				cv.put("barcode", ((ProductTaskParameters) mParameters).barcode);
				cv.put("title", prod.getTitle());
				// German locales get a different subtitle string from other languages.
				if (Locale.getDefault().getLanguage().equals(Locale.GERMAN.getLanguage())) {
					cv.put("subtitle", getString(R.string.click_to_check_prices));
				} else {
					cv.put("subtitle", getString(R.string.sampleSubtitle));
				}
				cv.put("imageurl", prod.getImageUrl());
				cv.put("type", ((ProductTaskParameters) mParameters).bType);
				cv.put("action", "scanned");
				DatabaseHelper.getInstance(ListActivity.this).insertHistory(cv, false, true);
			}
			// Only the list fragment is refreshed; the history view is not requeried here.
			if(mCurrentFragment.equals(LIST_FRAGMENT)){
				mListFragment.requery();
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public boolean isActive(){
		// Returns the isActive flag inherited from the base activity.
		return isActive;
	}
	
	/**
	 * Sets the shared flag read by onResume of any instance of this activity.
	 */
	public static void setIsAddingQR(boolean _isAddingQR){
		isAddingQR = _isAddingQR;
	}

	@Override
	public void onResponseReceived(Object aResponseObject) {
		
	}
	
	@Override
	public void onLocationFailed() {
		
	}
}
