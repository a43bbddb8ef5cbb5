/*
 * Reads the admin panel's test-location JSON into TestLocationObject entries and pulls out the
 * name lists used to pick a merchant and one of its locations. parseTestLocation builds the array.
 * getTitleArray and getLocationIdArray read from it and keep index order, so a position picked in
 * a list maps back to the same entry.
 */
package com.ebay.redlaser.settings;

import com.ebay.redlaser.deals.LocationObject;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Test-location helpers of the admin panel.
 */
public class Util {

	/**
	 * Reads {"merchants":[{"merchant_name":..., "locations":[{"merchant_id", "location_id",
	 * "location_name", "latlon":"lat,lon"}, ...]}, ...]}. Each location takes its merchant's name.
	 */
	public static TestLocationObject[] parseTestLocation(InputStream input) throws JSONException {
		// The \A delimiter matches only the start of input, so next() returns the whole stream as
		// one string. An empty stream throws NoSuchElementException, not JSONException.
		String json = new Scanner(input, "UTF-8").useDelimiter("\\A").next();
		// A reply without a merchants array throws JSONException, and no partial result is
		// returned.
		JSONArray merchants = new JSONObject(json).getJSONArray("merchants");

		// The arrays are sized from the JSON, so an empty merchants list gives an empty array
		// rather than null.
		TestLocationObject[] testLocations = new TestLocationObject[merchants.length()];
		for (int i = 0; i < merchants.length(); i++) {
			JSONObject merchant = merchants.getJSONObject(i);
			String merchantName = merchant.getString("merchant_name");
			JSONArray locations = merchant.getJSONArray("locations");

			LocationObject[] locationObjects = new LocationObject[locations.length()];
			for (int j = 0; j < locations.length(); j++) {
				JSONObject location = locations.getJSONObject(j);
				locationObjects[j] = new LocationObject();
				locationObjects[j].setMerchantName(merchantName);
				// merchant_id and location_id are optional and become empty strings when absent.
				// location_name and latlon are required, and one missing value aborts the whole
				// parse.
				locationObjects[j].setMerchantId(location.optString("merchant_id"));
				locationObjects[j].setLocationId(location.optString("location_id"));
				locationObjects[j].setLocationName(location.getString("location_name"));
				locationObjects[j].setLatlon(location.getString("latlon"));
			}

			testLocations[i] = new TestLocationObject();
			testLocations[i].setMerchantName(merchantName);
			testLocations[i].setLocations(locationObjects);
		}
		return testLocations;
	}

	/**
	 * The merchant names, in the same order.
	 */
	public static String[] getTitleArray(TestLocationObject[] testLocations) {
		String[] titles = new String[testLocations.length];
		for (int i = 0; i < testLocations.length; i++) {
			titles[i] = testLocations[i].getMerchantName();
		}
		return titles;
	}

	/**
	 * The names of the merchant's locations, in the same order, as stored under
	 * pref_test_store_id.
	 */
	public static String[] getLocationIdArray(TestLocationObject testLocation) {
		LocationObject[] locations = testLocation.getLocations();
		String[] names = new String[locations.length];
		for (int i = 0; i < locations.length; i++) {
			// The location name is stored here, not its id.
			names[i] = locations[i].getLocationName();
		}
		return names;
	}
}
