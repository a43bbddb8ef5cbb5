/*
 * Defines fixed lists of nutrition label rows, each pairing a label text with a style flag of
 * bold, indented or plain. The arrays are instance fields filled with an inner class, so each
 * NutritionFactsDisplay object builds its own copies. A SingleFactDisplay can only be created
 * through an enclosing NutritionFactsDisplay instance.
 */
package com.ebay.redlaser.product;

public class NutritionFactsDisplay
{
	public enum FactKey
	{
		BOLD,
		INDENT,
		NONE
	}

	public class SingleFactDisplay
	{
		public String mLabel;
		public FactKey mKey;

		public SingleFactDisplay(String label, FactKey key)
		{
			mLabel = label;
			mKey = key;
		}
	}

	/**
	 * Two header rows, both bold; this list holds no indented or plain entries.
	 */
	public SingleFactDisplay[] mAPSFactsDisplay = new SingleFactDisplay[] { 
			new SingleFactDisplay("Calories", FactKey.BOLD), 
			new SingleFactDisplay("Calories From Fat", FactKey.BOLD) };

	/**
	 * Twenty-nine rows in a fixed order. In the first nine macronutrient rows, sub-items such as
	 * Saturated Fat are marked INDENT under a BOLD parent. All twenty vitamin and mineral rows
	 * that follow are NONE.
	 */
	public SingleFactDisplay[] mFactsDisplay = new SingleFactDisplay[] {
	        new SingleFactDisplay("Total Fat", FactKey.BOLD),
	        new SingleFactDisplay("Saturated Fat", FactKey.INDENT),
	        new SingleFactDisplay("Trans Fat", FactKey.INDENT),
	        new SingleFactDisplay("Cholesterol", FactKey.BOLD),
	        new SingleFactDisplay("Sodium", FactKey.BOLD),
	        new SingleFactDisplay("Total Carbohydrate", FactKey.BOLD),
	        new SingleFactDisplay("Dietary Fiber", FactKey.INDENT),
	        new SingleFactDisplay("Sugars", FactKey.INDENT),
	        new SingleFactDisplay("Protein", FactKey.BOLD),
	        new SingleFactDisplay("Vitamin A", FactKey.NONE),
	        new SingleFactDisplay("Vitamin C", FactKey.NONE),
	        new SingleFactDisplay("Calcium", FactKey.NONE),
	        new SingleFactDisplay("Iron", FactKey.NONE),
	        new SingleFactDisplay("Vitamin D", FactKey.NONE),
	        new SingleFactDisplay("Vitamin E", FactKey.NONE),
	        new SingleFactDisplay("Vitamin K", FactKey.NONE),
	        new SingleFactDisplay("Thiamin", FactKey.NONE),
	        new SingleFactDisplay("Riboflavin", FactKey.NONE),
	        new SingleFactDisplay("Niacin", FactKey.NONE),
	        new SingleFactDisplay("Vitamin B6", FactKey.NONE),
	        new SingleFactDisplay("Folic Acid", FactKey.NONE),
	        new SingleFactDisplay("Vitamin B12", FactKey.NONE),
	        new SingleFactDisplay("Pantothenic Acid", FactKey.NONE),
	        new SingleFactDisplay("Phosphorus", FactKey.NONE),
	        new SingleFactDisplay("Magnesium", FactKey.NONE),
	        new SingleFactDisplay("Zinc", FactKey.NONE),
	        new SingleFactDisplay("Selenium", FactKey.NONE),
	        new SingleFactDisplay("Copper", FactKey.NONE),
	        new SingleFactDisplay("Manganese", FactKey.NONE)
	    };

}
