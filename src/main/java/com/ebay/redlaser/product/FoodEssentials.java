/*
 * Holds a product's allergen entries and answers whether any of them reports a contained or
 * possible allergen.
 */
package com.ebay.redlaser.product;

import java.util.ArrayList;

public class FoodEssentials {
	private ArrayList<Allergen> mAllergens = new ArrayList<Allergen>();
	
	
	/**
	 * Allergen is an inner class, so instances are created through a FoodEssentials object, e.g.
	 * fe.new Allergen().
	 */
	public class Allergen {
		
		private String mName;
		private String mContains;
		private String mMayContain;

		public String getName() {
			return mName;
		}

		public void setName(String name) {
			this.mName = name;
		}

		public String getContains() {
			return mContains;
		}

		public void setContains(String contains) {
			this.mContains = contains;
		}

		public String getMayContain() {
			return mMayContain;
		}

		public void setMayContain(String mayContain) {
			this.mMayContain = mayContain;
		}
	}


	public ArrayList<Allergen> getAllergens() {
		return mAllergens;
	}


	public void addAllergen(Allergen allergen) {
		this.mAllergens.add(allergen);
	}
	
	public boolean hasAllergens() {
		boolean hasAllergens = false;
		
		if (mAllergens == null || mAllergens.size() == 0) {
			return hasAllergens;
		}
		
		for (int i = 0; i < mAllergens.size(); i++) {
			Allergen allergen = mAllergens.get(i);
			// An entry counts when either text is non-null, even if empty. A list holding only
			// name-only entries therefore returns false.
			if (allergen.getContains() != null || allergen.getMayContain() != null) {
				return true;
			}
		}
				
			
		return hasAllergens;
	}
	

}
