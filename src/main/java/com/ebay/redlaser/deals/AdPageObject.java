package com.ebay.redlaser.deals;

import java.util.ArrayList;

/**
 * One page of a store circular: its image, pixel size and hotspots.
 */
public class AdPageObject {
	private String displayPagenum;
	private boolean isCover;
	private String imgurl;
	/** Page width in pixels, the space the hotspot coordinates are given in */
	private int width;
	/** Page height in pixels */
	private int height;
	private ArrayList<HotspotObject> hotspots = new ArrayList<HotspotObject>();

	public AdPageObject() {
	}

	public void setDisplayPagenum(String displayPagenum) {
		this.displayPagenum = displayPagenum;
	}

	public void setIsCover(boolean isCover) {
		this.isCover = isCover;
	}

	public String getImgurl() {
		return imgurl;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public ArrayList<HotspotObject> getHotspots() {
		return hotspots;
	}

	public void setHotspot(ArrayList<HotspotObject> hotspots) {
		this.hotspots = hotspots;
	}
}
