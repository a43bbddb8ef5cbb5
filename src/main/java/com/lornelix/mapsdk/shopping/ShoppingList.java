/*
 * Tracks products still to buy and products already bought as two sets, moving a product between
 * them on buy and return. getCurrentRouterHelper gives a route planner a snapshot of the to-buy
 * set. The helper reports the points of every remaining product, and as points reach the route it
 * drops the products whose section location matches them.
 */
package com.lornelix.mapsdk.shopping;

import com.lornelix.mapsdk.map.MapPoint;
import com.lornelix.mapsdk.map.MapUtils;
import com.lornelix.mapsdk.map.RouterHelper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Class represent list of product to buy and already bought items.
 */
public class ShoppingList {
	private final Set<Product> productsToBuy = new HashSet<Product>();
	private final Set<Product> productsBought = new HashSet<Product>();
	
	public void add(Product product) {
		productsToBuy.add(product);		
	}
	
	public boolean isProductsBought(Product product) {
		return productsBought.contains(product);
	}
	
	public void buyProduct(Product product) {
		// Removing a product that is absent does nothing, so buying a product never added still
		// records it as bought.
		productsToBuy.remove(product);
		productsBought.add(product);
	}
	
	public void returnProduct(Product product) {
		productsBought.remove(product);
		productsToBuy.add(product);
	}
	
	public RouterHelper getCurrentRouterHelper() {
		RouterHelper helper = new RouterHelper() {
			private final Set<Product> remaining;
			{
				// The snapshot is taken when the helper is made, so later buys or returns don't
				// change it and its removals don't change this list.
				remaining = copyOfProductsToBuy();
			}
			@Override
			public boolean includePointToRoute(MapPoint point) {				
				boolean result = false;
				Iterator<Product> productIt = remaining.iterator(); 
				while (productIt.hasNext()) {
					Product product = productIt.next();					
					Set<Section> sections = product.getSections();
					for (Section section : sections) { 
						// Tests the point against the section's map id, location and sublocation.
						if (MapUtils.checkPointLocation(point, 
								section.getMapId(),
								section.getLocation(), 
								section.getSublocation())) {
							// A matched product is dropped so it can't match again and no longer
							// adds points to getPointsCloud. The break moves on to the next
							// product after its first matching section, and the result is true if
							// any product matched.
							productIt.remove();
							result = true;
							break;
						}
					}					
				}
				return result;
			}

			@Override
			public Set<MapPoint> getPointsCloud() {
				Set<MapPoint> points = new HashSet<MapPoint>();
				Iterator<Product> productIt = remaining.iterator(); 
				while (productIt.hasNext()) {
					Product product = productIt.next();
					Set<Section> sections = product.getSections();
					for (Section section : sections) {
						points.addAll(section.getPoints());
					}
				}
				return points;				
			}	
		};
		return helper;
	}

	
	public Set<Product> getProductsToBuy() {
		return copyOfProductsToBuy();
	}
	
	public Set<Product> getProductsBought() {
		// Returns the live set, unlike getProductsToBuy, which returns a copy.
		return productsBought;
	}


	private HashSet<Product> copyOfProductsToBuy() {
		return new HashSet<Product>(productsToBuy);
	}
	
	public Set<Product> getAllProducts() {
		HashSet<Product> products = new HashSet<Product>();
		products.addAll(productsBought);
		products.addAll(productsToBuy);
		return products;
	}	
}
