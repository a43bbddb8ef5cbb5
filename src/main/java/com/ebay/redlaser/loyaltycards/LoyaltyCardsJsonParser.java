/*
 * Turns JSON strings from the server into lists of Merchant and MerchantDeal objects. Each method
 * reads one top-level array ("merchants" or "deals"), creates one object per element and copies
 * only the keys that are present, so missing keys leave the object's defaults. A null input or a
 * missing top-level array throws JSONException instead of returning an empty list.
 */
package com.ebay.redlaser.loyaltycards;

import android.net.ParseException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyCardsJsonParser {
    
    /**
     * Each element must be an object, and a value of the wrong type, such as a non-numeric
     * "deal_count", makes the getter throw and ends the whole parse. Example:
     * {"merchants":[{"merchant":"X","deal_count":2}]} gives one Merchant with only the name and
     * count set.
     */
    public ArrayList<Merchant> parseMerchantInfo(String inputStream) throws JSONException, ParseException {
        ArrayList<Merchant> resultItems = new ArrayList<Merchant>();
        JSONArray results;
        
        if(inputStream != null){
            JSONObject jsonResult = new JSONObject(inputStream);
            results = jsonResult.getJSONArray("merchants");
        }
        else
            throw new JSONException("JSON string from server is null");
 
        for (int i=0; i < results.length(); i++) {
            JSONObject result = results.getJSONObject(i);           
            Merchant merchant = new Merchant();
 
            if (result.has("merchant")) merchant.setMerchant(result.getString("merchant"));
            if (result.has("merchant_id")) merchant.setMerchantId(result.getString("merchant_id"));
            if (result.has("logourl")) merchant.setLogoUrl(result.getString("logourl"));
            if (result.has("featured")) merchant.setFeatured(result.getInt("featured"));
            if (result.has("loyalty")) merchant.setLoyalty(result.getBoolean("loyalty"));
            if (result.has("deal_count")) merchant.setDealCount(result.getInt("deal_count"));
            
            resultItems.add(merchant);  
        }
        
        return resultItems;
    }
    
    /**
     * Each element of "deals" can be either a deal object or a nested array of price objects;
     * either way, one MerchantDeal is added per element.
     */
    public ArrayList<MerchantDeal> parseMerchantDeal(String inputStream) throws JSONException, ParseException {
        ArrayList<MerchantDeal> resultItems = new ArrayList<MerchantDeal>();
        JSONArray results;
        
        if(inputStream != null){
            JSONObject jsonResult = new JSONObject(inputStream);
            results = jsonResult.getJSONArray("deals");
        }
        else
            throw new JSONException("JSON string from server is null");
 
        JSONObject result = null;
        for (int i=0; i < results.length(); i++) {
            MerchantDeal merchantDeal = new MerchantDeal();

            try{
                // getJSONObject throws when the element is an array, which sends control to the
                // catch branch.
                result = results.getJSONObject(i);           
     
                if (result.has("title")) merchantDeal.setTitle(result.getString("title"));
                if (result.has("description")) merchantDeal.setDescription(result.getString("description"));
                if (result.has("link")) merchantDeal.setLink(result.getString("link"));
                if (result.has("imgurl")) merchantDeal.setImgurl(result.getString("imgurl"));
                if (result.has("merchant")) merchantDeal.setMerchant(result.getString("merchant"));
                if (result.has("type")) merchantDeal.setType(result.getString("type"));
                if (result.has("avail")) merchantDeal.setAvail(result.getInt("avail"));        
                if (result.has("coupon_code")) merchantDeal.setCouponCode(result.getString("coupon_code"));
            }
            catch (JSONException je){
                // If the element is neither an object nor an array, this getJSONArray throws and
                // the exception leaves the method. Example: [{"value":9.5,"currency":"USD"}] gives
                // a MerchantDeal with price 9.5 and currency "USD" but no title; with several
                // price objects, the last one wins.
                JSONArray price = results.getJSONArray(i);
                for(int j = 0; j < price.length(); j++){
                    result = price.getJSONObject(j);
                    if (result.has("value")) merchantDeal.setPriceValue(result.getDouble("value"));
                    if (result.has("currency")) merchantDeal.setPriceCurrency(result.getString("currency"));
                }
            }
            
            resultItems.add(merchantDeal);  
        }
        
        return resultItems;
    }
}
