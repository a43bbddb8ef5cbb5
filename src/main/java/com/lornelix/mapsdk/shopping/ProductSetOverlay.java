/*
 * Shows a set of products as map callouts, one per point, each listing the products at that point.
 * setProducts rebuilds the items from PointGroup.groupByPoint. Option count and text index into
 * each group's product list. setSelectedSection highlights the groups that contain a given
 * section.
 */
package com.lornelix.mapsdk.shopping;

import android.graphics.drawable.Drawable;

import com.lornelix.mapsdk.map.CalloutOptionOverlay;

import java.util.List;
import java.util.Set;

/**
 * An overlay displaying list of product on the map. Product sorted by belonging
 * to the group of products on each point.
 */
public class ProductSetOverlay extends CalloutOptionOverlay<PointGroup> {
	
	public void setProducts(Set<Product> categorizedProducts) {
		// Clearing first makes each call replace the groups rather than add to them.
		clear();
		
		Set<PointGroup> sections = PointGroup.groupByPoint(categorizedProducts);
		for (PointGroup section : sections) {
			add(section);
		}
	}

	@Override
	protected int getOptionCount(int groupIndex) {
		// Each call copies the product list; the count matches getOptionText's indexes because the
		// group keeps insertion order.
		return get(groupIndex).getProducts().size();
	}

	@Override
	protected CharSequence getOptionText(int groupIndex, int optionIndex) {
		Product product = get(groupIndex).getProducts().get(optionIndex);
		return product.getName();
	}
	
	public void setSelectedSection(Section section, Drawable drawable) {
		for (int i = 0; i < size(); i++) {
			PointGroup group = get(i);
			if (group.getSections().contains(section)) {
				group.setDrawable(drawable);
			} else {
				// Groups without the section lose their drawable, so only the chosen section stays
				// highlighted.
				group.setDrawable(null);
			}
		}		
	}
	
	protected List<Product> getProducts(int groupIndex) {
		return get(groupIndex).getProducts();
	}

	protected Set<Section> getSections(int groupIndex) {
		return get(groupIndex).getSections();
	}
	
	/**
	 * Tries the section whose title equals the group title, ignoring case, but checks only the
	 * first such section. If the product lacks it, falls back to the first of the group's sections
	 * the product has, in set order, or null.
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

}
