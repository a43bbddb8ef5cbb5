/*
 * Plain holder for the result of a check-in: an optional coordinate pair and a list of nearby
 * locations. The locations list starts empty rather than null, so readers can iterate it before
 * any setter runs.
 */
package com.ebay.redlaser.instore;

import com.ebay.redlaser.deals.LocationObject;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Class representing check in information.
 * Contains list of location objects and coordinates.
 *
 */
public class CheckinObject {
	private LatLng latlon;
	private ArrayList<LocationObject> locations = new ArrayList<LocationObject>();
	
	public LatLng getLatlon() {
		return latlon;
	}

	public void setLatlon(LatLng latlon) {
		this.latlon = latlon;
	}

	public ArrayList<LocationObject> getLocations() {
		return locations;
	}

	public void setLocations(ArrayList<LocationObject> locations) {
		this.locations = locations;
	}
}
