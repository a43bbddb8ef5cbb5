package com.ebay.redlaser.product;

import android.net.ParseException;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the product info JSON string into a ProductInfo.
 */
public class ProdInfoResultsParser {
	
	private static final String EAN = "ean";
    private static final String DESC ="description";
    private static final String SOURCE = "source";
	private static final String TITLE = "title";
	private static final String SUBTITLE = "subtitle";
    private static final String IMAGEURL ="imgurl";

	/**
	 * Returns null for null or empty input and throws JSONException for malformed JSON. Keys that
	 * are absent leave that field at its ProductInfo default.
	 */
	public ProductInfo parseProdInfoResult(String prodInfoJsonStr) throws JSONException, ParseException, IOException {

		ProductInfo prodInfoResult = new ProductInfo();
        // If there is no prod info now then return null
		if (prodInfoJsonStr == null) {
			return null;
		}
		Log.d("ProdInfoResultsParser","json = "+prodInfoJsonStr);
        // An empty response means there is no product info, so return null
		if (prodInfoJsonStr.length() == 0) {
			return null;
		}		

		JSONObject prodInfoJsonObj = new JSONObject(prodInfoJsonStr);

		// get EAN
		if (prodInfoJsonObj.has(EAN)){
			prodInfoResult.setEan(prodInfoJsonObj.getString(EAN));
		}

		// get title
		if (prodInfoJsonObj.has(TITLE)){
			prodInfoResult.setTitle(prodInfoJsonObj.getString(TITLE));
		}
		
		//get subtitle
		if (prodInfoJsonObj.has(SUBTITLE)){
			prodInfoResult.setSubTitle(prodInfoJsonObj.getString(SUBTITLE));
		}
		
		//get ImageUrl
		if (prodInfoJsonObj.has(IMAGEURL)){
			prodInfoResult.setImageUrl(prodInfoJsonObj.getString(IMAGEURL));
		}
		
		//get description
		if (prodInfoJsonObj.has(DESC)){
			prodInfoResult.setDesc(prodInfoJsonObj.getString(DESC));
		}
		//get source
		if (prodInfoJsonObj.has(SOURCE)) {
			prodInfoResult.setSource(prodInfoJsonObj.getString(SOURCE));
		}		
		return prodInfoResult;

	}
}
