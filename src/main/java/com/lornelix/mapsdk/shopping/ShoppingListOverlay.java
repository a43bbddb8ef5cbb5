/*
 * Shows every product in a shopping list, bought or not, as checkable callouts grouped by map
 * point. setShoppingList builds the groups through PointGroup.groupByNearbyPoint, and each check
 * state is read back from the list. Toggling an option buys or returns the product, then refreshes
 * every group's drawable so that groups whose products are all bought show the completed drawable.
 * setCompletedSectionDrawable must be called first, or completed groups get a null drawable.
 */
package com.lornelix.mapsdk.shopping;

import android.graphics.drawable.Drawable;

import com.lornelix.mapsdk.map.CalloutCheckableOptionOverlay;
import com.lornelix.mapsdk.map.MapPoint;

import java.util.List;
import java.util.Set;

/**
 * Class represents overlay showing list of the products to buy on the map. List
 * of the products sorted by point of the call out.
 */
public class ShoppingListOverlay extends CalloutCheckableOptionOverlay<PointGroup> {
	private Drawable completedDrawable;
	private ShoppingList shoppingList;
	
	/**
	 * Initialize overlay with shopping list.
	 * @param shoppingList Contains all information about remaining and bought items.
	 */
	public void setShoppingList(ShoppingList shoppingList, List<MapPoint> points) {
		// Groups are added without clearing existing items, so each call adds to what is already
		// shown.
		this.shoppingList = shoppingList;
		
		// getProductsToBuy returns a copy, so adding the bought products to it merges both sets
		// without changing the list.
		Set<Product> productsToBuy = shoppingList.getProductsToBuy();
		productsToBuy.addAll(shoppingList.getProductsBought());
		// With points given, products not near any of them are left off the overlay; with null,
		// every section point is used.
		Set<PointGroup> set = PointGroup.groupByNearbyPoint(productsToBuy, points);
		for (PointGroup s : set) {
			add(s);
		}	
	}

	@Override
	protected int getOptionCount(int groupIndex) {
		return get(groupIndex).getProducts().size();
	}

	@Override
	protected CharSequence getOptionText(int groupIndex, int optionIndex) {
		Product product = get(groupIndex).getProducts().get(optionIndex);
		return product.getName();
	}
	 
	@Override 
	protected boolean isOptionChecked(int groupIndex, int optionIndex) {
		final PointGroup pointGroup = get(groupIndex);
		Product product = pointGroup.getProducts().get(optionIndex);
		// Check state lives in the shopping list, not in the overlay.
		return shoppingList.isProductsBought(product);
	}

	@Override
	protected void onOptionChanged(int groupIndex, int optionIndex,
			boolean isChecked) {
		final PointGroup pointGroup = get(groupIndex);
		Product product = pointGroup.getProducts().get(optionIndex);
		if (isChecked) {
			shoppingList.buyProduct(product);
		} else {
			shoppingList.returnProduct(product);
		}
		// With null points a product can sit in several groups, so every group is re-evaluated,
		// not just this one.
		updateSectionCompeltionState();
	}

	public List<Product> getProducts(int groupIndex) {
		return get(groupIndex).getProducts();
	}

	protected CharSequence getTitle(int groupIndex) {
		return get(groupIndex).getTitle();
	}
	
	private void applyCompletionDrawable(PointGroup pointGroup) {
		// A group with no products counts as completed.
		boolean isCompleted = true;
		for (Product product : pointGroup.getProducts()) {
			if (!shoppingList.isProductsBought(product)) {
				isCompleted = false;
				break;
			}
		}
		
		final Drawable drawable;
		if (isCompleted) {
			drawable = completedDrawable;
		} else {
			drawable = null;
		}
		// This replaces any highlight that setSelectedSection set on the group.
		pointGroup.setDrawable(drawable);
	}
	
	public void setCompletedSectionDrawable(Drawable completedDrawable) {
		this.completedDrawable = completedDrawable;
	}
	
	public void updateSectionCompeltionState() {
		for (int i = 0; i < size(); i++) {
			applyCompletionDrawable(get(i));
		}
	}
	
	/**
	 * Picks the first section whose title equals the group title, ignoring case, and returns it
	 * only if the product has it. Otherwise it returns the first of the group's sections the
	 * product has, or null.
	 */
	protected Section getSection(int groupIndex, Product product) {
		PointGroup pointGroup = get(groupIndex);
		for (Section section : pointGroup.getSections()) {
			if (section.getTitle() != null && pointGroup.getTitle() != null &&
					section.getTitle().equalsIgnoreCase(pointGroup.getTitle().toString()) ) {
				if (product.getSections().contains(section)) {
					return section;
				} else {
					break;
				}
			}
		}
		for (Section section : pointGroup.getSections()) {
			if (product.getSections().contains(section)) {
				return section;				
			}
		}		
		
		return null;
	}
	
	public void setSelectedSection(Section section, Drawable drawable) {
		for (int i = 0; i < size(); i++) {
			PointGroup group = get(i);
			if (group.getSections().contains(section)) {
				group.setDrawable(drawable);
			} else {
				group.setDrawable(null);
			}
		}		
	}
	
	/**
	 * Highlights the group at this index and clears all others; an index outside the range clears
	 * every group.
	 */
	public void setSelectedSection(int sectionGroupIndex, Drawable drawable) {
		for (int i = 0; i < size(); i++) {
			PointGroup group = get(i);
			if (sectionGroupIndex == i) {
				group.setDrawable(drawable);
			} else {
				group.setDrawable(null);
			}
		}		
	}	
}
