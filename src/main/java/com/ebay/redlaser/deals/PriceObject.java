package com.ebay.redlaser.deals;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Price of a deal: a numeric value and its currency code. The server sends the value as text,
 * which is converted here so that it can be formatted as a number.
 */
public class PriceObject implements Parcelable {

	/** Used when recreating PriceObjects from a parcel */
	public static final Parcelable.Creator<PriceObject> CREATOR = new Parcelable.Creator<PriceObject>() {
		public PriceObject createFromParcel(Parcel in) {
			return new PriceObject(in);
		}
		public PriceObject[] newArray(int size) {
			return new PriceObject[size];
		}
	};

	/** Price value */
	private double value;
	/** Currency code of the value, e.g. "USD" */
	private String currency;

	public PriceObject() {
	}

	/** Used when reconstructing object from a parcel. The order must match writeToParcel. */
	private PriceObject(Parcel in) {
		value = in.readDouble();
		currency = in.readString();
	}

	public double getValue() {
		return value;
	}

	/**
	 * Takes the value as the server sends it, e.g. "19.99".
	 */
	public void setValue(String value) {
		this.value = Double.parseDouble(value);
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(value);
		dest.writeString(currency);
	}
}
