/*
 * Groups products by the map points of their sections, so that each distinct point gets one group
 * listing the products found there and the sections that put them there. groupByPoint walks every
 * product, then each of its sections, then each point of that section. groupByNearbyPoint does the
 * same walk but keeps only points that are siblings of the given visible points, and it files each
 * product under at most one point. The title, point, products and sections fields are set only
 * inside these two methods. The overlays set the drawable later.
 */
package com.lornelix.mapsdk.shopping;

import android.graphics.drawable.Drawable;

import com.lornelix.mapsdk.map.MapPoint;
import com.lornelix.mapsdk.map.OverlayItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class contains group of products at one map point.
 */
class PointGroup implements OverlayItem {
	private CharSequence title;
	/**
	 * LinkedHashSet drops duplicate products and keeps them in first-added order, so the indexes
	 * the overlays use on getProducts stay stable while the group is unchanged.
	 */
	private LinkedHashSet<Product> products = new LinkedHashSet<Product>();
	private Set<Section> sections = new HashSet<Section>();
	private MapPoint point;
	private Drawable drawable;
	
	public PointGroup() {
	}
	
	@Override
	public CharSequence getTitle() {
		return title;
	}

	public List<Product> getProducts() {
		// Each call builds a new list, so callers can't change the group through it, but every
		// call pays for the copy.
		return new ArrayList<Product>(products);
	}

	public Set<Section> getSections() {
		// Returns the live set rather than a copy.
		return sections;
	}
		
	@Override
	public MapPoint getPoint() {
		return point;
	}
	
	public static Set<PointGroup> groupByPoint(Set<Product> products) {
		Map<MapPoint, PointGroup> groupByPoint = new HashMap<MapPoint, PointGroup>();
		Iterator<Product> productIt = products.iterator(); 
		while (productIt.hasNext()) {
			Product product = productIt.next();					
			Set<Section> sections = product.getSections();
			for (Section section : sections) { 
				Set<MapPoint> points = section.getPoints();
				for (MapPoint pt : points) {
					PointGroup sectionInfo = groupByPoint.get(pt);
					// The title comes from the first section seen at this point; later sections at
					// the same point only join the sections set. Example: products in "Dairy" and
					// "Milk" that share point P give one group, titled by whichever section the
					// set iterates first.
					if (sectionInfo == null) {
						sectionInfo = new PointGroup();
						sectionInfo.title = section.getTitle();
						sectionInfo.point = pt;
						groupByPoint.put(pt, sectionInfo);
					}
					sectionInfo.products.add(product);
					sectionInfo.sections.add(section);
				}
			}
		}
		
		return new HashSet<PointGroup>(groupByPoint.values());
	}
	/**
	 * Group products by nearby visible point
	 */
	public static Set<PointGroup> groupByNearbyPoint(Set<Product> products, 
			List<MapPoint> visiblePoint) {
		// With no visible points, every section point is used.
		if (visiblePoint == null) {
			return groupByPoint(products);
		}
		
		Map<MapPoint, PointGroup> groupByPoint = new HashMap<MapPoint, PointGroup>();
		Iterator<Product> productIt = products.iterator(); 
		loop: 
		while (productIt.hasNext()) {
			Product product = productIt.next();
			for (MapPoint mPoint : visiblePoint) {
				Set<Section> sections = product.getSections();
				for (Section section : sections) {	 
					Set<MapPoint> points = section.getPoints();

					for (MapPoint pt : points) {								
						// A section point counts only when it is in the sibling set of the current
						// visible point.
						if (mPoint.getSiblings().contains(pt)) {
							PointGroup sectionInfo = groupByPoint.get(pt);
							if (sectionInfo == null) {
								sectionInfo = new PointGroup();
								sectionInfo.title = section.getTitle();
								sectionInfo.point = pt;
								groupByPoint.put(pt, sectionInfo);
							}
							sectionInfo.products.add(product);
							sectionInfo.sections.add(section);
							// After its first match the product moves on, so it joins at most one
							// group, chosen by the earliest visible point in the list; a product
							// with no match appears in no group.
							continue loop;
						}
					}
				}
			}
		}

		return new HashSet<PointGroup>(groupByPoint.values());
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;		
	}

	@Override
	public Drawable getDrawable() {
		return drawable;
	}

}
