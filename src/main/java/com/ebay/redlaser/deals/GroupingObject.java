package com.ebay.redlaser.deals;

/**
 * A deal category of a store's deal set. The deal count is kept as the text the server sends.
 */
public class GroupingObject {
	private String tagid;
	private String tag;
	private String dealCount;

	public GroupingObject() {
	}

	public String getTagid() {
		return tagid;
	}

	public void setTagid(String tagid) {
		this.tagid = tagid;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getDealCount() {
		return dealCount;
	}

	public void setDealCount(String dealCount) {
		this.dealCount = dealCount;
	}
}
