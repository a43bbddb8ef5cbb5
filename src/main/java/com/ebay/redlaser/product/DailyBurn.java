/*
 * Holds a single Nutrition record for a product through plain accessors.
 */
package com.ebay.redlaser.product;

public class DailyBurn {
	private Nutrition mNutrition;

	public Nutrition getNutrition() {
		return mNutrition;
	}

	public void setNutrition(Nutrition nutrition) {
		mNutrition = nutrition;
	}

}
