package com.ebay.redlaser.deals;

import com.ebay.redlaser.data.DealObject;

/**
 * A tappable area of a circular page and the deal it opens.
 */
public class HotspotObject {
	/** left, top, right, bottom in page pixels */
	private int[] coords;
	/** Deal shown when the hotspot is tapped; may be null */
	private DealObject deal;

	public HotspotObject() {
	}

	public int[] getCoords() {
		return coords;
	}

	public void setCoords(int[] coords) {
		this.coords = coords;
	}

	public DealObject getDeal() {
		return deal;
	}

	public void setDeal(DealObject deal) {
		this.deal = deal;
	}
}
