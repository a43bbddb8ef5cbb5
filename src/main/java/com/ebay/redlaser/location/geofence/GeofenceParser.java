/*
 * Turns a JSON string into a GeofenceRegion. It reads an optional "region" object, splits its
 * "center" string at the comma into latitude and longitude, takes its integer radius, and builds
 * one GeofenceLocation for each entry of its "locations" array. Any key that is absent leaves the
 * matching field at its Java default.
 */
package com.ebay.redlaser.location.geofence;

import com.ebay.redlaser.location.geofence.GeofenceRegion.GeofenceLocation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceParser {
	public static GeofenceRegion parse(String geofencesJson) throws JSONException {
		GeofenceRegion geofenceRegion = null;
		
		// A null or empty string returns null, but any non-empty JSON object returns a region,
		// even one without a "region" key, whose fields stay at zero and whose locations stay
		// null.
		if (geofencesJson != null && geofencesJson.length() != 0) {
			geofenceRegion = new GeofenceRegion();
			JSONObject jsonObj = new JSONObject(geofencesJson);
			
			if (jsonObj.has("region")) {
				JSONObject regionJson = jsonObj.getJSONObject("region");
				if (regionJson.has("center")) {
					// A value such as "37.5,-122.1" splits into "37.5" and "-122.1". A value with
					// no comma makes center[1] throw ArrayIndexOutOfBoundsException, and a
					// non-numeric part makes Double.valueOf throw NumberFormatException.
					String[] center = regionJson.getString("center").split(",");
					geofenceRegion.setCenterLat(Double.valueOf(center[0]));
					geofenceRegion.setCenterLon(Double.valueOf(center[1]));
				}
				if (regionJson.has("radius")) {
					geofenceRegion.setRadius(regionJson.getInt("radius"));
				}
				
				if (regionJson.has("locations")) {
					JSONArray locationsJson = regionJson.getJSONArray("locations");
					// The array is sized to the JSON array, so locations[i] keeps the same order
					// as the input entries.
					GeofenceLocation[] locations = new GeofenceLocation[locationsJson.length()];
					
					for (int i = 0; i < locationsJson.length(); i ++) {
						JSONObject locationJson =  locationsJson.getJSONObject(i);
						
						// GeofenceLocation is a non-static inner class, so it needs an enclosing
						// instance; a fresh GeofenceRegion supplies it rather than geofenceRegion.
						GeofenceLocation location = (new GeofenceRegion()).new GeofenceLocation();
						if (locationJson.has("merchant_id")) {
							location.setMerchantId(locationJson.getString("merchant_id"));
						}
						
						if (locationJson.has("location_id")) {
							location.setLocationId(locationJson.getString("location_id"));
						}
						
						if (locationJson.has("center")) {
							String[] center = locationJson.getString("center").split(",");
							location.setCenterLat(Double.valueOf(center[0]));
							location.setCenterLon(Double.valueOf(center[1]));
						}
						
						if (locationJson.has("radius")) {
							location.setRadius(locationJson.getInt("radius"));
						}
						
						if (locationJson.has("type")) {
							location.setType(locationJson.getString("type"));
						}
						
						locations[i] = location;
					}
					
					geofenceRegion.setLocations(locations);
				}
			}
		}
		
		return geofenceRegion;
	}
}
