package com.ebay.redlaser.data;

import com.ebay.redlaser.homeTab.RecommendedItem;

/**
 * One product of the popular products list. The ean, title and image url come from
 * RecommendedItem; the market price is kept as the parser reads it.
 */
public class ProductObject extends RecommendedItem {

	private MarketPriceObject marketPrice;

	public void setMarketPrice(final MarketPriceObject marketPrice) {
		this.marketPrice = marketPrice;
	}

}
