/*
 * Custom list row for one loyalty card, inflated from loyalty_cards_list_item into itself. It
 * holds the card data the activity reads back for tracking, editing, sharing and deleting, but
 * shows only the title, deals text, logo and deals badge. The adapter's bindView sets the values,
 * and the getters read them back.
 */
package com.ebay.redlaser.loyaltycards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ebay.redlaser.R;
import com.ebay.redlaser.history.cache.ImageWorker;
import com.ebay.redlaser.utils.ImageUtils;

class LoyaltyCardsListItem extends LinearLayout {
    protected String            mMerchant;
    protected String            mMerchantId;
    /**
     * Barcode type from barcode_type, appended as the t parameter when sharing.
     */
    protected int               mType;
    protected String            mBarcode;
    protected TextView          mTitle;
    protected TextView          mDeals;
    protected ImageView         mImage;
    protected String            mDescription;
    /**
     * Database _id of the card's row, public so the activity can read it on click.
     */
    public long                 mRowId;
    
    // Data fields
    private Context             mContext;
    private FrameLayout         mDealsGleam;
    private ImageWorker         mImageWorker;
    
    LoyaltyCardsListItem(Context context, LayoutInflater inflater, ImageWorker imageWorker) {
        super(context);
        mContext = context;
        
        // Inflates into this view, so the findViewById calls below find its children.
        inflater.inflate(R.layout.loyalty_cards_list_item, this);
        mTitle = (TextView)findViewById(R.id.title);
        mDeals = (TextView)findViewById(R.id.deals_text);
        mImage = (ImageView)findViewById(R.id.merchant_image);
        mDealsGleam = (FrameLayout)findViewById(R.id.deals_gleam);
        mImageWorker = imageWorker;
    }
    
    /**
     * Copies only the displayed title, deals text and logo drawable into another item; merchant,
     * barcode, row id and badge visibility are not copied.
     */
    void copyTo(LoyaltyCardsListItem item) {
        item.mTitle.setText(mTitle.getText());
        item.mDeals.setText(mDeals.getText());
        item.mImage.setImageDrawable(mImage.getDrawable());
    }

    /*
     * Removes the deals from the loyalty card
     */
    void removeDealsGleam() {
        // INVISIBLE keeps the badge's space in the layout, so rows line up whether or not they
        // show deals.
        mDealsGleam.setVisibility(View.INVISIBLE);
    }
    
    /*
     * Shows number of deals for the loyalty card
     */
    void showDealsGleam() {
        mDealsGleam.setVisibility(View.VISIBLE);
    }
    
    /*
     * Setter and getter methods
     */
    void setMerchant(String merchant) {
        mMerchant = merchant;
    }
    
    void setNumberDeals(int number){
        // If 1(one deal) come up with a workaround for making deal singular else make deals plural
        if(number == 1){
            mDeals.setText(Integer.toString(number) + " " + getResources().getString(R.string.deal));
        }
        else {
            mDeals.setText(Integer.toString(number) + " " + getResources().getString(R.string.deals).toLowerCase());
        }
    }
    
    void setMerchantId(String merchantId) {
        mMerchantId = merchantId;
    }
    
    void setTitle(String title) {
        mTitle.setText(title); 
    }
    
    void setDescription(String description) {
        mDescription = description;
    }
    
    void setBarcode(String barcode) {
        mBarcode = barcode;
    }

    void setImage(String imageUrl) {
        // Loads the logo through the shared image worker into mImage.
        ImageUtils.setImage(mImageWorker, mContext, imageUrl, mImage);        
    }
    
    String getMerchantId() {
        return mMerchantId;
    }    
    
    String getMerchant() {
        return mMerchant;
    }
    
    String getDescription() {
        return mDescription;
    }
    
    String getTitle() {
        // Read back from the TextView, so it is the merchant name when the card's own title was
        // blank.
        return (String)mTitle.getText();
    }
    
    String getDealsText() {
        return (String)mDeals.getText();
    }
    
    String getBarcode() {
        return mBarcode;
    }
}
