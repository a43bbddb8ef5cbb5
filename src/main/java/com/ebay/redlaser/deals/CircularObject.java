/*
 * Holds one circular as plain properties: its location, set name, start and end dates, page count,
 * current page number and ad page. Each setter only stores its argument, with no range checks and
 * no links between fields.
 */
package com.ebay.redlaser.deals;

/**
 * CircularObject represents a circular on the server.
 */
public class CircularObject {
	private LocationObject location;
	private String setname;
	/**
	 * The dates and page counters are primitives, so they read as 0 until set; their unit is not
	 * fixed here.
	 */
	private long startdate;
	private long enddate;
	private int page_count;
	private int pagenum;
	private AdPageObject ad_page;
	
	public LocationObject getLocation() {
		return location;
	}
	public void setLocation(LocationObject _location) {
		location = _location;
	}
	public String getSetname() {
		return setname;
	}
	public void setSetname(String _setname) {
		setname = _setname;
	}
	public long getStartdate() {
		return startdate;
	}
	public void setStartdate(long _startdate) {
		startdate = _startdate;
	}
	public long getEnddate() {
		return enddate;
	}
	public void setEnddate(long _enddate) {
		enddate = _enddate;
	}
	public int getPageCount() {
		return page_count;
	}
	public void setPageCount(int _pageCount) {
		page_count = _pageCount;
	}
	public int getPagenum() {
		return pagenum;
	}
	public void setPagenum(int _pagenum) {
		pagenum = _pagenum;
	}
	public AdPageObject getAdPage() {
		return ad_page;
	}
	public void setAdPage(AdPageObject _ad_page) {
		ad_page = _ad_page;
	}
}
