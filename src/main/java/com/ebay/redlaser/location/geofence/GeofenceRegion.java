/*
 * Holds a parsed geofence: a center, an integer radius and an array of GeofenceLocation entries,
 * each with its own ids, center, radius and type. Its setters store values without checks, and
 * GeofenceParser fills them in.
 */
package com.ebay.redlaser.location.geofence;

public class GeofenceRegion {
	private double mCenterLat;
	private double mCenterLon;
	private int radius;
	
	/**
	 * Null until setLocations is called, which GeofenceParser skips when the JSON has no
	 * "locations" key.
	 */
	private GeofenceLocation[] mLocations;
	
	public double getCenterLat() {
		return mCenterLat;
	}
	public void setCenterLat(double centerLat) {
		mCenterLat = centerLat;
	}
	
	public double getCenterLon() {
		return mCenterLon;
	}
	public void setCenterLon(double centerLon) {
		mCenterLon = centerLon;
	}
	
	public int getRadius() {
		return radius;
	}
	public void setRadius(int radius) {
		this.radius = radius;
	}
	public GeofenceLocation[] getLocations() {
		return mLocations;
	}
	/**
	 * Stores the caller's array reference itself, so later writes to that array show through
	 * getLocations.
	 */
	public void setLocations(GeofenceLocation[] locations) {
		mLocations = locations;
	}

	/**
	 * Non-static inner class: each instance is tied to an enclosing GeofenceRegion, so it is
	 * created with region.new GeofenceLocation().
	 */
	public class GeofenceLocation {
		private String mMerchantId;
		private String mLocationId;
		private double mCenterLat;
		private double mCenterLon;
		private int mRadius;
		private String mType;
		
		public String getMerchantId() {
			return mMerchantId;
		}
		public void setMerchantId(String merchantId) {
			mMerchantId = merchantId;
		}
		
		public String getLocationId() {
			return mLocationId;
		}
		public void setLocationId(String locationId) {
			mLocationId = locationId;
		}
		
		public double getCenterLat() {
			return mCenterLat;
		}
		public void setCenterLat(double centerLat) {
			mCenterLat = centerLat;
		}
		
		public double getCenterLon() {
			return mCenterLon;
		}
		public void setCenterLon(double centerLon) {
			mCenterLon = centerLon;
		}
		
		public int getRadius() {
			return mRadius;
		}
		public void setRadius(int radius) {
			mRadius = radius;
		}
		
		public String getType() {
			return mType;
		}
		public void setType(String type) {
			mType = type;
		}
	}
}
