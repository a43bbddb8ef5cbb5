/*
 * Holds a list of deals together with a maximum result count, each set and read back unchanged
 * through plain accessors.
 */
package com.ebay.redlaser.deals;

import com.ebay.redlaser.data.DealObject;

import java.util.ArrayList;

public class DealInfoObject 
{
	private int mMaxResults;
	private ArrayList<DealObject> mDeals;
	
	public DealInfoObject()
	{
	}
	
	public void setDeals(ArrayList<DealObject> deals)
	{
		mDeals = deals;
	}
	public void setMaxResults(int maxResults)
	{
		mMaxResults = maxResults;
	}
	
	public ArrayList<DealObject> getDeals()
	{
		return mDeals;
	}
	
	public int getGetMaxResults()
	{
		return mMaxResults;
	}

}
