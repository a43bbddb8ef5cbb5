/*
 * Data holder for book-style product details: page count, format, imprint, publication date,
 * publisher, image URL and language, plus lists of praises and authors. Both lists start empty and
 * grow only through the add methods. Their getters return the live lists, so a caller that changes
 * them changes this object.
 */
package com.ebay.redlaser.product;

import java.util.ArrayList;

public class Details {
	/**
	 * Reads 0 when never set.
	 */
	private int mPages;
	private String mFormat;
	private ArrayList<String> mPraises = new ArrayList<String>();
	private String mImprint;
	/**
	 * The publication date is kept as a raw string and is not parsed.
	 */
	private String mPubdate;
	private String mPublisher;
	private String mImageUrl;
	private String mLanguage;
	private ArrayList<String> mAuthors = new ArrayList<String>();
	
	public Details() {
	}

	public int getPages() {
		return mPages;
	}

	public void setPages(int pages) {
		this.mPages = pages;
	}

	public String getFormat() {
		return mFormat;
	}

	public void setFormat(String format) {
		this.mFormat = format;
	}

	public ArrayList<String> getPraises() {
		return mPraises;
	}

	public void addPraise(String praise) {
		this.mPraises.add(praise);
	}

	public String getImprint() {
		return mImprint;
	}

	public void setImprint(String imprint) {
		this.mImprint = imprint;
	}

	public String getPubdate() {
		return mPubdate;
	}

	public void setPubdate(String pubdate) {
		this.mPubdate = pubdate;
	}

	public String getPublisher() {
		return mPublisher;
	}

	public void setPublisher(String publisher) {
		this.mPublisher = publisher;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.mImageUrl = imageUrl;
	}

	public String getLanguage() {
		return mLanguage;
	}

	public void setLanguage(String language) {
		this.mLanguage = language;
	}

	public ArrayList<String> getAuthors() {
		return mAuthors;
	}

	public void addAuthor(String author) {
		this.mAuthors.add(author);
	}
}
