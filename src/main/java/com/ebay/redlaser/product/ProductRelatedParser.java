/*
 * Parses related-products JSON into the inner data classes. relatedProductsParser turns a
 * top-level products array into an array of RelatedProductInfo, each with an optional ean, title,
 * image URL and market price. relatedProductsListParser instead reads each product's
 * related_products array and groups those entries under the parent's ean in a map. Both methods
 * store the parsed root in the transient mRoot field, so serializing a parser does not carry the
 * JSON.
 */
package com.ebay.redlaser.product;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductRelatedParser implements Serializable {
	
	/**
	 * relatedProductsListParser fills only the parent ean and the list. Parent title and image URL
	 * are left null by it.
	 */
	public class RelatedProducts {
		// Parent EAN
		String mParentEan;
		String mParentImgurl;
		String mParentTitle;
		
		ArrayList<RelatedProductInfo> mRelatedProducts;
	    
		public RelatedProducts() {
			mRelatedProducts = new ArrayList<RelatedProductInfo>();
		}
		
		public void addRelatedProduct(RelatedProductInfo product){
	  		mRelatedProducts.add(product);
	  	}
		
	  	public ArrayList<RelatedProductInfo> getRelatedProducts() {
	  		return mRelatedProducts;
	  	}
	  	
	  	public void setParentEan(String mParentEan) {
	  		this.mParentEan = mParentEan;
	  	}
	  	
	  	public String getParentEan() {
	  		return this.mParentEan;
	  	}

	  	public void setParentTitle(String mParentTitle) {
	  		this.mParentTitle = mParentTitle;
	  	}

	  	public void setParentImgurl(String mParentImgurl) {
	  		this.mParentImgurl = mParentImgurl;
	  	}

	  	public String getParentTitle() {
	  		return this.mParentTitle;
	  	}

	  	public String getParentImgurl() {
	  		return this.mParentImgurl;
	  	}
	 
	}
	
	/**
	 * As a non-static inner class, each instance needs an enclosing ProductRelatedParser, which is
	 * why the parse methods create them.
	 */
	public class RelatedProductInfo extends ProductInfo {

	  	RelatedProductMarketPrice mMarketPrice;
	  	
	  	public void setMarketPrice(RelatedProductMarketPrice marketPrice) {
	  		mMarketPrice = marketPrice;
	  	}
	  	
	  	public RelatedProductMarketPrice getMarketPrice() {
	  		return mMarketPrice;
	  	}
		
	}
	
	public class RelatedProductMarketPrice implements Serializable {
	   
		private double mValue;
		private String mCurrency;
		
		public double getValue() {
			return mValue;
		}
		
		public void setValue(double value) {
			mValue = value;
		}
		
		public String getCurrency() {
			return mCurrency;
		}
		
		public void setCurrency(String currency) {
			mCurrency = currency;
		}
		
	}
	
	private transient JSONObject mRoot;
	
    public RelatedProductInfo[] relatedProductsParser(String _jsonStr) throws JSONException, ParseException {
		
		// Null or empty input returns this zero-length array, never null.
		RelatedProductInfo[] productsObject = new RelatedProductInfo[0];
		
		if ((_jsonStr == null) || (_jsonStr.length() == 0)){
			return productsObject;
		}		
		mRoot = new JSONObject(_jsonStr);
		
		if (mRoot.has("products")) {
			
			JSONArray products = mRoot.getJSONArray("products");
			// One slot per JSON entry, in the same order. A missing key leaves the matching field
			// unset, and a market price without value keeps 0.0.
			productsObject = new RelatedProductInfo[products.length()];
			
			for (int i = 0; i < products.length(); i++) {
				
				JSONObject product = products.getJSONObject(i);
				RelatedProductInfo relatedProductInfo = new RelatedProductInfo();
				
				if (product.has("ean")) {
					relatedProductInfo.setEan(product.getString("ean"));
				}
				
				if (product.has("title")) {
					relatedProductInfo.setTitle(product.getString("title"));
				}
				
				if (product.has("imgurl")) {
					relatedProductInfo.setImageUrl(product.getString("imgurl"));	
				}
				
				if (product.has("market_price")) {
					JSONObject marketPrice = product.getJSONObject("market_price");
					
					RelatedProductMarketPrice relatedProductMarketPrice = new RelatedProductMarketPrice();
					if (marketPrice.has("value")) {
						relatedProductMarketPrice.setValue(marketPrice.getDouble("value"));
					}
					
					if (marketPrice.has("currency")) {
						relatedProductMarketPrice.setCurrency(marketPrice.getString("currency"));
					}
					
					relatedProductInfo.setMarketPrice(relatedProductMarketPrice);
				}
				
				productsObject[i] = relatedProductInfo;
			}
		}
		
		return productsObject;
		
	}
	
	/**
	 * Unlike relatedProductsParser, this returns null both for null or empty input and for a root
	 * without products, so callers must check for null.
	 */
	public HashMap<String, RelatedProducts> relatedProductsListParser (String _jsonStr) throws JSONException, ParseException{
		
		HashMap<String, RelatedProducts> mRelatedProductsList = new HashMap<String, ProductRelatedParser.RelatedProducts>();
		if ((_jsonStr == null) || (_jsonStr.length() == 0)){
			return null;
		}		
		mRoot = new JSONObject(_jsonStr);
		
		if (mRoot.has("products")) {
			
			JSONArray products = mRoot.getJSONArray("products");
			
			for(int i = 0; i < products.length(); i++) {
				
				JSONObject product = products.getJSONObject(i);
				RelatedProducts rp = new RelatedProducts();
				if (product.has("ean")) {
					rp.setParentEan(product.getString("ean"));
				}
				
				// Read with getJSONArray, so an entry without related_products throws
				// JSONException and ends the whole parse.
				JSONArray relatedProducts = product.getJSONArray("related_products");
				
				
				for (int j = 0; j < relatedProducts.length(); j++) {
					
					JSONObject relatedProduct = relatedProducts.getJSONObject(j);
					RelatedProductInfo relatedProductInfo = new RelatedProductInfo();
					
					if (relatedProduct.has("ean")) {
						relatedProductInfo.setEan(relatedProduct.getString("ean"));
					}
					
					if (relatedProduct.has("title")) {
						relatedProductInfo.setTitle(relatedProduct.getString("title"));
					}
					
					if (relatedProduct.has("imgurl")) {
						relatedProductInfo.setImageUrl(relatedProduct.getString("imgurl"));	
					}
					
					if (relatedProduct.has("market_price")) {
						JSONObject marketPrice = relatedProduct.getJSONObject("market_price");
						
						RelatedProductMarketPrice relatedProductMarketPrice = new RelatedProductMarketPrice();
						if (marketPrice.has("value")) {
							relatedProductMarketPrice.setValue(marketPrice.getDouble("value"));
						}
						
						if (marketPrice.has("currency")) {
							relatedProductMarketPrice.setCurrency(marketPrice.getString("currency"));
						}
						
						relatedProductInfo.setMarketPrice(relatedProductMarketPrice);
					}
					
					rp.addRelatedProduct(relatedProductInfo);
				}
				
				// Keyed by parent ean. An entry without ean goes under the null key, and a
				// repeated ean replaces the earlier group.
				mRelatedProductsList.put(rp.getParentEan(), rp);
			}
		}
		else
		{
			mRelatedProductsList = null;
		}
		return mRelatedProductsList;
	}
}
