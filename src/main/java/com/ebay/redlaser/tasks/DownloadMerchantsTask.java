package com.ebay.redlaser.tasks;

import android.app.Activity;
import android.content.ContentValues;

import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.loyaltycards.LoyaltyCardsJsonParser;
import com.ebay.redlaser.loyaltycards.Merchant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads merchant info and writes the merchants into the table the parameters name, then
 * records the download time in the preference they name. Both writes happen before onPostExecute,
 * which subclasses override to refresh their views. The result is the list of merchants.
 */
public class DownloadMerchantsTask extends AbstractNetworkAsyncTask {

	public class MerchantsTaskParameters extends NetworkTaskParameters {
		/** Table the merchants are inserted into or updated in */
		public String dbTableName;
		/** Preference in redlaser_prefs that gets the download time; none when null */
		public String sharedPrefSettingName;
		/** Also delete the table's merchants that are no longer in the reply */
		public boolean doRemoveOldMerchants;
	}

	public DownloadMerchantsTask(Activity activity) {
		super(activity);
	}

	@Override
	protected Object parseResponse(Object response) throws JSONException {
		String json = (String) response;
		ArrayList<Merchant> merchants = new LoyaltyCardsJsonParser().parseMerchantInfo(json);
		MerchantsTaskParameters params = (MerchantsTaskParameters) mParameters;

		// Table rows keyed by lower-cased merchant name, as insertOrUpdateMerchants expects
		HashMap<String, ContentValues> cvs = new HashMap<String, ContentValues>();
		HashSet<String> names = new HashSet<String>();
		JSONArray results = new JSONObject(json).getJSONArray("merchants");
		for (int i = 0; i < results.length(); i++) {
			JSONObject result = results.getJSONObject(i);
			if (!result.has("merchant")) {
				continue;
			}
			String name = result.getString("merchant");
			ContentValues cv = new ContentValues();
			cv.put(DatabaseHelper.MERCHANT, name);
			if (result.has("merchant_id")) cv.put(DatabaseHelper.MERCHANTID, result.getString("merchant_id"));
			if (result.has("logourl")) cv.put(DatabaseHelper.LOGOURL, result.getString("logourl"));
			if (result.has("featured")) cv.put(DatabaseHelper.FEATURED, result.getInt("featured"));
			if (result.has("loyalty")) cv.put(DatabaseHelper.LOYALTY, result.getBoolean("loyalty") ? 1 : 0);
			if (result.has("deal_count")) cv.put(DatabaseHelper.DEALCOUNT, result.getInt("deal_count"));
			cvs.put(name.toLowerCase(), cv);
			names.add(name);
		}

		DatabaseHelper db = DatabaseHelper.getInstance(mContext);
		db.insertOrUpdateMerchants(params.dbTableName, cvs, names.toArray(new String[names.size()]));
		if (params.doRemoveOldMerchants) {
			db.removeOldMerchants(params.dbTableName, names);
		}

		if (params.sharedPrefSettingName != null) {
			mContext.getSharedPreferences("redlaser_prefs", 0).edit()
					.putLong(params.sharedPrefSettingName, System.currentTimeMillis()).commit();
		}

		return merchants;
	}
}
