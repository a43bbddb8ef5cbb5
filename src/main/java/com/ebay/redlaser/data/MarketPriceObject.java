package com.ebay.redlaser.data;

/**
 * A market price: a value in the given currency (ISO 4217 code).
 */
public class MarketPriceObject {

	private double value;
	private String currency;

	public void setValue(final double value) {
		this.value = value;
	}

	public void setCurrency(final String currency) {
		this.currency = currency;
	}

}
