/*
 * Binds each loyalty_cards row of a cursor to a LoyaltyCardsListItem: newView creates a fresh item
 * and bindView fills it. On every bind it also looks up the card's merchant in the merchants table
 * for the logo URL and deal count, so rows pick up new merchant data after a requery.
 */
package com.ebay.redlaser.loyaltycards;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.history.cache.ImageWorker;
import com.ebay.redlaser.utils.Util;

public class LoyaltyCardsListAdapter extends CursorAdapter {
    private final LayoutInflater mInflater;
    private ImageWorker         mImageWorker;
    private Context             mContext;
    
    /**
     * autoRequery is passed on to the support CursorAdapter; the activity passes true.
     */
    public LoyaltyCardsListAdapter(Context context, Cursor c, boolean autoRequery, ImageWorker imageWorker) {
        super(context, c, autoRequery);
        mInflater = LayoutInflater.from(context);
        mImageWorker = imageWorker;
        mContext = context;
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Column indexes are looked up on each bind, so the query must select these columns and
        // barcode_type.
        int titleCol 		= cursor.getColumnIndex("title");
        int merchantCol 	= cursor.getColumnIndex("merchant");
        int merchantIdCol 	= cursor.getColumnIndex("merchant_id"); 
        int cardNumberCol 	= cursor.getColumnIndex("card_number");
        int idCol 			= cursor.getColumnIndex("_id");
        int descCol			= cursor.getColumnIndex("description");
        
        String merchantId   = cursor.getString(merchantIdCol);
        String merchantName = cursor.getString(merchantCol);
        String title = cursor.getString(titleCol);
        
        // Let's make sure that no matter what we try to get the info to display the image
        Merchant merchant = DatabaseHelper.getInstance(mContext).getMerchantInfo("merchants", merchantId, merchantName);
                
        // The merchant lookup can return null; the logo is then left unset and the deals badge
        // below is hidden.
        LoyaltyCardsListItem item = (LoyaltyCardsListItem)view;
        
        // The title may need set to the merchant name if the user left it blank
        if(title != null && title.length() != 0) 
        {
        	item.setTitle(title);
        }
        else
        {
        	item.setTitle(merchantName);
        }
        item.setBarcode(cursor.getString(cardNumberCol));
        // The activity's item click passes this id to CardDetailsActivity.
        item.mRowId = cursor.getLong(idCol);
        item.setMerchant(merchantName);
        item.setMerchantId(merchantId);
        item.mType = cursor.getInt(cursor.getColumnIndex("barcode_type"));
        item.setDescription(cursor.getString(descCol));
        
        if(merchant != null) {
            item.setImage(merchant.getLogoUrl());
        }
        
        // Show the number of deals
        if(merchant != null && merchant.getDealCount() > 0 && Util.getLocale(mContext).equals("en_US")) {
            item.showDealsGleam();
            item.setNumberDeals(merchant.getDealCount());
        }
        else {
            item.removeDealsGleam();
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Builds a new item each time; the list then recycles it and bindView refills it.
        LoyaltyCardsListItem item = new LoyaltyCardsListItem(context, mInflater, mImageWorker);
        
        return item;
    }

}
