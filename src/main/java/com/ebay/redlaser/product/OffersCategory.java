package com.ebay.redlaser.product;

import android.graphics.drawable.Drawable;

public class OffersCategory {
	/**
	 * setLowPrices checks only for TYPE_LOCAL. Online and review headers both make the following
	 * prices count as online.
	 */
	public static final int TYPE_LOCAL = 1;
	public static final int TYPE_ONLINE = 2;
	public static final int TYPE_REVIEW = 3;
	
	public String name;
	public Drawable image;
	public String subtitle;
	public int type;
	
	/**
	 * 
	 * @param name the category's name
	 * @param image the associated image that indicates the category
	 * @param subtitle the category's subtitle
	 * @param type set to 1 for local; 2 for online; 3 for reviews
	 */
	public OffersCategory(String name, Drawable image, String subtitle, int type) {
		this.name = name;
		this.image = image;
		this.subtitle = subtitle;
		this.type = type;
	}
	
	public OffersCategory(String name, Drawable image, String subtitle) {
		this(name, image, subtitle, TYPE_ONLINE);
	}
}
