package com.ebay.redlaser.product;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The review summary of one product: the combined score, its maximum, the number of reviews and
 * the reviews themselves. A new instance has a score of 0, no reviews and an empty list.
 */
public class ProductReview implements Serializable {

	/**
	 * serialVersionUID needed for Serializable
	 */
	private static final long serialVersionUID = 1L;

	private double mOverallScore;
	private int mMaxScore;
	private int mNumReviews;
	private ArrayList<Review> mReviews = new ArrayList<Review>();

	public double getOverallScore() {
		return mOverallScore;
	}

	public void setOverallScore(double overallScore) {
		mOverallScore = overallScore;
	}

	public void setMaxScore(int maxScore) {
		mMaxScore = maxScore;
	}

	public int getNumReviews() {
		return mNumReviews;
	}

	public void setNumReviews(int numReviews) {
		mNumReviews = numReviews;
	}

	public ArrayList<Review> getReviews() {
		return mReviews;
	}

	public void setReviews(ArrayList<Review> reviews) {
		mReviews = reviews;
	}
}
