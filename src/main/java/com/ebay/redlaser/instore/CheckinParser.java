/*
 * Turns a check-in JSON response string into a CheckinObject, reading an optional "latlon" string
 * and an optional "locations" array. Each location's fields are copied only when present, so
 * absent keys leave the LocationObject defaults in place.
 */
package com.ebay.redlaser.instore;

import com.ebay.redlaser.deals.LocationObject;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckinParser {
	public static CheckinObject parse(String responseString){
		// Null or empty input gives null instead of an empty object, so callers must check for
		// null.
		if (responseString == null || responseString.length() == 0)
			return null;
		
		CheckinObject checkinObject =  new CheckinObject();
		try {
			JSONObject jsonObject = new JSONObject(responseString);
			if(jsonObject.has("latlon")){
				String latlon = jsonObject.getString("latlon");
				if(latlon != null && latlon.length() > 0){
					// The coordinate arrives as one "lat,lon" string; for example "37.4,-122.1"
					// splits into two parts and becomes LatLng(37.4, -122.1).
					String[] latlonSplit = latlon.split(",");
					// Any other part count, such as "1,2,3", leaves the coordinate unset (null).
					if(latlonSplit.length == 2){
						// A part that is not a number throws NumberFormatException, which the
						// JSONException handler below does not catch.
						LatLng coordinates = new LatLng(Double.valueOf(latlonSplit[0]), Double.valueOf(latlonSplit[1]));
						checkinObject.setLatlon(coordinates);
					}
				}
			}
			// The locations are built in a local list and attached only at the end, so a JSON
			// error partway through leaves the object's initial empty list in place.
			ArrayList<LocationObject> locations = new ArrayList<LocationObject>();
			if (jsonObject.has("locations")){
				JSONArray jsonArray = jsonObject.getJSONArray("locations");
				for(int i = 0; i < jsonArray.length(); i++){
					LocationObject location = new LocationObject();
					JSONObject locationJSON = jsonArray.getJSONObject(i);
					if (locationJSON.has("merchant_id"))
						location.setMerchantId(locationJSON.getString("merchant_id"));
					if (locationJSON.has("merchant_name"))
						location.setMerchantName(locationJSON.getString("merchant_name"));
					if (locationJSON.has("logo_url"))
						location.setLogoUrl(locationJSON.getString("logo_url"));
					if (locationJSON.has("location_id"))
						location.setLocationId(locationJSON.getString("location_id"));
					if (locationJSON.has("latlon"))
						location.setLatlon(locationJSON.getString("latlon"));
					if (locationJSON.has("location_name"))
						location.setLocationName(locationJSON.getString("location_name"));
					if (locationJSON.has("address"))
						location.setAddress(locationJSON.getString("address"));
					if (locationJSON.has("city"))
						location.setCity(locationJSON.getString("city"));
					if (locationJSON.has("state"))
						location.setState(locationJSON.getString("state"));
					if (locationJSON.has("postal"))
						location.setPostal(locationJSON.getString("postal"));
					if (locationJSON.has("phone"))
						location.setPhone(locationJSON.getString("phone"));
					if (locationJSON.has("hours"))
						location.setHours(locationJSON.getString("hours"));
					if (locationJSON.has("distance"))
						location.setDistance(locationJSON.getDouble("distance"));
					locations.add(location);
				}
			}
			checkinObject.setLocations(locations);
		}
		catch (JSONException e) {
			// On a JSON error the partly filled object is still returned, possibly with a
			// coordinate but no locations.
			e.printStackTrace();
		}
		return checkinObject;
	}
}
