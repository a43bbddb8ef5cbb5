package com.ebay.redlaser.product;

import java.io.Serializable;

/**
 * Defines a single product with the fields that we wish to display to the user.
 * 
 */
public class Product implements Serializable{

    /**
	 * serialVersionUID needed for Serializable
	 */
	private static final long serialVersionUID = 1L;

	/**
     * The product's EAN
     */
    private String ean;
    
    /**
     * The product review data
     */
    private ProductReview review = new ProductReview();

    /** 
     * Setters and getters
     */
    
    public void setEAN(String ean) {
        this.ean = ean;
    }
    public String getEAN() {
        return this.ean;
    }
    public void setProductReview(ProductReview review) {
        this.review = review;
    }
    public ProductReview getProductReview(){
        return this.review;
    }

}
