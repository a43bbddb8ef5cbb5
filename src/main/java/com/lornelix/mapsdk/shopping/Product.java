/*
 * Holds a product's id, name, type, coupon link and the sections that stock it. Sections build up
 * through addSection, and PointGroup and ShoppingList use them to place the product on the map.
 * Product does not override equals or hashCode, so the sets holding products compare them by
 * identity.
 */
package com.lornelix.mapsdk.shopping;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Class contains information about product.
 */
public class Product {
	private int id;
	private String name;
	private ProductType type;
	private Set<Section> sections = new HashSet<Section>();
	private String couponUrl;
		
	public void setId(int id) {
		this.id = id;
	}
	
	public int getId() {
		return id;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

	public void setType(ProductType type) {
		this.type = type;
	}

	public ProductType getType() {
		return type;
	}

	public Set<Section> getSections() {
		// Returns the live set, so callers see later addSection calls.
		return sections;
	}

	public void addSection(Section section) {
		sections.add(section);
	}

	public String getCouponUrl() {
		return couponUrl;
	}

	public void setCouponUrl(String couponUrl) {
		this.couponUrl = couponUrl;
	}
	
	public boolean hasCouponUrl() {
		// True only when the link is neither null nor empty.
		return !TextUtils.isEmpty(couponUrl);
	}
	
	@Override
	public String toString() {
		return name;
	}	
}
