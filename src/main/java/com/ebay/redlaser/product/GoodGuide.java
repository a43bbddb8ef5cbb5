/*
 * Holds a product's ratings, a recommend/avoid sentiment and its ingredient concerns. Each Rating
 * has a name, a numeric score and a list of BehindTheRating entries that break the score down.
 * Each IngredientConcern names an ingredient together with a list of concerns. All four nested
 * types are inner classes, created through a GoodGuide instance. Every list starts empty and is
 * returned live by its getter.
 */
package com.ebay.redlaser.product;

import java.util.ArrayList;

public class GoodGuide {
	private ArrayList<Rating> mRatings = new ArrayList<Rating>();
	/**
	 * Unlike the lists, this stays null until setSentiment is called.
	 */
	private Sentiment mSentiment;
	private ArrayList<IngredientConcern> mIngredientConcerns = new ArrayList<IngredientConcern>();
	
	public GoodGuide() {
	}

	public class Rating {
		
		private String mName;
		private double mRating;
		/**
		 * Filled one entry at a time through addBehindTheRating.
		 */
		private ArrayList<BehindTheRating> mBehindTheRatings = new ArrayList<BehindTheRating>();
		
		public String getName() {
			return mName;
		}
		
		public void setName(String name) {
			this.mName = name;
		}
		
		public double getRating() {
			return mRating;
		}
		
		public void setRating(double rating) {
			this.mRating = rating;
		}
		
		public ArrayList<BehindTheRating> getBehindTheRatings() {
			return mBehindTheRatings;
		}
		
		public void addBehindTheRating(BehindTheRating rating) {
			this.mBehindTheRatings.add(rating);
		}
	}

	public class BehindTheRating {
		private String mHeading;
		private double mRating;
		private String mDescription;
		
		public String getHeading() {
			return mHeading;
		}
		
		public void setHeading(String heading) {
			this.mHeading = heading;
		}

		public double getRating() {
			return mRating;
		}

		public void setRating(double rating) {
			this.mRating = rating;
		}
		
		public String getDescription() {
			return mDescription;
		}
		
		public void setDescription(String description) {
			this.mDescription = description;
		}
	}

	public class Sentiment {
		/**
		 * Both values are ints and read 0 when never set.
		 */
		private int mRecommend;
		private int mAvoid;

		public int getRecommend() {
			return mRecommend;
		}

		public void setRecommend(int recommend) {
			this.mRecommend = recommend;
		}

		public int getAvoid() {
			return mAvoid;
		}

		public void setAvoid(int avoid) {
			this.mAvoid = avoid;
		}
	}
	
	public class IngredientConcern {
		private String mName;
		private ArrayList<String> mConcerns = new ArrayList<String>();
		
		public String getName() {
			return mName;
		}

		public void setName(String name) {
			this.mName = name;
		}

		public ArrayList<String> getConcerns() {
			return mConcerns;
		}

		public void addConcern(String concern) {
			this.mConcerns.add(concern);
		}
	}

	public ArrayList<Rating> getRatings() {
		return mRatings;
	}

	public void addRating(Rating rating) {
		this.mRatings.add(rating);
	}

	public Sentiment getSentiment() {
		return mSentiment;
	}

	public void setSentiment(Sentiment sentiment) {
		mSentiment = sentiment;
	}


	public ArrayList<IngredientConcern> getIngredientConcerns() {
		return mIngredientConcerns;
	}


	public void addIngredientConcern(IngredientConcern ingredientConcern) {
		this.mIngredientConcerns.add(ingredientConcern);
	}

}
