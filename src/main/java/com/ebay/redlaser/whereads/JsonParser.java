package com.ebay.redlaser.whereads;

import android.net.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the answer of the "ads" call (format=html): {"html":"&lt;a href=...&gt;...&lt;/a&gt;"}.
 */
public class JsonParser {

	/**
	 * Returns the ad's HTML, or an empty string when the answer is empty or holds no ad.
	 */
	public String parseWhereAdsResult(String response) throws ParseException, JSONException {
		if (response == null || response.trim().length() == 0) {
			return "";
		}
		return new JSONObject(response).optString("html", "");
	}
}
