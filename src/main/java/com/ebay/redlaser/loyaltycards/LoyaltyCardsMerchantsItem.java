/*
 * Inflates the merchant row layout into itself and keeps its name text and deals gleam views, so
 * the adapter can fill each row without looking them up again.
 */
package com.ebay.redlaser.loyaltycards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ebay.redlaser.R;

/**
 * Row of the loyalty merchant picker: the merchant's name and a deals gleam.
 */
public class LoyaltyCardsMerchantsItem extends LinearLayout {

	private TextView mMerchantName;
	private View mDealsGleam;

	public LoyaltyCardsMerchantsItem(Context context, LayoutInflater inflater) {
		super(context);
		inflater.inflate(R.layout.loyalty_cards_merchants_item, this);
		mMerchantName = (TextView) findViewById(R.id.merchant_name);
		mDealsGleam = findViewById(R.id.deals_gleam);
	}

	public void setMerchantName(String merchantName) {
		mMerchantName.setText(merchantName);
	}

	public void setDealsGleamVisible(boolean isVisible) {
		// GONE rather than INVISIBLE, so a hidden gleam takes no space in the row.
		mDealsGleam.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}
}
