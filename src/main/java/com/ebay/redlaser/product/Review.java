package com.ebay.redlaser.product;

import java.io.Serializable;
import java.util.Date;

/**
 * One review of a product, as one entry of a review set in the productreviews answer. The date is
 * null when the answer's date could not be parsed.
 */
public class Review implements Serializable {

	/**
	 * serialVersionUID needed for Serializable
	 */
	private static final long serialVersionUID = 1L;

	private double mScore;
	private int mMaxScore;
	private String mSource;
	private String mReviewId;
	private String mLocale;
	private Date mDate;
	private String mReviewer;
	private String mTitle;
	private String mText;

	public double getScore() {
		return mScore;
	}

	public void setScore(double score) {
		mScore = score;
	}

	public void setMaxScore(int maxScore) {
		mMaxScore = maxScore;
	}

	public void setSource(String source) {
		mSource = source;
	}

	public void setReviewId(String reviewId) {
		mReviewId = reviewId;
	}

	public void setLocale(String locale) {
		mLocale = locale;
	}

	public Date getDate() {
		return mDate;
	}

	public void setDate(Date date) {
		mDate = date;
	}

	public String getReviewer() {
		return mReviewer;
	}

	public void setReviewer(String reviewer) {
		mReviewer = reviewer;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}
}
