/*
 * Turns JSON text from the deals server into this package's model objects, with one static method
 * per response shape: deal lists, nearby store locations and their center, a single store
 * location, deal sets, groupings, validity dates and circular ad pages. Each method walks the
 * parsed tree and copies a field only when its key is present, so an absent key leaves that model
 * field unset. parseDeals lets JSON errors reach the caller. The other methods catch
 * JSONException, print the trace and return whatever they built so far, or their starting value.
 * The methods share no state and can be called in any order.
 */
package com.ebay.redlaser.deals;

import android.net.ParseException;

import com.ebay.redlaser.data.DealObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods, so callers never need an instance.
 */
public class JsonParser {

	/**
	 * Parses the given deals JSON string and packages it in a DealInfoObject
	 * 
	 * @param json
	 *            The JSON string from the server that needs to be parsed
	 * @return A DealInfoObject containing a list of deals and ancillary information about the data
	 * @throws JSONException
	 * @throws ParseException
	 */
	public static DealInfoObject parseDeals(String json) throws JSONException, ParseException {
		ArrayList<DealObject> resultItems = new ArrayList<DealObject>();
		DealInfoObject dealInfo = new DealInfoObject();
		// A null string becomes a JSONException instead of a NullPointerException, so callers
		// handle it like any other malformed response.
		if (json == null) {
			throw new JSONException("JSON string from server is null");
		}

		JSONObject resultRoot = new JSONObject(json);
		// "deals" and "max_results" are required, because getJSONArray and getInt throw
		// JSONException when the key is missing. Unlike the other parsers here, that exception
		// leaves this method.
		JSONArray dealsArray = resultRoot.getJSONArray("deals");
		// max_results comes from the root object, not from the deals. It is stored unchanged even
		// when it differs from the number of deals actually returned.
		int mMaxResults = resultRoot.getInt("max_results");
		JSONObject jsonResult = null;
		// Each array entry yields exactly one DealObject, kept in server order. If an entry is not
		// an object, getJSONObject throws and the whole parse fails.
		for (int i = 0; i < dealsArray.length(); i++) {
			jsonResult = dealsArray.getJSONObject(i);
			// The set name is read from the root object, not from the entry, so every deal in one
			// response gets the same set name.
			DealObject dealResult = new DealObject();

			// Setname
			if (resultRoot.has("setname"))
				dealResult.setSetName(resultRoot.getString("setname"));
			// Id
			if (jsonResult.has("id"))
				dealResult.setId(jsonResult.getString("id"));
			// Title
			if (jsonResult.has("title"))
				dealResult.setTitle(jsonResult.getString("title"));
			// Link
			if (jsonResult.has("link"))
				dealResult.setLink(jsonResult.getString("link"));
			// imgurl
			if (jsonResult.has("imgurl"))
				dealResult.setImgUrl(jsonResult.getString("imgurl"));
			// description
			if (jsonResult.has("description"))
				dealResult.setDescription(jsonResult.getString("description"));
			// merchant
			if (jsonResult.has("merchant"))
				dealResult.setMerchant(jsonResult.getString("merchant"));
			// coupon code
			if (jsonResult.has("coupon_code"))
				dealResult.setCouponCode(jsonResult.getString("coupon_code"));
			// availability
			if (jsonResult.has("avail"))
				dealResult.setAvail(jsonResult.getInt("avail"));
			// type
			if (jsonResult.has("type"))
				dealResult.setType(jsonResult.getString("type"));
			// Expiration date
			if (jsonResult.has("expiration_date"))
				dealResult.setExpDate(jsonResult.getLong("expiration_date"));
			// Success rate
			if (jsonResult.has("success_rate"))
				dealResult.setSuccessRate(jsonResult.getString("success_rate"));
			// Order
			if (jsonResult.has("order"))
				dealResult.setOrder(jsonResult.getString("order"));
			// Summary
			if (jsonResult.has("summary"))
				dealResult.setSummary(jsonResult.getString("summary"));
			// Price and Currency
			if (jsonResult.has("price")) {
				// A present price key always produces a PriceObject, even when both value and
				// currency are absent. The value is kept as text: a numeric 12.99 in the JSON is
				// stored as the string "12.99".
				JSONObject priceJSON = jsonResult.getJSONObject("price");
				PriceObject popPrice = new PriceObject();
				if (priceJSON.has("value"))
					popPrice.setValue(priceJSON.getString("value"));
				if (priceJSON.has("currency"))
					popPrice.setCurrency(priceJSON.getString("currency"));
				dealResult.setPrice(popPrice);
			}
			// Printable
			if (jsonResult.has("printable"))
				dealResult.setPrintable(jsonResult.getBoolean("printable"));
			// Short title
			if (jsonResult.has("short_title"))
				dealResult.setShortTitle(jsonResult.getString("short_title"));
			// Merchant_Id
			if (jsonResult.has("merchant_id"))
				dealResult.setMerchantId(jsonResult.getString("merchant_id"));
			// Source
			if (jsonResult.has("source"))
				dealResult.setSource(jsonResult.getString("source"));
			// Unique Id
			if (jsonResult.has("id"))
				dealResult.setId(jsonResult.getString("id"));
			resultItems.add(dealResult);
		}

		// The result is filled only after every entry has parsed, so a caller never receives a
		// partial deal list.
		dealInfo.setDeals(resultItems);
		dealInfo.setMaxResults(mMaxResults);
		return dealInfo;
	}

	public static ArrayList<LocationObject> parseNearbyResults(String result)
			throws JSONException, ParseException {
		// The list stays empty when the input is null, has no region, or the region has no
		// locations. After a JSON error, the entries parsed before it are still returned.
		ArrayList<LocationObject> locationResults = new ArrayList<LocationObject>();
		LocationObject stores = null;
		if (result != null) {
			try {

				JSONObject json = new JSONObject(result);
				JSONObject reg;
				JSONArray locations = null;
				if (json.has("region")) {
					reg = json.getJSONObject("region");
					if (reg.has("locations")) {
						locations = reg.getJSONArray("locations");
						for (int i = 0; i < locations.length(); i++) {
							final JSONObject locationObject = locations
									.getJSONObject(i);
							// A fresh object per entry keeps the list elements distinct, even
							// though the variable is reused across iterations.
							stores = new LocationObject();
							if (locationObject.has("merchant"))
								stores.setMerchantName(locationObject
										.getString("merchant"));
							if (locationObject.has("logourl"))
								stores.setLogoUrl(locationObject
										.getString("logourl"));
							if (locationObject.has("deal_count"))
								stores.setDealCount(locationObject
										.getInt("deal_count"));
							if (locationObject.has("merchant_id"))
								stores.setMerchantId(locationObject
										.getString("merchant_id"));
							if (locationObject.has("location_id"))
								stores.setLocationId(locationObject
										.getString("location_id"));
							if (locationObject.has("address"))
								stores.setAddress(locationObject
										.getString("address"));
							if (locationObject.has("city"))
								stores.setCity(locationObject.getString("city"));
							if (locationObject.has("state"))
								stores.setState(locationObject
										.getString("state"));
							if (locationObject.has("postal"))
								stores.setPostal(locationObject
										.getString("postal"));
							// The distance is read as text and then converted, so both "2.5" and
							// 2.5 in the JSON give 2.5. Text that is not a number throws
							// NumberFormatException, which the JSONException handler below does
							// not catch.
							if (locationObject.has("distance"))
								stores.setDistance(Double
										.valueOf(locationObject
												.getString("distance")));
							if (locationObject.has("center"))
								stores.setCenter(locationObject
										.getString("center"));
							if (locationObject.has("radius"))
								stores.setRadius(locationObject
										.getInt("radius"));
							if (locationObject.has("type"))
								stores.setType(locationObject.getString("type"));
							locationResults.add(stores);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return locationResults;
	}

	/**
	 * Returns the region's center exactly as the server wrote it, without splitting it into parts.
	 * It returns null when the input is null, fails to parse, or lacks region or center.
	 */
	static String getNearbyCenter(String result) {
		String center = null;
		if (result != null) {
			try {

				JSONObject json = new JSONObject(result);
				JSONObject reg;
				if (json.has("region")) {
					reg = json.getJSONObject("region");
					if (reg.has("center"))
						center = reg.getString("center");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return center;
	}

	public static LocationObject getStoreLocation(String result) {
		LocationObject locationObj = null;
		// An empty string is treated like null, so it is never parsed, and both yield null.
		if (result != null && result.length() > 0) {
			try {

				JSONObject json = new JSONObject(result);
				JSONObject location;
				if (json.has("location")) {
					location = json.getJSONObject("location");
					// The object is created only when a location key exists. A null result
					// therefore means no location, while a non-null result may still have every
					// field unset.
					locationObj = new LocationObject();
					if (location.has("merchant_id"))
						locationObj.setMerchantId(location
								.getString("merchant_id"));
					if (location.has("merchant_name"))
						locationObj.setMerchantName(location
								.getString("merchant_name"));
					if (location.has("logo_url"))
						locationObj
								.setLogoUrl(location.getString("logo_url"));
					if (location.has("instore_map"))
						locationObj.setInstoreMap(location
								.getBoolean("instore_map"));
					if (location.has("location_id"))
						locationObj.setLocationId(location
								.getString("location_id"));
					if (location.has("location_name"))
						locationObj.setLocationName(location
								.getString("location_name"));
					if (location.has("type"))
						locationObj.setType(location.getString("type"));
					if (location.has("latlon"))
						locationObj.setLatlon(location.getString("latlon"));
					if (location.has("address"))
						locationObj.setAddress(location.getString("address"));
					if (location.has("city"))
						locationObj.setCity(location.getString("city"));
					if (location.has("state"))
						locationObj.setState(location.getString("state"));
					if (location.has("postal"))
						locationObj.setPostal(location.getString("postal"));
					if (location.has("phone"))
						locationObj.setPhone(location.getString("phone"));
					if (location.has("hours"))
						locationObj.setHours(location.getString("hours"));
					if (location.has("info_url"))
						locationObj.setInfoUrl(location.getString("info_url"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return locationObj;
	}

	public static DealSetObject[] getDealSets(String jsonString) {
		// Stays null when the input is null, the JSON is invalid, or there is no dealsets key.
		// Callers must check for null before using the array.
		DealSetObject[] dealSets = null;
		ArrayList<DealSetObject> instore = new ArrayList<DealSetObject>();
		ArrayList<DealSetObject> online = new ArrayList<DealSetObject>();
		if (jsonString != null) {
			try {

				JSONObject json = new JSONObject(jsonString);
				if (json.has("dealsets")) {
					JSONArray dealsets = json.getJSONArray("dealsets");
					// The array is sized from the raw count before the sets are reordered, so
					// every slot is filled by the copy below.
					dealSets = new DealSetObject[dealsets.length()];
					for (int i = 0; i < dealsets.length(); i++) {
						final JSONObject dealset = dealsets.getJSONObject(i);
						DealSetObject dealSet = new DealSetObject();
						if (dealset.has("settype"))
							dealSet.setSettype(dealset.getString("settype"));
						if (dealset.has("setname"))
							dealSet.setSetname(dealset.getString("setname"));
						if (dealset.has("display_name"))
							dealSet.setDisplayName(dealset
									.getString("display_name"));
						if (dealset.has("availability"))
							dealSet.setAvailability(dealset
									.getString("availability"));
						// The match is exact and case-sensitive: only "ONLINE" goes to the online
						// group, and any other availability is treated as in-store.
						if (dealSet.getAvailability().equals("ONLINE"))
							online.add(dealSet);
						else
							instore.add(dealSet);
					}

					// Both groups keep their input order. For example, sets A(ONLINE), B(INSTORE)
					// and C(ONLINE) come out as B, A, C.
					ArrayList<DealSetObject> dSetsOrdered = new ArrayList<DealSetObject>();
					// Insert instore first then online at the bottom
					dSetsOrdered.addAll(instore);
					dSetsOrdered.addAll(online);
					// Slots are filled only after the whole loop succeeds. If parsing fails
					// partway, the returned array has the full length but holds only nulls.
					for (int j = 0; j < dSetsOrdered.size(); j++) {
						dealSets[j] = dSetsOrdered.get(j);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return dealSets;
	}

	/**
	 * Returns an empty list for null input, invalid JSON or no groupings key. After an error, the
	 * entries parsed before it are kept.
	 */
	static ArrayList<GroupingObject> getGroupings(String jsonString) {
		ArrayList<GroupingObject> groupings = new ArrayList<GroupingObject>();

		if (jsonString != null) {
			try {

				JSONObject json = new JSONObject(jsonString);
				if (json.has("groupings")) {
					JSONArray grouping = json.getJSONArray("groupings");
					for (int i = 0; i < grouping.length(); i++) {
						final JSONObject object = grouping.getJSONObject(i);
						GroupingObject groupObject = new GroupingObject();
						if (object.has("tag_id"))
							groupObject.setTagid(object.getString("tag_id"));
						if (object.has("tag"))
							groupObject.setTag(object.getString("tag"));
						// The deal count is kept as a string, so callers must convert it before
						// doing arithmetic.
						if (object.has("deal_count"))
							groupObject.setDealCount(object
									.getString("deal_count"));

						groupings.add(groupObject);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return groupings;
	}

	static long[] getValidDates(String jsonString) {
		// Index 0 holds startdate and index 1 holds enddate. A missing key, null input or a parse
		// error leaves that slot at 0.
		long dates[] = new long[2];
		if (jsonString != null) {
			try {

				JSONObject json = new JSONObject(jsonString);
				if (json.has("startdate"))
					dates[0] = json.getLong("startdate");
				if (json.has("enddate"))
					dates[1] = json.getLong("enddate");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return dates;
	}

	/**
	 * Reads the whole stream as JSON and builds a circular page: an optional location, set and
	 * date fields, paging values, and an ad page with hotspots that can each carry a deal.
	 */
	static CircularObject getCircularObject(InputStream is) {
		CircularObject circularObj = new CircularObject();
		// Only a null stream gives null. Invalid or unreadable content still returns a non-null
		// object holding whatever was set before the error.
		if (is == null)
			circularObj = null;
		else
			try {
				// InputStreamReader without a charset uses the platform default encoding to decode
				// the bytes.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));
				// Read Server Response
				StringBuilder jsonSB = new StringBuilder();
				String line;
				// readLine strips line terminators, so the lines are joined with no separators
				// before parsing.
				while ((line = reader.readLine()) != null) {
					jsonSB.append(line);
				}
				// Closing the BufferedReader also closes the wrapped reader and the stream passed
				// in.
				reader.close();

				// Parse the response as JSON
				JSONObject json = new JSONObject(jsonSB.toString());

				if (json.has("location")) {
					JSONObject locationJSON = json.getJSONObject("location");
					LocationObject location = new LocationObject();
					if (locationJSON.has("merchant_id"))
						location.setMerchantId(locationJSON
								.getString("merchant_id"));
					if (locationJSON.has("merchant_name"))
						location.setMerchantName(locationJSON
								.getString("merchant_name"));
					if (locationJSON.has("location_id"))
						location.setLocationId(locationJSON
								.getString("location_id"));
					if (locationJSON.has("latlon"))
						location.setLatlon(locationJSON.getString("latlon"));
					if (locationJSON.has("type"))
						location.setType(locationJSON.getString("type"));
					circularObj.setLocation(location);
				}
				if (json.has("setname"))
					circularObj.setSetname(json.getString("setname"));
				if (json.has("startdate"))
					circularObj.setStartdate(json.getLong("startdate"));
				if (json.has("enddate"))
					circularObj.setEnddate(json.getLong("enddate"));
				if (json.has("page_count")) 
					circularObj.setPageCount(json.getInt("page_count"));
				if (json.has("pagenum"))
					circularObj.setPagenum(json.getInt("pagenum"));
				// The ad page is attached only after its hotspots have fully parsed, so an error
				// inside them drops the whole ad page.
				if (json.has("ad_page")) {
					AdPageObject adPage = new AdPageObject();
					JSONObject adPageJSON = json.getJSONObject("ad_page");
					if (adPageJSON.has("display_pagenum"))
						adPage.setDisplayPagenum(adPageJSON
								.getString("display_pagenum"));
					if (adPageJSON.has("is_cover"))
						adPage.setIsCover(adPageJSON.getBoolean("is_cover"));
					if (adPageJSON.has("imgurl"))
						adPage.setImgurl(adPageJSON.getString("imgurl"));
					if (adPageJSON.has("width"))
						adPage.setWidth(adPageJSON.getInt("width"));
					if (adPageJSON.has("height"))
						adPage.setHeight(adPageJSON.getInt("height"));
					if (adPageJSON.has("hotspots")) {
						ArrayList<HotspotObject> hotSpots = new ArrayList<HotspotObject>();
						JSONArray hotSpotsJSON = adPageJSON
								.getJSONArray("hotspots");
						JSONObject hotSpotJSON;
						JSONArray coordsJSON;
						// Every entry adds a hotspot, even one that has neither coords nor a deal.
						for (int i = 0; i < hotSpotsJSON.length(); i++) {
							HotspotObject hotspot = new HotspotObject();
							hotSpotJSON = hotSpotsJSON.getJSONObject(i);
							if (hotSpotJSON.has("coords")) {
								coordsJSON = hotSpotJSON
										.getJSONArray("coords");
								// Exactly the first four integers are taken. With coords [10, 20,
								// 110, 60], the array becomes {10, 20, 110, 60}, and any extra
								// values are ignored. Fewer than four make getInt throw, which
								// aborts the rest of the parse.
								int coords[] = new int[4];
								for (int j = 0; j < 4; j++) {
									coords[j] = coordsJSON.getInt(j);
								}
								hotspot.setCoords(coords);
							}
							if (hotSpotJSON.has("deal")) {
								// A hotspot deal reads fewer keys than parseDeals: coupon code,
								// success rate, printable, short title and set name are not
								// copied.
								DealObject deal = new DealObject();
								JSONObject dealObj = hotSpotJSON
										.getJSONObject("deal");
								if (dealObj.has("id"))
									deal.setId(dealObj.getString("id"));
								if (dealObj.has("title"))
									deal.setTitle(dealObj.getString("title"));
								if (dealObj.has("summary"))
									deal.setSummary(dealObj
											.getString("summary"));
								if (dealObj.has("imgurl"))
									deal.setImgUrl(dealObj.getString("imgurl"));
								if (dealObj.has("description"))
									deal.setDescription(dealObj
											.getString("description"));
								if (dealObj.has("merchant"))
									deal.setMerchant(dealObj
											.getString("merchant"));
								if (dealObj.has("merchant_id"))
									deal.setMerchantId(dealObj
											.getString("merchant_id"));
								if (dealObj.has("source"))
									deal.setSource(dealObj.getString("source"));
								if (dealObj.has("price")) {
									PriceObject popPrice = new PriceObject();
									JSONObject priceJSON = dealObj
											.getJSONObject("price");
									if (priceJSON.has("value"))
										popPrice.setValue(priceJSON
												.getString("value"));
									if (priceJSON.has("currency"))
										popPrice.setCurrency(priceJSON
												.getString("currency"));
									deal.setPrice(popPrice);
								}
								if (dealObj.has("avail"))
									deal.setAvail(dealObj.getInt("avail"));
								if (dealObj.has("type"))
									deal.setType(dealObj.getString("type"));
								if (dealObj.has("expiration_date"))
									deal.setExpDate(dealObj
											.getLong("expiration_date"));
								if (dealObj.has("order"))
									deal.setOrder(dealObj.getString("order"));
								hotspot.setDeal(deal);
							}
							hotSpots.add(hotspot);
						}
						adPage.setHotspot(hotSpots);
					}
					circularObj.setAdPage(adPage);
				}

			} catch (JSONException e) {
				// A JSON error and a read failure are both only printed, and the partly built
				// object is returned.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		return circularObj;

	}

}
