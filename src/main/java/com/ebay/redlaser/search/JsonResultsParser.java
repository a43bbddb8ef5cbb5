package com.ebay.redlaser.search;

import android.net.ParseException;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * This is a common place to handle all JSON data coming from the server and converting it into
 * usable objects
 * 
 */

public class JsonResultsParser {

  private static final String TAG = "JsonResultsParser";

  public JsonResultsParser() {}

  /**
   * Parses a search response; a null string throws a JSONException.
   * 
   * @return An ArrayList of parsed SearchResult objects
   * @throws JSONException
   * @throws ParseException
   */
  public ArrayList<SearchResult> parseSearchResult(String jsonString) throws JSONException, ParseException {
    ArrayList<SearchResult> resultItems = new ArrayList<SearchResult>();
    // parse JSON results
    JSONObject jsonObject;

    JSONArray results = null;

    // Logs the full response, including null, before validating it.
    Log.d(TAG, "json search result:" + jsonString);
    if (jsonString == null) {
      throw new JSONException("JSON string from server is null");
    }
    jsonObject = new JSONObject(jsonString);


    // Two response shapes are accepted: results nested under "products", or at the top level. If
    // neither holds an array, or "products" has no "results", an empty list is returned.
    if (jsonObject.has("products")) {
      jsonObject = jsonObject.getJSONObject("products");
      if (jsonObject.has("results")) {
        results = jsonObject.getJSONArray("results");
      }
    } else if (jsonObject.has("results")) {
      results = jsonObject.getJSONArray("results");
    }
    if (results != null) {

      // Translate the JSON array of results to an ArrayList
      for (int index = 0; index < results.length(); index++) {
        JSONObject jsonResult = results.getJSONObject(index);

        SearchResult result = new SearchResult();
        // "title" and "ean" are required. getString throws JSONException when either is missing,
        // which aborts the whole parse rather than skipping the item.
        result.setTitle(jsonResult.getString("title"));

        // The image URL is optional and may be under either spelling; "img_url" wins when both are
        // present.
        if (jsonResult.has("img_url")) {
          result.setImgUrl(jsonResult.getString("img_url"));
        } else if (jsonResult.has("imgUrl")) {
          result.setImgUrl(jsonResult.getString("imgUrl"));
        }
        result.setEan(jsonResult.getString("ean"));

        resultItems.add(result);
      }
    }


    return resultItems;
  }

  /**
   * Parses a share list response; a null string gives null.
   * 
   * @return An String result of the JSON parse
   * @throws JSONException
   * @throws ParseException
   */
  public String parseShareListResult(String jsonString) throws JSONException, ParseException {
    String landingPageURL;
    if (jsonString == null) {
      landingPageURL = null;
    } else {
      JSONObject jsonObj = new JSONObject(jsonString);
      // "shareurl" is required; if it is absent, getString throws JSONException.
      landingPageURL = jsonObj.getString("shareurl");
    }
    return landingPageURL;
  }

  /**
   * Parses a search suggestions response; a null string gives an empty array.
   * 
   * @return An JSONArray result of the JSON parse
   * @throws JSONException
   * @throws ParseException
   */

  public JSONArray parseSearchSuggestions(String searchTerm, String data) throws JSONException, ParseException {
    JSONArray JSONResults;

    // Three outcomes: null data gives an empty array, and a response without "res" gives null.
    // Callers must handle both. Under "res", "sug" is required.
    if (data == null) {
        //if there is no json result, do not do anything
        JSONResults = new JSONArray();
    } else {
      JSONObject jsonObject = new JSONObject(data);
      if (jsonObject.has("res")) {
        jsonObject = jsonObject.getJSONObject("res");
        JSONResults = jsonObject.getJSONArray("sug");
      } else {
        JSONResults = null;
      }
    }
    return JSONResults;
  }
}
