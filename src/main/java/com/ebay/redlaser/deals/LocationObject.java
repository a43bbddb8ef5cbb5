/*
 * Carries one store location between screens through the platform's Parcelable mechanism, with
 * plain getters and setters for the fields. writeToParcel writes the fifteen string fields first,
 * then dealCount, distance, radius and instoreMap. CREATOR rebuilds an object through the private
 * constructor, which reads them back in that same order. The type, infoUrl and radius fields have
 * setters but no getters, yet they are still written to and read from the parcel like the rest.
 */
package com.ebay.redlaser.deals;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A store location from the deals API: merchant, address, contact details, position and deal
 * count. It travels between screens as a parcel, so every field is written to it.
 */
public class LocationObject implements Parcelable {

	/** Used when recreating LocationObjects and arrays of them from a parcel */
	public static final Parcelable.Creator<LocationObject> CREATOR = new Parcelable.Creator<LocationObject>() {
		// Delegates to the private constructor, so a parcel is only read correctly if it was made
		// by writeToParcel of this class.
		public LocationObject createFromParcel(Parcel in) {
			return new LocationObject(in);
		}
		// Returns an array of the given size whose slots are all null; the platform fills them
		// when it unparcels an array of locations.
		public LocationObject[] newArray(int size) {
			return new LocationObject[size];
		}
	};

	private String merchantName;
	private String logoUrl;
	private String merchantId;
	private String locationId;
	private String locationName;
	private String address;
	private String city;
	private String state;
	private String postal;
	private String phone;
	/** Lines of "Day times", separated by "\n" */
	private String hours;
	/** Store position as "lat,lng" */
	private String latlon;
	/** Centre of the store's marker as "lat,lng" */
	private String center;
	private String type;
	private String infoUrl;
	private int dealCount;
	/** Distance from the user in metres */
	private double distance;
	private int radius;
	/**
	 * Sent through the parcel as the int 1 or 0.
	 */
	private boolean instoreMap;

	public LocationObject() {
	}

	/** Used when reconstructing object from a parcel. The order must match writeToParcel. */
	private LocationObject(Parcel in) {
		merchantName = in.readString();
		logoUrl = in.readString();
		merchantId = in.readString();
		locationId = in.readString();
		locationName = in.readString();
		address = in.readString();
		city = in.readString();
		state = in.readString();
		postal = in.readString();
		phone = in.readString();
		hours = in.readString();
		latlon = in.readString();
		center = in.readString();
		type = in.readString();
		infoUrl = in.readString();
		// The typed reads start after the fifteen strings. Reading an int where a double was
		// written, or the other way round, shifts every later field, so types must match
		// writeToParcel one for one.
		dealCount = in.readInt();
		distance = in.readDouble();
		radius = in.readInt();
		// Only 1 reads as true. Since writeToParcel writes just 1 or 0, true becomes 1 and reads
		// back as true, and false becomes 0 and reads back as false.
		instoreMap = in.readInt() == 1;
	}

	/**
	 * Returns 0 because no field holds a file descriptor.
	 */
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		/* This order must match the private constructor. */
		dest.writeString(merchantName);
		dest.writeString(logoUrl);
		dest.writeString(merchantId);
		dest.writeString(locationId);
		dest.writeString(locationName);
		dest.writeString(address);
		dest.writeString(city);
		dest.writeString(state);
		dest.writeString(postal);
		dest.writeString(phone);
		dest.writeString(hours);
		dest.writeString(latlon);
		dest.writeString(center);
		dest.writeString(type);
		dest.writeString(infoUrl);
		// Strings come first and numbers after. A new field has to go at the same position here
		// and in the private constructor, or every field after it is read wrong.
		dest.writeInt(dealCount);
		dest.writeDouble(distance);
		dest.writeInt(radius);
		dest.writeInt(instoreMap ? 1 : 0);
	}

	public String getMerchantName() {
		return merchantName;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public String getLocationId() {
		return locationId;
	}

	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getPostal() {
		return postal;
	}

	public void setPostal(String postal) {
		this.postal = postal;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getHours() {
		return hours;
	}

	public void setHours(String hours) {
		this.hours = hours;
	}

	public String getLatlon() {
		return latlon;
	}

	public void setLatlon(String latlon) {
		this.latlon = latlon;
	}

	public String getCenter() {
		return center;
	}

	public void setCenter(String center) {
		this.center = center;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setInfoUrl(String infoUrl) {
		this.infoUrl = infoUrl;
	}

	public int getDealCount() {
		return dealCount;
	}

	public void setDealCount(int dealCount) {
		this.dealCount = dealCount;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}

	/**
	 * Reports whether the location has an in-store map; it is set through setInstoreMap or
	 * restored from the parcel.
	 */
	public boolean hasInstoreMap() {
		return instoreMap;
	}

	public void setInstoreMap(boolean instoreMap) {
		this.instoreMap = instoreMap;
	}
}
