package com.ebay.redlaser.tasks;

import android.app.Activity;
import android.content.Intent;

import com.ebay.redlaser.R;
import com.ebay.redlaser.search.JsonResultsParser;
import com.ebay.redlaser.utils.ShareUtils;

import org.json.JSONException;

/**
 * Gets the share landing page of some products from the addlist call, then offers it, with the
 * products' titles and barcodes, in a share intent built by ShareUtils. The share callback, if
 * any, is told when this is done, whether or not a share intent could be started.
 */
public class ShareProductsTask extends AbstractNetworkAsyncTask {

	private Activity mShareActivity;

	public ShareProductsTask(Activity activity) {
		super(activity);
		mShareActivity = activity;
	}

	/**
	 * shareType is "single", "multi_history" or "list"; listName is the list's name for "list".
	 */
	public class ShareTaskParameters extends NetworkTaskParameters {
		public String[] barcodes;
		public String[] productTitles;
		public String shareType;
		public String listName;
		public ShareUtils.Callback shareCallback;
	}

	@Override
	protected Object parseResponse(Object response) throws JSONException {
		return new JsonResultsParser().parseShareListResult((String) response);
	}

	@Override
	protected void onPostExecute(Object result) {
		ShareTaskParameters params = (ShareTaskParameters) mParameters;

		if (result != null) {
			String url = (String) result;
			Intent intent;
			if ("list".equals(params.shareType)) {
				intent = ShareUtils.getListShareIntent(mShareActivity, params, url, params.listName);
			} else if ("multi_history".equals(params.shareType)) {
				intent = ShareUtils.getHistoryMultiShareIntent(mShareActivity, params, url);
			} else {
				intent = ShareUtils.getSingleShareIntent(mShareActivity, params, url);
			}
			mShareActivity.startActivity(Intent.createChooser(intent, mShareActivity.getString(R.string.menu_share)));
		}

		if (params.shareCallback != null) {
			params.shareCallback.onShareFinish();
		}
		super.onPostExecute(result);
	}
}
