/*
 * Shows one deal passed in through the launching intent, records it in the database as viewed, and
 * lets the user copy its coupon code, open its link, share it, or save and unsave it. onCreate
 * binds the layout and wires both buttons, while onPrepareOptionsMenu rebuilds the action bar each
 * time and picks the save icon by looking the deal up by title and merchant. Sharing runs in two
 * steps: the share menu item queues a BitlyTask on mTaskExecutor, and the result comes back
 * through onResponseReceived, which hands the short URL to shareDeal. mIsActive follows onResume
 * and onPause and is reported through isActive.
 */
package com.ebay.redlaser.deals;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ebay.redlaser.R;
import com.ebay.redlaser.ViewServer;
import com.ebay.redlaser.common.BaseActionBarActivity;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.common.RedLaserApplication;
import com.ebay.redlaser.data.DealObject;
import com.ebay.redlaser.history.cache.ImageWorker;
import com.ebay.redlaser.tasks.AsyncTaskObject;
import com.ebay.redlaser.tasks.BitlyTask;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;

import java.net.MalformedURLException;
import java.net.URL;

public class DealActivity extends BaseActionBarActivity implements IAPITaskExecutor
{
    /**
     * Extra key for the DealObject to show; onCreate reads the deal's fields straight away, so the
     * launching intent must carry extras with a deal under this key.
     */
    public static final String INTENT_EXTRA_DEAL_INFO = "deal_info";
    /**
     * Extra key for an optional partner reference; when present it is appended to the deal link as
     * a ref query parameter, and when absent mPartnerRef stays null.
     */
    public static final String INTENT_EXTRA_PARTNERREF = "partnerRef";

    private DealObject mDeal;
    private ImageWorker mImageWorker;
    private String mPartnerRef;

    private APITaskExecutor mTaskExecutor;
    /**
     * True between onResume and onPause; isActive returns this value.
     */
    private boolean mIsActive = false;
    /**
     * Replaced by a new item on every onPrepareOptionsMenu call.
     */
    private MenuItem mSaveMenuOption;

	@Override
	public void onCreate(Bundle icicle) 
	{
        super.onCreate(icicle);

        // The activity is passed twice, once as context and once as the IAPITaskExecutor whose
        // onResponseReceived gets the share result.
        mTaskExecutor = new APITaskExecutor(this, this);
        
        setContentView(R.layout.deal_layout);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.get_the_deal);
        actionBar.setDisplayHomeAsUpEnabled(true);

        mDeal = (DealObject) getIntent().getExtras().get(INTENT_EXTRA_DEAL_INFO);
        mPartnerRef = getIntent().getExtras().getString( INTENT_EXTRA_PARTNERREF );
        
        // Every creation of this screen writes the deal to the database tagged as viewed; saveDeal
        // builds the same column set but tags it as saved.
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
    	// Success rate and order are stored as their string forms.
    	cv.put("success_rate", String.valueOf(mDeal.getSuccessRate()));
    	cv.put("deal_order", String.valueOf(mDeal.getOrder()));
    	cv.put("setname", mDeal.getSetName());
    	cv.put("short_title", mDeal.getShortTitle());
    	cv.put("merchant_id", mDeal.getMerchantId());
    	cv.put("source", mDeal.getSource());
    	cv.put("printable", mDeal.getPrintable());
    	cv.put("deal_id", mDeal.getId());
        DatabaseHelper.getInstance(this).insertDeal(this, cv, "viewed");

        if(mDeal.getTitle() != null)
        	((TextView)findViewById(R.id.deal_title)).setText(mDeal.getTitle());
        
        if(mDeal.getDescription() != null)
        	((TextView)findViewById(R.id.deal_desc)).setText(mDeal.getDescription());
        
        ImageView image = (ImageView) findViewById(R.id.deal_image);

        RedLaserApplication app = (RedLaserApplication)getApplication();
        mImageWorker = app.getImageWorker();
       
        // Image loading is skipped when the application has no ImageWorker, the layout has no
        // image view, or the deal has no image URL.
        if( mImageWorker != null && image != null && mDeal != null && mDeal.getImgUrl() != null )
        {
        	mImageWorker.loadImage(mDeal.getImgUrl(), image, 0);
        }
        
        // A non-empty coupon code is shown and the copy button is wired; a null or empty code
        // hides the whole coupon instructions box instead.
        if(mDeal.getCouponCode() != null && mDeal.getCouponCode().length() > 0)
        {
        	((TextView) findViewById(R.id.coupon_code)).setText(mDeal.getCouponCode());
        	Button coupon_code_button = (Button) findViewById(R.id.coupon_code_button);
        	coupon_code_button.setOnClickListener(new View.OnClickListener() 
        	{
    			
    			@SuppressWarnings("deprecation")
                @SuppressLint({ "NewApi", "NewApi", "NewApi", "NewApi" })
				@Override
    			public void onClick(View v) 
    			{
    				// API level 11 introduced the ClipData clipboard, so older devices fall back
    				// to the plain-text android.text.ClipboardManager.
    				if(Build.VERSION.SDK_INT >= 11)
    				{
	    		        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
	    				ClipData clip = ClipData.newPlainText("label", mDeal.getCouponCode()); 
	    				clipboard.setPrimaryClip(clip);
    				}
    				else
    				{
    					android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    					clipboard.setText(mDeal.getCouponCode());
    				}
    				// The toast and the tracking event follow the copy in both branches.
    				Toast.makeText(getApplicationContext(), "Text copied to clipboard", Toast.LENGTH_SHORT).show();
    				// Send out tracking events
    				TrackingUtils.TrackingEvent event = (new TrackingUtils(DealActivity.this)).new TrackingEvent();
    			    event.eventType = "ANDR.DL_OL_CP_T";
    			    event.addEventData("m_name", mDeal.getMerchant());
    			    event.addEventData("DealID", mDeal.getId());
    			    TrackingService.trackEvent(event);
    			}
    		});
        }
        else // Hide coupon code info box
        {
        	LinearLayout couponInfoLayout = (LinearLayout)findViewById(R.id.coupon_instructions_layout);
        	couponInfoLayout.setVisibility(View.GONE);
        }

        Button deal_link_button = (Button) findViewById(R.id.deal_link_button);
        
        // Set the button label according to whether the deal is printable
        if( mDeal.isPrintable() )
        {
        	deal_link_button.setText(R.string.view_coupon);
        }
        else
        {
        	deal_link_button.setText(R.string.visit_retailer_website);
        }
        
        deal_link_button.setOnClickListener(new View.OnClickListener() 
        {
			
			@Override
			public void onClick(View v) 
			{	
				TrackingUtils.TrackingEvent event = (new TrackingUtils(DealActivity.this)).new TrackingEvent();
				event.eventType = "ANDR.DL_VRW_T";
				event.addEventData("m_name", mDeal.getMerchant());
				event.addEventData("DealID", mDeal.getId());
				TrackingService.trackEvent(event);
				
				try {
					// The link is parsed even when there is no partner reference, so a malformed
					// link always ends in the catch block and no browser is opened.
					URL originalURL = new URL(mDeal.getLink());
					Uri myuri = null;
					
					// The separator depends on whether the link already has a query: with ref p1,
					// a link with no query gets ?ref=p1 appended, and one ending in ?a=1 becomes
					// ?a=1&ref=p1.
					if(mPartnerRef == null)
						myuri = Uri.parse(mDeal.getLink());
					else if(originalURL.getQuery() == null)
					{
						myuri = Uri.parse(mDeal.getLink() +"?ref=" + mPartnerRef);
					}
					else
					{
						myuri = Uri.parse(mDeal.getLink() +"&ref=" + mPartnerRef);
					}
					Intent intent = new Intent(Intent.ACTION_VIEW, myuri);
					startActivity(intent);
				} catch (MalformedURLException e) {
					// On a malformed link the exception is logged and the user is told; no
					// browser is started.
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "Unable to open the deal link", Toast.LENGTH_SHORT).show();
				}
			}
		});

        // Registers this window with ViewServer; onResume marks it focused and onDestroy removes
        // it.
        ViewServer.get(this).addWindow(this);

    }
	
	@Override
	public void onPause() 
	{	
		super.onPause();
		// From here until the next onResume, isActive reports false.
		mIsActive = false;
		mTaskExecutor.destroyTaskExecutor();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// One event object is made per selection but only the share branch fills and sends it;
		// saving sends its own event from saveOrDeleteDeal.
		TrackingUtils.TrackingEvent event = (new TrackingUtils(this)).new TrackingEvent();
		switch (item.getItemId()) 
        {
        	case R.id.menu_share:
        		//Send out Tracking events
        		event.eventType = "ANDR.DL_SH_T";
        		event.addEventData("m_name", mDeal.getMerchant());
        		event.addEventData("DealID", mDeal.getId());
        		TrackingService.trackEvent(event);
        		
        		// We create the task parameters before executing
                BitlyTask initialBitlyTask = new BitlyTask(this);
                BitlyTask.BitlyTaskParameters initialBitlyTaskParams = initialBitlyTask.new BitlyTaskParameters();
                initialBitlyTaskParams.longUrl = mDeal.getLink();
                initialBitlyTaskParams.usesLocation = false;
        		
        		// Now we create the task that will actually do the work
                BitlyTask bitlyTask = new BitlyTask(this);
                // url holds the request URL built from the deal link, while longUrl keeps the link
                // itself.
                initialBitlyTaskParams.url = bitlyTask.buildBitlyUrl(initialBitlyTaskParams.longUrl);

                AsyncTaskObject obj = new AsyncTaskObject(initialBitlyTaskParams, bitlyTask);
                // The call is queued and run right away; the short URL arrives later through
                // onResponseReceived.
                mTaskExecutor.addAPICall(obj);
                mTaskExecutor.executeAPICalls();
	    
            break;
            case R.id.menu_save_deal:
            	saveOrDeleteDeal(); 
            	// Makes onPrepareOptionsMenu run again so the star icon matches the new saved
            	// state.
            	invalidateOptionsMenu();
    	    break;
        }
        // Every item, handled here or not, is also passed to the superclass.
        return super.onOptionsItemSelected(item); 
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// The menu is rebuilt from scratch on each preparation, so items are not added twice and
		// the save icon is recomputed from the database.
		menu.clear();
   		
		mSaveMenuOption = menu.add(Menu.NONE, R.id.menu_save_deal, Menu.NONE, getResources().getString(R.string.save_deal));
        mSaveMenuOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        // A saved copy found by title and merchant shows the gold star; no copy shows the starsave
        // icon.
        DealObject savedDeal = DatabaseHelper.getInstance(this).getDeal(mDeal.getTitle(), mDeal.getMerchant());
        if (savedDeal == null) {
        	mSaveMenuOption.setIcon(R.drawable.starsave);
        } else {
        	mSaveMenuOption.setIcon(R.drawable.star_gold);
        }
        
        MenuItem sharemenu = menu.add(Menu.NONE, R.id.menu_share, Menu.NONE, getResources().getString(R.string.menu_share));
        if( sharemenu != null )
        {
        	sharemenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        	sharemenu.setIcon(R.drawable.share);
        }
        
        // Settings stays in the overflow, while save and share are always on the bar.
        MenuItem settingsmenu = menu.add(Menu.NONE, R.id.menu_settings, Menu.NONE, getResources().getString(R.string.menu_settings));     
        if( settingsmenu != null )
        {
        	settingsmenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        
        
        return super.onPrepareOptionsMenu(menu);
    }
	/**
	 * Fills string templates with the deal's merchant, title, shortUrl and, for coupon deals,
	 * coupon code, then opens an ACTION_SEND chooser with the resulting subject and body.
	 */
	private void shareDeal(String shortUrl)
	{  
		String message;
		// Deals with a non-empty coupon code use the coupon template and always insert shortUrl;
		// the others use the URL template.
		if(mDeal.getCouponCode() != null && mDeal.getCouponCode().length() != 0)
		{
			String title = getResources().getString(R.string.share_deal_subject2);
			title = title.replace("$merchant", mDeal.getMerchant());
			message = getResources().getString(R.string.share_coupon_deal_email);
			message = message.replace("$merchant", mDeal.getMerchant());
			message = message.replace("$title",mDeal.getTitle()).replace("$url", shortUrl);
			message = message.replace("$coupon", mDeal.getCouponCode());
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(Intent.createChooser(shareIntent, "Email:"));
            
		}
		else
		{
			String title = getResources().getString(R.string.share_deal_subject2);
			title = title.replace("$merchant", mDeal.getMerchant());
			message = getResources().getString(R.string.share_url_deal_email);
			message = message.replace("$merchant", mDeal.getMerchant());
			message = message.replace("$title",mDeal.getTitle());
			// Without a deal link the $url placeholder is blanked rather than filled with
			// shortUrl.
			if(mDeal.getLink() != null)
				message = message.replace("$url", shortUrl);
			else
				message = message.replace("$url", "");

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(Intent.createChooser(shareIntent, "Email:"));  
		}
	}
	
	/**
	 * Toggles the saved state using a lookup by title and merchant; returns true when it saved the
	 * deal and false when it deleted it.
	 */
	private boolean saveOrDeleteDeal()
	{
		DealObject savedDeal = DatabaseHelper.getInstance(this).getDeal(mDeal.getTitle(), mDeal.getMerchant());
		
		//Send out Tracking events
		TrackingUtils.TrackingEvent event = (new TrackingUtils(this)).new TrackingEvent();
		event.eventType = "ANDR.DL_SV_T";
		event.addEventData("m_name", mDeal.getMerchant());
		event.addEventData("DealID", mDeal.getId());
		event.addEventData("dealType","online");
		// The toggle value records the direction: on when saving a new deal, off when removing a
		// saved one.
		if(savedDeal == null)
		{
			event.addEventData("toggle", "on");
		}
		else
		{
			event.addEventData("toggle", "off");
		}		
		TrackingService.trackEvent(event);
		if (savedDeal == null) {
			saveDeal();
			return true;
        } else {
        	deleteDeal();
        	return false;
        }
	}
	
	/**
	 * Stores the deal tagged as saved, then shows a dialog offering to open the saved-deals list
	 * or simply close.
	 */
	private void saveDeal()
	{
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
        DatabaseHelper.getInstance(this).insertDeal(this, cv, "saved");
        
        AlertDialog dlg = new AlertDialog.Builder(this).setTitle(R.string.save_deal)
        .setPositiveButton(getResources().getString(R.string.view_deal), new DialogInterface.OnClickListener()
        {
        	 @Override
        	 public void onClick(DialogInterface dialog, int whichButton)
             {        		 
        		//Send Tracking Event
    			TrackingUtils.TrackingEvent event = (new TrackingUtils(DealActivity.this)).new TrackingEvent();
        		event.eventType = "ANDR.DL_SVD_VN_T";
        		TrackingService.trackEvent(event);
        		
        		 // Opens DealsActivity with which_deals set to saved.
        		 Intent i = new Intent(DealActivity.this, DealsActivity.class);
        		 i.putExtra("which_deals", "saved");
        		 startActivity(i);
        		 dialog.dismiss(); 
             }
        })
        .setNegativeButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener()
        {   
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            	TrackingUtils.TrackingEvent event = (new TrackingUtils(DealActivity.this)).new TrackingEvent();
        		event.eventType = "ANDR.DL_SVD_CL_T";
        		TrackingService.trackEvent(event);
        		dialog.dismiss();
            }
        })
        .show();
        // AlertDialog only hands out its buttons once the dialog has been created, so the layout
        // change comes after show(); weight 1.0 on each button makes both share the row equally.
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setLayoutParams(new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,1.0f));
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setLayoutParams(new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,1.0f));
	}
	
	private void deleteDeal() 
	{
		// Deletion is keyed on title and merchant, the same pair getDeal uses to detect a saved
		// copy.
		DatabaseHelper.getInstance(this).deleteSavedDeal(this, mDeal.getTitle(), mDeal.getMerchant());
	}   
   
    @Override
    public void onResume() 
    {
        super.onResume();
        mIsActive = true;
        ViewServer.get(this).setFocusedWindow(this);
    }
    
    @Override
    public void onDestroy() 
    {
        super.onDestroy();
        ViewServer.get(this).removeWindow(this);
    }

	@Override
	public void onResponseReceived(Object result) {
		// The result is cast to the short URL string produced by the BitlyTask queued in
		// onOptionsItemSelected.
		String url = (String) result;
		shareDeal(url);
	}

	/**
	 * Nothing happens on a location failure; the share task is built with usesLocation set to
	 * false.
	 */
	@Override
	public void onLocationFailed() {
	}

	@Override
	public boolean isActive() {
		return mIsActive;
	}
}
