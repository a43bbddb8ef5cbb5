/*
 * Provides one deal row for a list: the constructor inflates the deal_item layout into this
 * LinearLayout and caches its child views, and setDealItem fills them from a DealObject and starts
 * the image load. The other setters change how the row looks without touching the stored deal:
 * checkbox visibility and state, divider, expiration date, and an expired style that grays the
 * text. setChecked reads the checkbox visibility, so a row whose checkbox is hidden is always left
 * unchecked.
 */
package com.ebay.redlaser.deals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ebay.redlaser.R;
import com.ebay.redlaser.data.DealObject;
import com.ebay.redlaser.history.cache.ImageWorker;
import com.ebay.redlaser.list.ListCheckBox;
import com.ebay.redlaser.utils.ImageUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DealItemLayout extends LinearLayout
{
	protected Context mContext;	
	protected DealObject mDealItem;
	
	protected ImageWorker mImageWorker;
	
	protected View mDivider;
	protected ListCheckBox mCheckbox;
	protected ImageView mImage;
	protected TextView mExpiredLabel;
	protected TextView mTitle;
	protected TextView mDescription;
	protected TextView mMerchant;
	protected TextView mExpDate;
	
	/**
	 * The inflater attaches deal_item to this view, so each findViewById below searches that
	 * inflated tree.
	 */
	public DealItemLayout(Context context, LayoutInflater inflater, ImageWorker imageWorker)
	{
		super(context);
		
		mContext = context;
		mImageWorker = imageWorker;
		
		inflater.inflate(R.layout.deal_item, this);
		
		mDivider = findViewById(R.id.divider);
    	mCheckbox = (ListCheckBox) findViewById(R.id.checkbox);
		mImage = (ImageView) findViewById(R.id.image);
	    mExpiredLabel = (TextView) findViewById(R.id.expired_label);
	    mTitle = (TextView) findViewById(R.id.title);
	    mDescription = (TextView) findViewById(R.id.description);
		mMerchant = (TextView) findViewById(R.id.merchant);
		mExpDate = (TextView) findViewById(R.id.exp_date);
	}
	
	public void setDealItem( DealObject item )
	{
		mDealItem = item;
		
	    mTitle.setText( item.getTitle() );
	    mDescription.setText( item.getDescription() );
	    mMerchant.setText( item.getMerchant() );
	    
	    // Long.MAX_VALUE marks a deal with no expiration; its date text is cleared rather than
	    // formatted.
	    if( item.getExpDate() != Long.MAX_VALUE )
	    {	    
		    mExpDate.setText( getExpDateText(item.getExpDate()) );
	    }
	    else
	    {
	    	mExpDate.setText("");
	    }
	    
	    ImageUtils.setImage(mImageWorker, mContext, mDealItem.getImgUrl(), mImage);		
	}
	
	public DealObject getDealItem()
	{
		return mDealItem;
	}
	
	public void setCheckboxVisible( boolean isVisible )
	{
		if( isVisible )
		{
			mCheckbox.setVisibility(View.VISIBLE);
		}
		else
		{
			mCheckbox.setVisibility(View.GONE);
		}
	}
	
    public void setChecked(boolean checked)  
    {
       	// Only check the box when the item is enabled and its checkbox is shown
   		if( isEnabled() && mCheckbox.getVisibility() == View.VISIBLE ) 
   		{
   			mCheckbox.setChecked(checked);
	    }
   	   	else
   	   	{
				// A disabled row or a hidden checkbox forces the box to unchecked, whatever value
				// was passed.
				mCheckbox.setChecked(false);
   		}
    }
    
	public void showDivider( boolean doShow )
	{
		if( doShow )
			mDivider.setVisibility( VISIBLE );
		else
			mDivider.setVisibility( GONE );
	}
	
	public void showExpirationDate( boolean doShow )
	{
		if( doShow )
		{
			mExpDate.setVisibility( VISIBLE );
		}
		else
		{
			mExpDate.setVisibility( GONE );
		}
	}
    
    /**
     * Expired rows show the label and turn title, description and merchant gray; otherwise the
     * label is hidden and the normal colors are set again, so a row can be switched either way.
     */
    public void setExpired( boolean isExpired )
    {
        if( isExpired )
        {
	 		   mExpiredLabel.setVisibility(View.VISIBLE);	      
			   mTitle.setTextColor(mContext.getResources().getColor(R.color.disabled_gray));
			   mTitle.setTextColor(mContext.getResources().getColor(R.color.disabled_gray));
			   mDescription.setTextColor(mContext.getResources().getColor(R.color.disabled_gray));
			   mMerchant.setTextColor(mContext.getResources().getColor(R.color.disabled_gray));
        }
        else
        {
		      mExpiredLabel.setVisibility(View.GONE);
			   mTitle.setTextColor(mContext.getResources().getColor(R.color.black));
			   mDescription.setTextColor(mContext.getResources().getColor(R.color.black));
			   mMerchant.setTextColor(mContext.getResources().getColor(R.color.darker_gray));
        }
    }
    
	/**
	 * Returns the date as MM/dd/yyyy in parentheses after the localized expires string.
	 */
	private String getExpDateText(long dateMs)
	{
		  Calendar calendar = Calendar.getInstance();
		  SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
		 
		  // Convert milliseconds to date
		  String dateString = dateFormat.format(new Date(dateMs - calendar.get(Calendar.ZONE_OFFSET)));
		
		  // Localization
		  return "(" + mContext.getResources().getString(R.string.expires)  + " " + dateString + ")";
	}	
}
