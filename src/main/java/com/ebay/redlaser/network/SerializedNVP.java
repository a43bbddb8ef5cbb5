package com.ebay.redlaser.network;

import java.io.Serializable;

import org.apache.http.NameValuePair;

/**
 * A name and value pair for POST requests that can also be serialized.
 */
public class SerializedNVP implements NameValuePair, Serializable {

	private static final long serialVersionUID = 1L;

	private final String mName;
	private final String mValue;

	public SerializedNVP(String name, String value) {
		mName = name;
		mValue = value;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getValue() {
		return mValue;
	}

	@Override
	public String toString() {
		return mName + "=" + mValue;
	}
}
