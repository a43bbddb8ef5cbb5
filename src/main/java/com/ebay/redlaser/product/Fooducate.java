/*
 * Holds a product's rating data: a letter grade with its category range, calories per serving with
 * category min, max and average, a list of things to know, and optional nutrition. Grade,
 * CaloriesPerServing and ThingToKnow are inner classes, so they are created from a Fooducate
 * instance. Grade converts between letter grades and a 0 to 9 scale so that ranges can be compared
 * as numbers.
 */
package com.ebay.redlaser.product;

import java.util.ArrayList;

public class Fooducate {
	private Grade mGrade;
	private CaloriesPerServing mCaloriesPerServing;
	/**
	 * Starts empty and is handed out live by getThingsToKnow.
	 */
	private ArrayList<ThingToKnow> mThingsToKnow = new ArrayList<ThingToKnow>();
	private Nutrition mNutrition;


	public Grade getGrade() {
		return mGrade;
	}


	public void setGrade(Grade grade) {
		this.mGrade = grade;
	}




	public CaloriesPerServing getCaloriesPerServing() {
		return mCaloriesPerServing;
	}


	public void setCaloriesPerServing(CaloriesPerServing caloriesPerServing) {
		this.mCaloriesPerServing = caloriesPerServing;
	}


	/**
	 * The grade value and its range bounds are kept as letter strings; getCategoryMinInt and
	 * getCategoryMaxInt map the bounds onto the 0 to 9 scale.
	 */
	public class Grade {
		
		private String mValue;
		private String mComment;
		private String mCategoryMin;
		private String mCategoryMax;

		public String getValue() {
			return mValue;
		}
		
		public void setValue(String value) {
			this.mValue = value;
		}
		
		public String getComment() {
			return mComment;
		}
		
		public void setComment(String comment) {
			this.mComment = comment;
		}
		
		public String getCategoryMin() {
			return mCategoryMin;
		}
		
		public void setCategoryMin(String categoryMin) {
			this.mCategoryMin = categoryMin;
		}
		
		public String getCategoryMax() {
			return mCategoryMax;
		}
		public void setCategoryMax(String categoryMax) {
			this.mCategoryMax = categoryMax;
		}
		
		public int getCategoryMinInt() {
			return getGradeInteger(this.mCategoryMin);
		}
		
		public int getCategoryMaxInt() {
			return getGradeInteger(this.mCategoryMax);
		}
		
		/**
		 * Maps A to 9 down through D to 0 in steps of one. Null, any unlisted text such as "D-" or
		 * "F", and "D" all give 0, so an unknown grade reads the same as D.
		 */
		public int getGradeInteger(String grade) {
			// value for grades
			int gradeInt = 0;
			if (grade != null) {
				if (grade.equals("A")) {
					gradeInt = 9;
				} else if (grade.equals("A-")) {
					gradeInt = 8;
				} else if (grade.equals("B+")) {
					gradeInt = 7;
				} else if (grade.equals("B")) {
					gradeInt = 6;
				} else if (grade.equals("B-")) {
					gradeInt = 5;
				} else if (grade.equals("C+")) {
					gradeInt = 4;
				} else if (grade.equals("C")) {
					gradeInt = 3;
				} else if (grade.equals("C-")) {
					gradeInt = 2;
				} else if (grade.equals("D+")) {
					gradeInt = 1;
				} else if (grade.equals("D")) {
					gradeInt = 0;
				}
			}
			return gradeInt;
		}
		
		/**
		 * Inverse of getGradeInteger for 0 to 9; a round trip gives "B+" -> 7 -> "B+". Any other
		 * number, e.g. 10 or -1, falls back to "D".
		 */
		public String getGradeString(int grade) {
			// value for grades
			String gradeString = "D";
			
			if (grade == 9) {
				gradeString = "A";
			} else if (grade == 8) {
				gradeString = "A-";
			} else if (grade == 7) {
				gradeString = "B+";
			} else if (grade == 6) {
				gradeString = "B";
			} else if (grade == 5) {
				gradeString = "B-";
			} else if (grade == 4) {
				gradeString = "C+";
			} else if (grade == 3) {
				gradeString = "C";
			} else if (grade == 2) {
				gradeString = "C-";
			} else if (grade == 1) {
				gradeString = "D+";
			} else if (grade == 0) {
				gradeString = "D";
			}
			return gradeString;
		}

	}


	/**
	 * Unlike Grade, the calorie value and its range bounds are ints, and each reads 0 when never
	 * set.
	 */
	public class CaloriesPerServing {
		private int mValue;
		private String mComment;
		private int mCategoryMin;
		private int mCategoryMax;
		private int mCategoryAvg;

		public int getValue() {
			return mValue;
		}


		public void setValue(int value) {
			this.mValue = value;
		}


		public String getComment() {
			return mComment;
		}


		public void setComment(String comment) {
			this.mComment = comment;
		}


		public int getCategoryMin() {
			return mCategoryMin;
		}


		public void setCategoryMin(int categoryMin) {
			this.mCategoryMin = categoryMin;
		}


		public int getCategoryMax() {
			return mCategoryMax;
		}


		public void setCategoryMax(int categoryMax) {
			this.mCategoryMax = categoryMax;
		}


		public int getCategoryAvg() {
			return mCategoryAvg;
		}


		public void setCategoryAvg(int categoryAvg) {
			this.mCategoryAvg = categoryAvg;
		}

	}
	
	/**
	 * Type, heading and description are free-form strings with no checks.
	 */
	public class ThingToKnow {
		private String mType;
		private String mHeading;
		private String mDescription;
		
		public String getType() {
			return mType;
		}
		
		public void setType(String type) {
			this.mType = type;
		}
		
		public String getHeading() {
			return mHeading;
		}
		
		public void setHeading(String heading) {
			this.mHeading = heading;
		}
		
		public String getDescription() {
			return mDescription;
		}
		
		public void setDescription(String description) {
			this.mDescription = description;
		}
	}


	public ArrayList<ThingToKnow> getThingsToKnow() {
		return mThingsToKnow;
	}


	public void addThingToKnow(ThingToKnow thingToKnow) {
		this.mThingsToKnow.add(thingToKnow);
	}


	public Nutrition getNutrition() {
		return mNutrition;
	}


	public void setNutrition(Nutrition nutrition) {
		mNutrition = nutrition;
	}

}
