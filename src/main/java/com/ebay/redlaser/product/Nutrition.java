/*
 * Holds a serving size and two maps from fact name to Fact, one for main facts and one for
 * detailed facts. Both are LinkedHashMaps, so they iterate in the order facts were added. addFact
 * routes each fact to one map by its category string.
 */
package com.ebay.redlaser.product;

import java.util.LinkedHashMap;
import java.util.Map;

public class Nutrition {
	private String mServingSize;
	private Map<String, Fact> mMainFacts = new LinkedHashMap<String, Fact>();
	private Map<String, Fact> mDetailedFacts = new LinkedHashMap<String, Fact>();
	
	public class Fact {
		/**
		 * Starts at -1, so a fact never given a value reads -1 rather than 0.
		 */
		private double mValue = -1;
		private String mUnit;
		private String mRdvpct;
		
		public String getUnit() {
			return mUnit;
		}
		
		public void setUnit(String unit) {
			this.mUnit = unit;
		}
		
		public double getValue() {
			return mValue;
		}
		
		public void setValue(double value) {
			this.mValue = value;
		}

		public String getRdvpct() {
			return mRdvpct;
		}

		public void setRdvpct(String rdvpct) {
			this.mRdvpct = rdvpct;
		}
	}

	public String getServingSize() {
		return mServingSize;
	}

	public void setServingSize(String servingSize) {
		this.mServingSize = servingSize;
	}

	public Map<String, Fact> getMainFacts() {
		return mMainFacts;
	}

	public void addMainFact(String name, Fact mainFact) {
		// Adding under an existing name replaces the earlier Fact but keeps its original position
		// in iteration order.
		this.mMainFacts.put(name, mainFact);
	}
	
	public Map<String, Fact> getDetailedFacts() {
		return mDetailedFacts;
	}
	
	public void addDetailedFact(String name, Fact detailedFact) {
		this.mDetailedFacts.put(name, detailedFact);
	}
	
	/**
	 * The category must match one of the two strings exactly. Any other value adds nothing, and a
	 * null category throws a NullPointerException.
	 */
	public void addFact(String name, Fact fact, String category) {
		if (category.equals("main_facts")) {
			addMainFact(name, fact);
		} else if (category.equals("detailed_facts")) {
			addDetailedFact(name, fact);
		}
	}
	

}
