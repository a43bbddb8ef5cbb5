/*
 * Shows one in-store deal from the DealObject passed in the launching intent, and lets the user
 * open its link, share it, or save and unsave it. onCreate reads the deal and an optional partner
 * ref into fields, fills the layout through setupScreen, starts the image download and records the
 * deal in the database under "viewed". The shared fields mDeal, mPartnerRef, mTaskExecutor and
 * mIsActive are used by every handler. Sharing can run a BitlyTask through mTaskExecutor, whose
 * result comes back in onResponseReceived and goes on to shareDeal. Saving looks the deal up by
 * title and merchant, so that pair is what identifies a saved deal here.
 */
package com.ebay.redlaser.deals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ebay.redlaser.R;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.data.DealObject;
import com.ebay.redlaser.tasks.AsyncTaskObject;
import com.ebay.redlaser.tasks.BitlyTask;
import com.ebay.redlaser.tasks.DownloadImageTask;
import com.ebay.redlaser.tasks.NetworkTaskParameters;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.Util;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;

import java.net.MalformedURLException;
import java.net.URL;

public class LocalStoreDealActivity extends SherlockFragmentActivity implements IAPITaskExecutor
{
	/**
	 * Extra keys the launching intent must use; the deal is read as a Parcelable and the partner
	 * ref as a String.
	 */
	public final static String INTENT_EXTRA_DEAL_OBJECT = "dealObject";
	public final static String INTENT_EXTRA_PARTNERREF = "partnerRef";
	
	private DealObject mDeal;
    private APITaskExecutor mTaskExecutor;
    private String mPartnerRef;
    /**
     * Set true in onResume and false in onPause, and returned by isActive for the IAPITaskExecutor
     * interface.
     */
    private boolean mIsActive = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The activity is passed twice, once as context and once as the IAPITaskExecutor that
		// receives responses and reports isActive.
		mTaskExecutor = new APITaskExecutor(this, this);
		
		ActionBar actionbar = getSupportActionBar();
         
        actionbar.setHomeButtonEnabled(true);
     
        actionbar.setTitle(getResources().getString(R.string.offer_details));
		
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			mDeal = extras.getParcelable(INTENT_EXTRA_DEAL_OBJECT);
			mPartnerRef = extras.getString(INTENT_EXTRA_PARTNERREF);
		}
		
		// The layout must be set before setupScreen, because setupScreen looks up its views by id.
		setContentView(R.layout.localstore_deal_layout);
		
        setupScreen();
        
        // All instore deals are viewed.
        ContentValues cv = new ContentValues();
        
        // Builds the same columns that saveDeal writes; only the tag passed to insertDeal differs
        // ("viewed" here, "saved" there).
        cv.put("title", mDeal.getTitle());
		cv.put("link", mDeal.getLink());
		cv.put("imageurl", mDeal.getImgUrl());
		cv.put("description", mDeal.getDescription());
		cv.put("merchant", mDeal.getMerchant());
		cv.put("avail", mDeal.getAvail());
		cv.put("type", mDeal.getType());
		cv.put("coupon_code", mDeal.getCouponCode());
		cv.put("expiration_date", mDeal.getExpDate());
               
		// Success rate and order are stored as their String form rather than as numbers.
		cv.put("success_rate", String.valueOf(mDeal.getSuccessRate()));
		cv.put("deal_order", String.valueOf(mDeal.getOrder()));
		cv.put("setname", mDeal.getSetName());
		cv.put("short_title", mDeal.getShortTitle());

		cv.put("merchant_id", mDeal.getMerchantId());
		cv.put("source", mDeal.getSource());
		cv.put("printable", mDeal.getPrintable());
		cv.put("deal_id", mDeal.getId());
		
        DatabaseHelper.getInstance(LocalStoreDealActivity.this).insertDeal(LocalStoreDealActivity.this, cv, "viewed");
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		mIsActive = true;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// The flag is cleared before the executor is torn down.
		mIsActive = false;
		mTaskExecutor.destroyTaskExecutor();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getSupportMenuInflater();
		View saveInflatedView;
		TextView saveTitle;
		ImageView saveIcon;
		
		inflater.inflate(R.menu.localstore_deal_options, menu);
		
		/*Save Deal Menu Item*/
		LinearLayout saveLayout = (LinearLayout) menu.findItem(R.id.menu_save_deal).getActionView();
		
		saveInflatedView = getLayoutInflater().inflate(R.layout.actionbar_singlewithtext_layout, null);
		saveTitle = (TextView) saveInflatedView.findViewById(R.id.text);
		saveIcon = (ImageView) saveInflatedView.findViewById(R.id.icon);

		// Saved state is found by title and merchant, so the menu's icon and label come from
		// whether that pair is already in the saved table.
		DealObject savedDeal = DatabaseHelper.getInstance(this)
				.getDeal(mDeal.getTitle(), mDeal.getMerchant());

		if (savedDeal == null) {
			saveIcon.setImageDrawable(getResources().getDrawable(
					R.drawable.unsaved));
			
			// Labels are upper-cased only when Util.getLocale returns exactly "en_US"; any other
			// value keeps the string resource's own case.
			if (Util.getLocale(this).equals("en_US")) {
				saveTitle.setText(getResources().getString(R.string.save_deal)
						.toUpperCase());
			} else {
				saveTitle.setText(getResources().getString(R.string.save_deal));
			}
		} else {
			saveIcon.setImageDrawable(getResources().getDrawable(
					R.drawable.saved));
			
			if (Util.getLocale(this).equals("en_US")) {
				saveTitle.setText(getResources().getString(R.string.unsave_deal)
						.toUpperCase());
			} else {
				saveTitle.setText(getResources().getString(R.string.unsave_deal));
			}
		}

		// The custom view is placed inside the action view, and the click listener goes on the
		// action view layout.
		saveLayout.addView(saveInflatedView);
		saveLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveOrDeleteDeal();
				// invalidateOptionsMenu makes onCreateOptionsMenu run again, so the icon and label
				// switch between save and unsave after the toggle.
				invalidateOptionsMenu();
			}
		});
		
		/*Share Menu Item*/
		LinearLayout shareLayout = (LinearLayout) menu.findItem(R.id.menu_share).getActionView();
		View shareinflatedView = getLayoutInflater().inflate(R.layout.actionbar_singlewithtext_layout, null);
		TextView shareTitle = (TextView) shareinflatedView.findViewById(R.id.text);
        
        if(Util.getLocale(this).equals("en_US"))
        	shareTitle.setText(getResources().getString(R.string.share_deal).toUpperCase());
        else
        	shareTitle.setText(getResources().getString(R.string.share_deal));
        
        ImageView shareIcon = (ImageView) shareinflatedView.findViewById(R.id.icon);
        shareIcon.setImageDrawable(getResources().getDrawable(R.drawable.bar_share));
        
        shareLayout.addView(shareinflatedView);
        shareLayout.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				// A non-empty link is shortened first and shareDeal runs later from
				// onResponseReceived; a null or empty link shares at once with no URL.
				if(mDeal.getLink() != null && mDeal.getLink().length() > 0)
	       		{
					// BitlyTaskParameters is an inner class, so a BitlyTask instance is needed
					// just to create it; a second instance is the one that is executed.
					BitlyTask.BitlyTaskParameters params = new BitlyTask(LocalStoreDealActivity.this).new BitlyTaskParameters();
	       			params.longUrl = mDeal.getLink();
	       			
	       			BitlyTask task = new BitlyTask(LocalStoreDealActivity.this);
	       			params.url = task.buildBitlyUrl(params.longUrl);
	       			
	       			AsyncTaskObject obj = new AsyncTaskObject(params, task);
	       			mTaskExecutor.addAPICall(obj);
	       			mTaskExecutor.executeAPICalls();
	       		}
	       		else
	       			shareDeal(null);
			}
        });
		
        return true;
	}
	
	/**
	 * Builds the share subject and body by replacing placeholders in string resources, then opens
	 * a chooser for ACTION_SEND. A null shortUrl replaces $url with an empty string, so the body
	 * has no link.
	 */
	private void shareDeal(String shortUrl)
	{
		TrackingUtils.TrackingEvent event = new TrackingUtils(this).new TrackingEvent();
		event.eventType = "ANDR.WA_DT_SH_T";
		event.addEventData("m_name", mDeal.getMerchant());
		event.addEventData("DealID", mDeal.getId());
		
		TrackingService.trackEvent(event);
		
		// A non-empty coupon code picks the coupon template and also fills $coupon; otherwise the
		// URL template is used and $coupon is not replaced.
		if(mDeal.getCouponCode() != null && mDeal.getCouponCode().length() != 0) //style coupon
		{
			String subject = getResources().getString(R.string.share_deal_subject2);
			subject = subject.replace("$merchant", mDeal.getMerchant());
		
			String body = getResources().getString(R.string.share_coupon_deal_email);
			body = body.replace("$merchant", mDeal.getMerchant());
			body = body.replace("$title", mDeal.getTitle());
		
			if(shortUrl != null)
				body = body.replace("$url", shortUrl);
			else
				body = body.replace("$url", "");
		
			body = body.replace("$coupon", mDeal.getCouponCode());
		
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		    shareIntent.setType("text/plain");
		    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		    
		    startActivity(Intent.createChooser(shareIntent, "Email:"));
		}
		else //style url
		{
			String subject = getResources().getString(R.string.share_deal_subject2);
			subject = subject.replace("$merchant", mDeal.getMerchant());
		
			String body = getResources().getString(R.string.share_url_deal_email);
			body = body.replace("$merchant", mDeal.getMerchant());
			body = body.replace("$title", mDeal.getTitle());
		
			if(shortUrl != null)
				body = body.replace("$url", shortUrl);
			else
				body = body.replace("$url", "");
		
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		    shareIntent.setType("text/plain");
		    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		    
		    startActivity(Intent.createChooser(shareIntent, "Email:"));
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
	        	
	        // Only the save item is handled here, and it always calls saveDeal; every item is
	        // still passed on to the superclass.
	        case R.id.menu_save_deal:
	        	saveDeal();
	        	break;
	        	
	        default:
	        	break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	private void setupScreen()
	{
		TextView type = (TextView)findViewById(R.id.type);
		// The deal type is upper-cased for display, so a null type would throw here before the
		// rest of the screen is filled.
		type.setText(mDeal.getType().toUpperCase());
		
		TextView title = (TextView)findViewById(R.id.title);
        title.setText(mDeal.getTitle());
        
        TextView price = (TextView)findViewById(R.id.price);
        
        if(mDeal.getPrice() != null)
        	price.setText("$" + String.format("%.2f", mDeal.getPrice().getValue()));
        else
        	price.setVisibility(View.GONE);
        
        // With no description the whole description block is hidden, not just its text.
        if(mDeal.getDescription() != null)
        {
	        TextView descriptionTitle = (TextView)findViewById(R.id.description_title);
	        descriptionTitle.setText(getResources().getString(R.string.description).toUpperCase());            
	    
	        TextView description = (TextView)findViewById(R.id.description);
	        description.setText(mDeal.getDescription());
        }
        else
        {
        	LinearLayout descriptionLayout = (LinearLayout) findViewById(R.id.description_layout);
        	descriptionLayout.setVisibility(View.GONE);
        }
        
        Button linkButton = (Button)findViewById(R.id.web_button);

        if(mDeal.getLink() != null && mDeal.getLink().length() > 0)
        {
        	linkButton.setOnClickListener(new View.OnClickListener() 
	        {
				@Override
				public void onClick(View v) 
				{
					// With a partner ref, the ref is appended as a query parameter: a link with no
					// query part gets "?ref=" plus the ref, and a link whose query is, for
					// example, "id=5" gets "&ref=" plus the ref after it.
					if(mPartnerRef != null)
        			{
        				try
        				{
        					URL url = new URL(mDeal.getLink());
        					Uri linkUri;
        					
        					// java.net.URL is used only to check whether a query part exists; the
        					// Uri is still built from the original link string.
        					if(url.getQuery() == null)
        					{
        						linkUri = Uri.parse(mDeal.getLink() + "?ref=" + mPartnerRef);
        					}
        					else
        					{
        						linkUri = Uri.parse(mDeal.getLink() + "&ref=" + mPartnerRef);
        					}
        					
        					Intent intent = new Intent(Intent.ACTION_VIEW, linkUri);
        					startActivity(intent);
        				}
        				catch(MalformedURLException e)
        				{
        					// A link that does not parse as a URL opens nothing when a partner ref
        					// is set; the user is told.
        					e.printStackTrace();
        					Toast.makeText(getApplicationContext(), "Unable to open the deal link", Toast.LENGTH_SHORT).show();
        				}
        			}
        			else
        			{
        				// Without a partner ref the link is opened exactly as it was received.
        				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mDeal.getLink()));
        				startActivity(intent);
        			}
				}
        	});
        }
        else
        	linkButton.setVisibility(View.GONE);
        
        // The image loads in the background through GetImageTask; a malformed image URL is logged
        // and leaves the image view as it is.
        try 
    	{
			NetworkTaskParameters params = new NetworkTaskParameters();
			params.url = new URL(mDeal.getImgUrl());			
			GetImageTask task = new GetImageTask(this);
			task.execute(params);
		} 
		catch (MalformedURLException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the URL in a browsable-category view intent; a null URL does nothing.
	 */
	private void openLink(String url)
	{
		if(url != null)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        intent.addCategory(Intent.CATEGORY_BROWSABLE);
	        startActivity(intent);
		}
	}
	
	/**
	 * Toggles saved state based on a lookup by title and merchant, and sends a tracking event
	 * whose "toggle" value is "on" when saving and "off" when removing. Returns true only when the
	 * deal was saved.
	 */
	private boolean saveOrDeleteDeal()
	{
		boolean saved = false;
		DealObject deal = DatabaseHelper.getInstance(this).getDeal(mDeal.getTitle(), mDeal.getMerchant());
		
		TrackingUtils.TrackingEvent event = new TrackingUtils(this).new TrackingEvent();
		event.eventType = "ANDR.DL_SV_T";
		event.addEventData("m_name", mDeal.getMerchant());
		event.addEventData("DealID", mDeal.getId());
		event.addEventData("dealType", "instore");
		
		if(deal == null)
		{
			event.addEventData("toggle", "on");
		}
		else
		{
			event.addEventData("toggle", "off");
		}
        
        // The event is sent before the database change, so it records the intended toggle even if
        // the save or delete later fails.
        TrackingService.trackEvent(event);
        
		if(deal == null)
		{
			saveDeal();
			saved = true;
		}
		else
		{
			deleteDeal();
			saved = false;
		}
		
		return saved;
	}
	
	private void saveDeal()
	{
		// Save the deal to the database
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
		
        // The "saved" tag marks this row apart from the "viewed" row that onCreate writes for the
        // same deal.
        DatabaseHelper.getInstance(LocalStoreDealActivity.this).insertDeal(LocalStoreDealActivity.this, cv, "saved");

		// The confirmation dialog lets the user open the saved-deals list in DealsActivity, or
		// close it; each choice sends its own tracking event.
		AlertDialog dialog = 
			new AlertDialog.Builder(this)
				.setTitle(R.string.save_deal)
				.setPositiveButton(getResources().getString(R.string.view_deal), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						TrackingUtils.TrackingEvent event = new TrackingUtils(LocalStoreDealActivity.this).new TrackingEvent();
						event.eventType = "ANDR.DL_SVD_VN_T";
						TrackingService.trackEvent(event);
						
						Intent i = new Intent(LocalStoreDealActivity.this, DealsActivity.class);
						i.putExtra("which_deals", "saved");
						startActivity(i);
						dialog.dismiss();
					}
				})
				.setNegativeButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						TrackingUtils.TrackingEvent event = new TrackingUtils(LocalStoreDealActivity.this).new TrackingEvent();
						event.eventType = "ANDR.DL_SVD_CL_T";
						TrackingService.trackEvent(event);
						
						dialog.dismiss();
					}
				})
			.show();

		// AlertDialog buttons exist only after show(), so these layout changes must come after it;
		// weight 1.0 on both makes the two buttons share the row equally.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).
		   setLayoutParams(new LinearLayout.LayoutParams(
			 ViewGroup.LayoutParams.FILL_PARENT,
			 ViewGroup.LayoutParams.FILL_PARENT, 1.0f));
		
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).
		   setLayoutParams(new LinearLayout.LayoutParams(
			 ViewGroup.LayoutParams.FILL_PARENT,
			 ViewGroup.LayoutParams.FILL_PARENT, 1.0f));

        // This event is sent as soon as the dialog is shown, whichever button the user later
        // picks.
        TrackingUtils.TrackingEvent event = new TrackingUtils(LocalStoreDealActivity.this).new TrackingEvent();
        event.eventType = "ANDR.WA_DT_SFL_T";
        event.addEventData("m_name", mDeal.getMerchant());
        TrackingService.trackEvent(event);
	}
	
	private void deleteDeal()
	{
		// Removes the saved row by the same title and merchant pair used for the lookup.
		DatabaseHelper.getInstance(LocalStoreDealActivity.this).deleteSavedDeal(this, mDeal.getTitle(), mDeal.getMerchant());
	}
	
	/**
	 * Downloads the deal image and sets it into the image view on the UI thread; a null result
	 * leaves the view unchanged.
	 */
	private class GetImageTask extends DownloadImageTask
	{
		public GetImageTask(Activity activity)
		{
			super(activity);
		}
		
		@Override
		protected void onPostExecute( Object result)
		{
			if(result != null)
			{
				// The result is cast to Bitmap, which relies on DownloadImageTask producing a
				// Bitmap on success.
				Bitmap bm = (Bitmap)result;
				ImageView image = (ImageView)findViewById(R.id.image);
				image.setImageBitmap(bm);
			}
		}
	}

	/**
	 * Receives the executor's result for the share request; it is cast to String and used as the
	 * short URL, and null shares without a link.
	 */
	@Override
	public void onResponseReceived(Object result) 
	{
		shareDeal((String)result);
	}

	@Override
	public void onLocationFailed() {}

	@Override
	public boolean isActive() 
	{
		return mIsActive;
	}
}
