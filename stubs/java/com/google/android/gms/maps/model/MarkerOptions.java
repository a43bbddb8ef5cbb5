/*
 * Stand-in for the Google Maps API's MarkerOptions (Play services cannot be had): what
 * GoogleMap.addMarker makes a marker from.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	private LatLng mPosition;
	private BitmapDescriptor mIcon;
	private String mTitle;
	private String mSnippet;

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	/**
	 * @param icon the marker's image; without one the map draws a plain round pin
	 */
	public MarkerOptions icon(BitmapDescriptor icon) {
		mIcon = icon;
		return this;
	}

	public MarkerOptions title(String title) {
		mTitle = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		mSnippet = snippet;
		return this;
	}

	/* Read by Marker (stand-in plumbing) */

	LatLng getPosition() {
		return mPosition;
	}

	BitmapDescriptor getIcon() {
		return mIcon;
	}

	String getTitle() {
		return mTitle;
	}

	String getSnippet() {
		return mSnippet;
	}
}
