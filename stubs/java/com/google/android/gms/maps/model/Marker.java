/*
 * Stand-in for the Google Maps API's Marker (Play services cannot be had): a pin that
 * GoogleMap.addMarker put on the map.
 */
package com.google.android.gms.maps.model;

public final class Marker {

	/**
	 * What a marker asks of its map (stand-in plumbing).
	 */
	public interface Owner {
		void showInfoWindow(Marker marker);
	}

	private final Owner mOwner;
	private final LatLng mPosition;
	private final BitmapDescriptor mIcon;
	private final String mTitle;
	private String mSnippet;

	/**
	 * Made by the map (stand-in plumbing).
	 */
	public Marker(Owner owner, MarkerOptions options) {
		mOwner = owner;
		mPosition = options.getPosition();
		mIcon = options.getIcon();
		mTitle = options.getTitle();
		mSnippet = options.getSnippet();
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void setSnippet(String snippet) {
		mSnippet = snippet;
	}

	/**
	 * Opens this marker's info window, closing any other.
	 */
	public void showInfoWindow() {
		mOwner.showInfoWindow(this);
	}

	/* Read by the map (stand-in plumbing) */

	public LatLng getPosition() {
		return mPosition;
	}

	public BitmapDescriptor getIcon() {
		return mIcon;
	}

	public String getTitle() {
		return mTitle;
	}
}
