package com.ebay.redlaser.deals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.ebay.redlaser.R;
import com.ebay.redlaser.ViewServer;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.data.DealObject;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;

public class SpotzotActivity extends Activity 
{
	public static final String INTENT_URL = "url";
	public static final String INTENT_DEAL = "deal";

	private WebView mWebView;
	private DealObject mDeal;

	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);

		// The launching intent must carry both extras, because the deal read here is dereferenced
		// by every save and delete.
		String url = getIntent().getExtras().getString(INTENT_URL);
		mDeal = (DealObject) getIntent().getExtras().getParcelable(INTENT_DEAL); 

		setContentView(R.layout.spotzot_webview);
		
		mWebView = (WebView)findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		WebViewClient client = new WebViewClient() 
		{			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				// Matching uses contains, so the action URLs still match with extra text around
				// them. Both return true so the WebView never tries to load them, and every other
				// URL is left to the default handling.
				boolean handled = true;
				if (url.contains("redlaser://savedeal")) {
					saveDeal(); 
				} else if (url.contains("redlaser://deletedeal")) {
					deleteDeal();
				} else {
					handled = super.shouldOverrideUrlLoading(view, url);
				}
				return handled;
			}

			@Override
			public void onLoadResource(WebView view,String url) 
			{
				super.onLoadResource(view, url);
			}
		};

		mWebView.setWebViewClient(client);

		// A saved state restores the page and its history, so the intent URL is loaded only on
		// first creation.
		if (icicle != null) {
			mWebView.restoreState(icicle);
		} else {
			mWebView.loadUrl(url);
		}
		
		// Add the window to the view server; this provides support for Hierarchy Viewer
		ViewServer.get(this).addWindow(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    // Only key-down events are handled. Back is consumed in both branches, and all other keys
	    // fall through to the default handling.
	    if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
	        switch (keyCode)
	        {
	        case KeyEvent.KEYCODE_BACK:
		        if (mWebView != null && mWebView.canGoBack())
	        		mWebView.goBack();
	        	else
	        		finish();
		        
		        return true;
	        }

	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		ViewServer.get(this).setFocusedWindow(this);
	}
	
	@Override
    public void onDestroy() 
	{
        super.onDestroy();
        ViewServer.get(this).removeWindow(this);
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		
		// Pairs with restoreState in onCreate so the WebView history outlives recreation.
		mWebView.saveState(outState);
	}
	
	/**
	 * Save this deal to the local DB
	 */
	private void saveDeal()
	{
		// Each column is filled from the deal's getters. The success rate and the order are stored
		// as their string forms.
		ContentValues cv = new ContentValues();
		cv.put("title", mDeal.getTitle());
		cv.put("link", mDeal.getLink());
		cv.put("imageurl", mDeal.getImgUrl());
		cv.put("description", mDeal.getDescription());
		cv.put("merchant", mDeal.getMerchant());
		cv.put("avail", mDeal.getAvail());
		cv.put("type", mDeal.getType());
		cv.put("coupon_code", mDeal.getCouponCode());
		cv.put("expiration_date", mDeal.getExpDate());
		cv.put("success_rate", String.valueOf(mDeal.getSuccessRate()));
		cv.put("deal_order", String.valueOf(mDeal.getOrder()));
		cv.put("setname", mDeal.getSetName());
		cv.put("short_title", mDeal.getShortTitle());
		cv.put("merchant_id", mDeal.getMerchantId());
		cv.put("source", mDeal.getSource());
		cv.put("printable", mDeal.getPrintable());
		cv.put("deal_id", mDeal.getId());

		// Stored under the "saved" set, the same value the dialog later passes as which_deals to
		// open the saved list.
		DatabaseHelper.getInstance(this).insertDeal(this, cv, "saved");

		// Track saving the deal locally
		TrackingUtils util = new TrackingUtils(this);
		TrackingUtils.TrackingEvent trackEvent = util.new TrackingEvent();
		// Save and delete share this event type and differ only in the toggle value.
		trackEvent.eventType = "ANDR.DL_SV_T";
		trackEvent.addEventData("m_name", mDeal.getMerchant());
		trackEvent.addEventData("DealID", mDeal.getId());
		trackEvent.addEventData("dealType", "instore");
		trackEvent.addEventData("toggle", "on");
		TrackingService.trackEvent(trackEvent);

		// The dialog is shown before its buttons are resized, because AlertDialog.getButton
		// returns null until the dialog has been created.
		final AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.save_deal)
		.setPositiveButton(getResources().getString(R.string.view_deal), 
				new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				// Track view deal event if user clicked this button
				TrackingUtils util = new TrackingUtils(SpotzotActivity.this);
				TrackingUtils.TrackingEvent trackEvent = util.new TrackingEvent();
				trackEvent.eventType = "ANDR.DL_SVD_VN_T";
				TrackingService.trackEvent(trackEvent);

				// Opens the deals screen on the saved set, where the deal just stored appears.
				Intent i = new Intent(SpotzotActivity.this, DealsActivity.class);
				i.putExtra("which_deals", "saved");
				startActivity(i);
				dialog.dismiss();
			}
		}).setNegativeButton(getResources().getString(R.string.button_ok), 
				new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// Track ok button if user clicked this button
				TrackingUtils util = new TrackingUtils(SpotzotActivity.this);
				TrackingUtils.TrackingEvent trackEvent = util.new TrackingEvent();
				trackEvent.eventType = "ANDR.DL_SVD_CL_T";
				TrackingService.trackEvent(trackEvent);
				
				dialog.dismiss();
			}
		}).show();

		// set the buttons to take up half the space equally
		dialog.getButton(DialogInterface.BUTTON2).setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 
				ViewGroup.LayoutParams.FILL_PARENT,
				1.0f));
		dialog.getButton(DialogInterface.BUTTON1).setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 
				ViewGroup.LayoutParams.FILL_PARENT,
				1.0f));
	}
	
	/**
	 * Delete this deal from the local DB
	 */
	private void deleteDeal()
	{
		DatabaseHelper dh = DatabaseHelper.getInstance(this);
		// Removal matches on title and merchant, not on the deal id stored by saveDeal.
		dh.deleteSavedDeal(this, mDeal.getTitle(), mDeal.getMerchant());
		
		// Track deleting the deal
		TrackingUtils util = new TrackingUtils(this);
		TrackingUtils.TrackingEvent trackEvent = util.new TrackingEvent();
		trackEvent.eventType = "ANDR.DL_SV_T";
		trackEvent.addEventData("m_name", mDeal.getMerchant());
		trackEvent.addEventData("DealID", mDeal.getId());
		trackEvent.addEventData("dealType", "instore");
		// "off" marks this event as a removal, as opposed to the "on" sent by saveDeal.
		trackEvent.addEventData("toggle", "off");
		TrackingService.trackEvent(trackEvent);
	}
}
