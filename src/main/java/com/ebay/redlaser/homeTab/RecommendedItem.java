/*
 * Holds one recommended product's EAN, title, image URL and market price, with the price stored as
 * an int and its currency as a separate string. Every field is set and read through plain
 * accessors, with no checks or conversion.
 */
package com.ebay.redlaser.homeTab;

public class RecommendedItem {
	
	private String ean;
	private String title;
	private String imgurl;
	private int marketPriceValue;
	private String marketPriceCurrency;
	
	public void setEan(String ean) {
		this.ean = ean;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}
	
	public void setMarketPriceValue(int marketPriceValue) {
		this.marketPriceValue = marketPriceValue;
	}
	
	public void setMarketPriceCurrency(String marketPriceCurrency) {
		this.marketPriceCurrency = marketPriceCurrency;
	}
	
	public String getEan() {
		return ean;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getImgurl() {
		return imgurl;
	}
	
	public int getMarketPriceValue() {
		return marketPriceValue;
	}

	public String getMarketPriceCurrency() {
		return marketPriceCurrency;
	}

}
