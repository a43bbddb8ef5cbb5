/*
 * Holds one list of products with the list's id and version, as filled by PopularProductsParser;
 * each setter stores the reference it is given and each getter returns it.
 */
package com.ebay.redlaser.data;

import java.util.ArrayList;

/**
 * this class contains a collection of products
 */
public class PopularProductsObject {
	private String listId;
	private String listVer;
	/**
	 * Null until setProducts is called.
	 */
	private ArrayList<ProductObject> products;

	public String getListId() {
		return listId;
	}

	public void setListId(final String listId) {
		this.listId = listId;
	}

	public String getListVer() {
		return listVer;
	}

	public void setListVer(final String listVer) {
		this.listVer = listVer;
	}

	public ArrayList<ProductObject> getProducts() {
		return products;
	}

	public void setProducts(final ArrayList<ProductObject> products) {
		this.products = products;
	}

}
