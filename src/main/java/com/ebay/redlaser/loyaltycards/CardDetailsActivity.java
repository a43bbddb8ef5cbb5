/*
 * Shows one saved loyalty card and pages in its merchant's deals. The card is a row of the local
 * SQLite "loyalty_cards" table, picked by the row id passed in the intent. onCreate opens a cursor
 * on that row. onResume then requeries it, loads the Merchant record and fills two copies of the
 * header views: the fixed header in the layout, and a detached header that becomes the ListView
 * header once deals arrive. The barcode is encoded only after the first layout pass gives its view
 * a size, and the encoder's handler puts the bitmap into both barcode views. Scrolling to the end
 * of the list queues DownloadDealsTask through the task executor, and each result is appended to
 * mDeals. The action bar offers edit, share and delete, all of which read the current cursor row.
 */
package com.ebay.redlaser.loyaltycards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ebay.redlaser.R;
import com.ebay.redlaser.ViewServer;
import com.ebay.redlaser.barcodegenerator.Code128Encoder;
import com.ebay.redlaser.barcodegenerator.Code39Encoder;
import com.ebay.redlaser.barcodegenerator.Ean13Encoder;
import com.ebay.redlaser.barcodegenerator.Ean8Encoder;
import com.ebay.redlaser.barcodegenerator.ItfEncoder;
import com.ebay.redlaser.common.BaseActionBarActivity;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.common.RedLaserApplication;
import com.ebay.redlaser.data.DealObject;
import com.ebay.redlaser.deals.DealActivity;
import com.ebay.redlaser.deals.DealInfoObject;
import com.ebay.redlaser.deals.DealsArrayAdapter;
import com.ebay.redlaser.deals.JsonParser;
import com.ebay.redlaser.history.cache.ImageWorker;
import com.ebay.redlaser.tasks.AbstractNetworkAsyncTask;
import com.ebay.redlaser.tasks.AsyncTaskObject;
import com.ebay.redlaser.tasks.NetworkTaskParameters;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.EllipsizingTextView;
import com.ebay.redlaser.utils.ImageUtils;
import com.ebay.redlaser.utils.Util;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;
import com.google.zxing.BarcodeFormat;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;

/*
 * Activity that displays the details of a loyalty card: barcode, merchant data and the merchant's deals.
 */
public class CardDetailsActivity extends BaseActionBarActivity implements AbsListView.OnScrollListener, IAPITaskExecutor {
    
    /** Logging tag */
    private static final String TAG = "LoyaltyCardsDetailsActivity";
    
    /** Barcode data passed to activity */
    public static final String INTENT_EXTRA_BARCODE = "barcode";
    
    public static final String INTENT_EXTRA_CARD_ID = "cardId";
    /**
     * Key under which onCreate reads the card's database row id as a long.
     */
    public static final String INTENT_EXTRA_ROW_ID = "rowId";
    
    /** Database row id of the displayed card */
	private long mDbRowId;
	
	/** Database object that holds all the application data */
	SQLiteDatabase mDb;
	/**
	 * Cursor over the single loyalty_cards row matching mDbRowId. It is opened in setupDb,
	 * requeried and moved to its first row in onResume, and closed in onDestroy; every later read
	 * assumes it sits on that row.
	 */
	Cursor mCardCursor;
	
	/** The barcode number */
    String mCardNumber;
    
    /** Holds loyalty card/store information */
    Merchant mMerchant;
    
    /** Holds images for caching */
	private ImageWorker mImageWorker;
	
	/** TextView that contains merchant name */
	TextView mMerchantNameText;
	
	/** TextView that contains card number */
	TextView mCardNumberText;
	
	/** Textview that contains description of card */
	EllipsizingTextView mDescriptionText;
	
	/** LinearView that holds logo and barcode */
	LinearLayout mHeaderView;
	
	/** Layout of header view */
	LinearLayout mListHeaderViewLayout;
	
	/** ImageView holding logo */
	ImageView mLogoView;
	/** ImageView for holding barcode */
	ImageView mBarcodeView;
	
	/**
	 * Counterparts of the views above, found inside mListHeaderViewLayout rather than the activity
	 * layout; setupScreen and the barcode handler write each value to both copies so the header
	 * looks the same whichever one is showing.
	 */
	TextView mListMerchantNameText;
	
	TextView mListCardNumberText;
	
	EllipsizingTextView mListDescriptionText;
	
	ImageView mListLogoView;
	
	ImageView mListBarcodeView;
	
	/**
	 * Spacer added as a list footer by setupList only when the list has no footer yet; onScroll
	 * hides it once every available deal has been loaded.
	 */
	private View mListFooter;
	
	/**
	 * Deals title inside the fixed header, hidden by setupScreen on every resume.
	 */
	LinearLayout mLoyaltyDealsTitle;
	
	/**
	 * Deals title inside the list header, hidden by setupScreen and shown by DownloadDealsTask
	 * when deals arrive.
	 */
	LinearLayout mListLoyaltyDealsTitle;
	
	/** ListView that holds daily deals */
	ListView mListView;
	
	/** Holds deals */
    ArrayList<DealObject> mDeals = new ArrayList<DealObject>();
    
    /** URLs for images */
    private String[] mImageUrls;
    
	/** Number of deals to be shown */
    private int mMaxResults;
    
    int dpi;
    
    /** Adapter for holding deals */
  	private DealsArrayAdapter mAdapter;
  	
  	/** Current page number to be shown */
  	private int mPageNum;
  	
  	/** Async task for deals */
    private DownloadDealsTask mDownloadDealsTask;
    
    /** Loyalty cards deals layout */
  	LinearLayout mDealsView;
  	
  	/**
  	 * Once inflated, a ViewStub leaves the view hierarchy, so the stub is looked up and shown only
  	 * while this field is still null; DownloadDealsTask hides it after each response.
  	 */
  	ViewStub mLoadingStub = null;
  	
  	 /** Used to handle background downloading tasks */
    private APITaskExecutor mTaskExecutor;
  	
    /**
     * Set in onResume and cleared by the layout listener, so the barcode is encoded once per
     * resume even though layout passes repeat.
     */
    private boolean isFirstLayout;
  	
  	/**
  	 * Before layout the barcode view reports a width and height of zero, so encoding waits for a
  	 * global layout callback. It reads the cursor row that onResume has already moved to.
  	 */
  	private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			if(isFirstLayout) {
				int barcodeTypeCol = mCardCursor.getColumnIndex("barcode_type");     		
				int cardNumberCol = mCardCursor.getColumnIndex("card_number");
				 
				// The barcode type is an int code chosen in setBarcodeImage; the number is passed
				// as stored, without the spacing used for display.
				setBarcodeImage(mCardCursor.getString(cardNumberCol), mCardCursor.getInt(barcodeTypeCol));
				isFirstLayout = false;
			}
		}
	};
  	
    /**
     * Order matters here: the row id must be read before setupDb builds its query from it. The
     * list header is inflated with no parent and kept until deals arrive, when it is added to the
     * ListView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mTaskExecutor = new APITaskExecutor(this, this);
    	
    	RedLaserApplication redLaserApp = (RedLaserApplication)this.getApplication();
		// Image cache shared through the application object, used for the merchant logos.
		mImageWorker = redLaserApp.getImageWorker();
		
        setContentView(R.layout.loyalty_cards_details);
        
        mHeaderView = (LinearLayout)findViewById(R.id.loyalty_cards_details_header);
        mListHeaderViewLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.loyalty_cards_details_header, null);
        
        final ActionBar actionBar = getSupportActionBar();
    	actionBar.setDisplayHomeAsUpEnabled(true);
    	actionBar.setTitle(R.string.card_details);
        
        // Missing extras throw here; a present bundle without the key gives row id 0, which
        // matches no row for a normal rowid column.
        mDbRowId = getIntent().getExtras().getLong(INTENT_EXTRA_ROW_ID);
        
        setupDb();
        
        ViewServer.get(this).addWindow(this);
    }

    /**
     * refreshData must run before setupScreen, because setupScreen reads mMerchant. The second
     * requery and moveToFirst leave the cursor on the card row for the layout listener and the
     * menu handlers.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        refreshData();
        
        isFirstLayout = true;
        mCardCursor.requery();
        mCardCursor.moveToFirst();
        setupScreen();
        
        // Kept in a field so onPause removes the listener from the same view it was added to.
        barcodeLayout = findViewById(R.id.barcode_image);
        barcodeLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        
        ViewServer.get(this).setFocusedWindow(this);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Removing the listener stops a pending layout pass from encoding the barcode while the
    	// activity is paused.
    	barcodeLayout.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
    	// Tears down the executor built in onCreate, which onScroll uses to queue deal downloads.
    	mTaskExecutor.destroyTaskExecutor();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // The cursor stays open across pause and resume and is closed only here.
        mCardCursor.close();

        ViewServer.get(this).removeWindow(this);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The menu is cleared before the three items are added, so repeated prepare calls do not
    	// stack duplicate items.
    	menu.clear();
    	
    	MenuItem editLoyaltyCard = menu.add(0, R.id.menu_edit_loyalty_card, 0, getResources().getString(R.string.edit));
    	MenuItem shareMenuItem = menu.add(0 ,R.id.menu_share, 0, getResources().getString(R.string.menu_share));
    	MenuItem deleteLoyaltyCard = menu.add(0, R.id.menu_delete, 0, getResources().getString(R.string.delete));
    	
    	// Icons and always-visible placement are applied only when all three items were created.
    	if (editLoyaltyCard != null && shareMenuItem != null && deleteLoyaltyCard != null) {
    		editLoyaltyCard.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    		shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    		deleteLoyaltyCard.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    		
    		editLoyaltyCard.setIcon(R.drawable.edit);
    		shareMenuItem.setIcon(R.drawable.share);
    		deleteLoyaltyCard.setIcon(R.drawable.discard);
    	}
    	
    	return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Column indexes are looked up once and used by whichever branch runs; every branch reads
    	// the card's current row.
    	int cardNumberCol = mCardCursor.getColumnIndex("card_number");
    	int titleCol = mCardCursor.getColumnIndex("title");
    	int merchantIdCol = mCardCursor.getColumnIndex("merchant_id");
    	mCardCursor.getColumnIndex("_id");
 		final int merchantNameCol = mCardCursor.getColumnIndex("merchant");
 		int descCol = mCardCursor.getColumnIndex("description");
    	
	   switch(item.getItemId()) {
	   		case R.id.menu_edit_loyalty_card:
	   			final TrackingUtils.TrackingEvent editCardEvent = (new TrackingUtils(this)).new TrackingEvent();
        		editCardEvent.eventType = "ANDR.TAP_LYLTY_EDIT";
        		editCardEvent.addEventData("merch_name", mCardCursor.getString(merchantNameCol));
        		TrackingService.trackEvent(editCardEvent);
        		
        		Intent intent = new Intent(this, EditCardActivity.class);
        	    intent.putExtra("card_number", mCardCursor.getString(cardNumberCol));
        	    intent.putExtra("merchant", mCardCursor.getString(merchantNameCol));
        	    intent.putExtra("merchant_id", mCardCursor.getString(merchantIdCol));
        	    intent.putExtra("description", mCardCursor.getString(descCol));
        	    // The title column holds the user's own name for the card; when it is null the
        	    // merchant name is sent instead. An empty string is passed on unchanged, whereas
        	    // setupScreen treats it like null.
        	    String alias = mCardCursor.getString(titleCol);
        	    if (alias == null) {
        	    	intent.putExtra("title", mCardCursor.getString(merchantNameCol));
        	    } else {
        	    	intent.putExtra("title", mCardCursor.getString(titleCol));
        	    }
        	    startActivity(intent);
	   			break;
	   		case R.id.menu_share:
	   			shareCard();
	   			break;
	   		case R.id.menu_delete:
	   			final TrackingUtils.TrackingEvent deleteCardEvent = (new TrackingUtils(this)).new TrackingEvent();
        		deleteCardEvent.eventType = "ANDR.TAP_LYLTY_DEL";
        		deleteCardEvent.addEventData("merch_name", mCardCursor.getString(merchantNameCol));
        		TrackingService.trackEvent(deleteCardEvent);
        		
	   			showDeleteDialog();
	   			break;
	   }
    	
    	// The base class also sees every item, including the ones handled above.
    	return super.onOptionsItemSelected(item);
    }
	    
	/**
	 * Asks for confirmation before deleting. The card is removed by number and merchant name
	 * rather than by row id, and the activity then finishes so it never shows a deleted row;
	 * cancel only closes the dialog.
	 */
	private void showDeleteDialog() {
    	final int cardNumberCol = mCardCursor.getColumnIndex("card_number");
 		final int merchantNameCol = mCardCursor.getColumnIndex("merchant");
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.delete);
        builder.setMessage(R.string.delete_loyaltycard);
        builder.setPositiveButton(R.string.button_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DatabaseHelper.getInstance(CardDetailsActivity.this)
                        	.deleteLoyaltyCard(mCardCursor.getString(cardNumberCol), mCardCursor.getString(merchantNameCol));
                        finish();
                    }
                }
            );
			
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
            );
        
        AlertDialog dialog = builder.create();
        dialog.show();
    }
	
	/**
	 * Opens the database, retrieving the selected loyalty card data
	 */
	private void setupDb() {
		// Readable database from the shared helper; the query selects every column of the row
		// whose _id matches, with the id bound as a parameter.
		mDb = DatabaseHelper.getInstance(this).getReadableDatabase();
	    mCardCursor = mDb.query("loyalty_cards", null,
	    		"_id = ?", new String[] { String.valueOf(mDbRowId) }, null,
	    		null, null);
	    
	}
	
	/**
	 * Refreshes the merchant data
	 */
	private void refreshData() {
		// When no row matches, mMerchant keeps whatever it held before, which is null on the first
		// resume.
		mCardCursor.requery();
		
		if (mCardCursor.moveToFirst()) {
			int merchantIdCol = mCardCursor
					.getColumnIndex("merchant_id");
			int merchantNameCol = mCardCursor
					.getColumnIndex("merchant");

			String merchantId = mCardCursor.getString(merchantIdCol);
			String merchantName = mCardCursor.getString(merchantNameCol);

			// Merchant details, including logo URL and deal count, come from the "merchants"
			// table, keyed by both the card's merchant id and its merchant name.
			mMerchant = DatabaseHelper.getInstance(this).getMerchantInfo(
					"merchants", merchantId, merchantName);
		}
	}
	
	/**
	 * Setup the screen
	 */
	private void setupScreen() {
		
		// Views are found again on each resume; the list-header views are searched in the detached
		// header layout, not the activity layout.
		mLogoView = (ImageView)findViewById(R.id.logo_image);
		mBarcodeView = (ImageView)findViewById(R.id.barcode_image);
		mMerchantNameText = (TextView)findViewById(R.id.merchant_name);
		mCardNumberText = (TextView)findViewById(R.id.card_number);
		mDealsView = (LinearLayout)findViewById(R.id.deals_view);
		mDescriptionText = (EllipsizingTextView)findViewById(R.id.description);
		mLoyaltyDealsTitle = (LinearLayout)findViewById(R.id.loyalty_deals_title);
		
		mListDescriptionText = (EllipsizingTextView)mListHeaderViewLayout.findViewById(R.id.description);
		mListMerchantNameText = (TextView)mListHeaderViewLayout.findViewById(R.id.merchant_name);
		mListCardNumberText = (TextView)mListHeaderViewLayout.findViewById(R.id.card_number);
		mListLogoView = (ImageView)mListHeaderViewLayout.findViewById(R.id.logo_image);
		mListBarcodeView = (ImageView)mListHeaderViewLayout.findViewById(R.id.barcode_image);
		mListLoyaltyDealsTitle = (LinearLayout)mListHeaderViewLayout.findViewById(R.id.loyalty_deals_title);
		
		if (mCardCursor.moveToFirst()) {
			int descCol = mCardCursor.getColumnIndex("description");
			int titleCol = mCardCursor.getColumnIndex("title");
			int merchantCol = mCardCursor.getColumnIndex("merchant");
		
			final String description = mCardCursor.getString(descCol);
			final String title = mCardCursor.getString(titleCol);
			final String merchant = mCardCursor.getString(merchantCol);
			
			// A null description leaves both description views in whatever visibility the layout
			// gives them.
			if (description != null) {
				mDescriptionText.setVisibility(View.VISIBLE);
				mDescriptionText.setText(description);
				
				mListDescriptionText.setVisibility(View.VISIBLE);
				mListDescriptionText.setText(description);
			}	
	    
	    // A null or empty title falls back to the merchant name, so the header always shows some
	    // name.
	    if (title == null || title.length() == 0) {
			mMerchantNameText.setText(merchant);
			mListMerchantNameText.setText(merchant);
		} else {
			mMerchantNameText.setText(title);
			mListMerchantNameText.setText(title);
		}
		}
		
		
		final int cardNumberCol = mCardCursor.getColumnIndex("card_number");
		mCardCursor.getColumnIndex("barcode_type");     
		
		String cardNumber = mCardCursor.getString(cardNumberCol);
		
		// Group the card number in blocks of four characters
		if (cardNumber.length() > 4) {
			// Example: "1234567890" gives "1234" at i=0, "5678" at i=4, and the tail "90" at i=8
			// (since 12 is not below 10), joined as "1234  5678  90". Numbers of four characters
			// or fewer are shown unchanged.
			String formattedCardNumber = null;
			
			for (int i = 0; i < cardNumber.length(); i += 4) {
				String temp;
				// The strict less-than sends a final full block to the else branch, which produces
				// the same four characters.
				if ((i + 4) < cardNumber.length()) {
					temp = cardNumber.substring(i, (i + 4));
				} else {
					temp = cardNumber.substring(i, cardNumber.length());
				}
				
				if (formattedCardNumber == null) {
					formattedCardNumber = temp;
				} else {
					formattedCardNumber = formattedCardNumber + "  " + temp;
				}
			}
			
			mCardNumberText.setText(formattedCardNumber);
			mListCardNumberText.setText(formattedCardNumber);
		} else {
			mCardNumberText.setText(cardNumber);
			mListCardNumberText.setText(cardNumber);
		}		
		
		if (mMerchant != null) {
			final String logoUrl = mMerchant.getLogoUrl();
			
			if(logoUrl != null) {
				// The same URL goes through the image worker into both logo views.
				ImageUtils.setImage(mImageWorker, this, logoUrl, mLogoView);
				ImageUtils.setImage(mImageWorker, this, logoUrl, mListLogoView);
			}
			
			// The deals panel is shown only when the merchant has at least one deal and the locale
			// string is exactly "en_US".
			if (mMerchant.getDealCount() > 0 && Util.getLocale(this).equals("en_US")) {
				mDealsView.setVisibility(View.VISIBLE);
			} else {
				mDealsView.setVisibility(View.GONE);
			}
			
			// Listeners are replaced on each resume, but the footer check inside setupList keeps
			// the spacer from being added twice.
			setupList();
			
	        if (mLoadingStub == null) {
	            mLoadingStub = (ViewStub) findViewById(R.id.loading_view);
	            mLoadingStub.setVisibility(View.VISIBLE);
	        }
		}
		
		// A merchant id of "-1" hides the deals panel even when the deal count above was positive,
		// as does having no merchant at all.
		if (mMerchant == null || mMerchant.getMerchantId().equals("-1")) {
			mDealsView.setVisibility(View.GONE);
		}
		
		// Both deals titles start hidden; only the list copy is shown again, once a page of deals
		// arrives.
		mLoyaltyDealsTitle.setVisibility(View.GONE);
		mListLoyaltyDealsTitle.setVisibility(View.GONE);
	}
	
	/**
	 * Wires deal taps and paging onto the list; it runs only when a merchant is known.
	 */
	private void setupList() {
		mListView = (ListView)findViewById(R.id.list);
	    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			// Position 0 is the card header added in DownloadDealsTask, so a deal's index is
    			// position minus one; the upper bound rejects the footer spacer.
    			if (position > 0 && position <= mDeals.size()) {
    				final DealObject deal = mDeals.get(position - 1);
    				final String url = deal.getLink(); 

    				// send tracking data
    				final TrackingUtils.TrackingEvent event = (new TrackingUtils(CardDetailsActivity.this)).new TrackingEvent();
    				event.eventType = "ANDR.TAP_LYLTY_MRCH_DEAL";
    				event.addEventData("merch_name", mMerchant.getMerchant());
    				event.addEventData("position", String.valueOf(position));
    				event.addEventData("url", url);
    				event.addEventData("DealID", deal.getId());
    				TrackingService.trackEvent(event);

    				showDealDetails(deal);
    			}
    		}
    	});
	    
	    // This activity's onScroll drives paging, including the first page request made while the
	    // list is still empty.
	    mListView.setOnScrollListener(this);
	    
	    // Spacer at the bottom of the list
	    if (mListView.getFooterViewsCount() == 0) {
	    	mListFooter = getLayoutInflater().inflate(R.layout.daily_deal_spacer, null);
	        mListView.addFooterView(mListFooter);
	    }
	}
	
	private void showDealDetails(DealObject dealInfo) {
        // show deal full screen
        Intent intent = new Intent(this, DealActivity.class);
        intent.putExtra("deal_info", dealInfo);
        // Tags the deal screen as opened from a loyalty card.
        intent.putExtra("partnerRef", "ANDR_LC");
        startActivity(intent);
    }
	
	/**
	 * Builds a share link from the card's merchant, number and barcode type and offers it through
	 * any app that handles plain-text send intents.
	 */
	private void shareCard() {
		String loyaltyURL = "http://cardshare.example/loyalty/";
		// get card info
		int barcodeTypeCol = mCardCursor.getColumnIndex("barcode_type");
		int barcodeType = mCardCursor.getInt(barcodeTypeCol);
		int cardNumberCol = mCardCursor.getColumnIndex("card_number");
		int merchantNameCol = mCardCursor.getColumnIndex("merchant");
		String cardNumber = mCardCursor.getString(cardNumberCol);
		String merchantName = mCardCursor.getString(merchantNameCol);
		
		try {
			// The share link carries merchant and card number (both URL-encoded) and barcode type as
			// m, b and t. If encoding throws, the URL stays without a query string.
			loyaltyURL += "?m=" + URLEncoder.encode(merchantName, "utf-8") + "&b=" + URLEncoder.encode(cardNumber, "utf-8") + "&t=" + barcodeType;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		// "$merchant_name" is replaced in both the subject and the body text, and "$loyalty_url"
		// in the body only.
		String emailSubject = getResources().getString(R.string.share_loyalty_card_subject).replace("$merchant_name", merchantName);
		String emailBody = getResources().getString(R.string.share_loyalty_card_email).replace("$merchant_name", merchantName);
		int startIndex = emailBody.indexOf("$loyalty_url");
		int endIndex = startIndex + loyaltyURL.length();
		emailBody = emailBody.replace("$loyalty_url", loyaltyURL);
		
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
		startActivity(Intent.createChooser(emailIntent, "Email:"));
	}
	
	private View barcodeLayout;
	
	/**
	 * Encodes the card number as a barcode image sized to the barcode view.
	 * The barcode type values: 1 = EAN-13, 4 = EAN-8, 32 = Code 128, 64 = Code 39, 256 = ITF.
	 */
	private void setBarcodeImage(String data, int barcodeType) {
		// The activity's own intent is reused as the encoder input: its action is changed and the
		// ENCODE_FORMAT and ENCODE_DATA extras are overwritten on each call.
		Intent intent = getIntent();                                     
		intent.setAction("com.ebay.redlaser.ENCODE");
		                                          
		// These are the measured size of the barcode_image view, so they are non-zero only after
		// layout, which is why the layout listener makes this call.
		int imageWidth = barcodeLayout.getWidth();
		int imageHeight = barcodeLayout.getHeight();
		
		// Each known type code picks the matching format and encoder, and any unknown code falls
		// back to Code 128. An IllegalArgumentException from an encoder is caught, which leaves
		// the barcode views without a new image.
		switch (barcodeType) {
			case 64:
				intent.putExtra("ENCODE_FORMAT", BarcodeFormat.CODE_39.name());
			    intent.putExtra("ENCODE_DATA", data);
			    try {
			        Code39Encoder c39encoder = new Code39Encoder(this, intent);
			    	c39encoder.requestBarcode(handler, imageWidth, imageHeight);
			    } catch (IllegalArgumentException iae) {
			    	iae.getStackTrace();
			    }
				break;
			case 32:
				intent.putExtra("ENCODE_FORMAT", BarcodeFormat.CODE_128.name());
			    intent.putExtra("ENCODE_DATA", data);
			    try {
			        Code128Encoder c128encoder = new Code128Encoder(this, intent);
			    	c128encoder.requestBarcode(handler, imageWidth, imageHeight);
			    } catch (IllegalArgumentException iae) {
			    	iae.getStackTrace();
			    }
				break;
			case 256:
				intent.putExtra("ENCODE_FORMAT", BarcodeFormat.ITF.name());
			    intent.putExtra("ENCODE_DATA", data);
			    try {
			        ItfEncoder itfEncoder = new ItfEncoder(this, intent);
			    	itfEncoder.requestBarcode(handler, imageWidth, imageHeight);
			    } catch (IllegalArgumentException iae) {
			    	iae.getStackTrace();
			    }
				break;
			case 1:
				intent.putExtra("ENCODE_FORMAT", BarcodeFormat.EAN_13.name());
			    intent.putExtra("ENCODE_DATA", data);
			    try {
			        Ean13Encoder encoder = new Ean13Encoder(this, intent);
			    	encoder.requestBarcode(handler, imageWidth, imageHeight);
			    } catch (IllegalArgumentException iae) {
			    	iae.getStackTrace();
			    }
				break;
			case 4:
				intent.putExtra("ENCODE_FORMAT", BarcodeFormat.EAN_8.name());
			    intent.putExtra("ENCODE_DATA", data);
			    try {
			        Ean8Encoder encoder = new Ean8Encoder(this, intent);
			    	encoder.requestBarcode(handler, imageWidth, imageHeight);
			    } catch (IllegalArgumentException iae) {
			    	iae.getStackTrace();
			    }
				break;
			default:
				intent.putExtra("ENCODE_FORMAT", BarcodeFormat.CODE_128.name());
			    intent.putExtra("ENCODE_DATA", data);
			    try {
			        Code128Encoder defaultEncoder = new Code128Encoder(this, intent);
			        defaultEncoder.requestBarcode(handler, imageWidth, imageHeight);
			    } catch (IllegalArgumentException iae) {
			    	iae.getStackTrace();
			    }
			    break;
		}
	}
	
	/**
	 * Receives the encoder's result; only encode_succeeded is acted on, with the bitmap in
	 * message.obj, and any other message code is ignored.
	 */
	private final Handler handler = new Handler() {
	    @Override
	    public void handleMessage(Message message) {
	      switch (message.what) {
	        case R.id.encode_succeeded:
	        	final Bitmap bitmap = (Bitmap)message.obj;
	        	
	        	// The same bitmap goes into both barcode views, so it shows whichever header is
	        	// visible.
	        	mBarcodeView.setImageBitmap(bitmap);
	        	mListBarcodeView.setImageBitmap(bitmap);
	          
	        	final TextView contentsTextView = (TextView)findViewById(R.id.contents_text_view);
	          break;
	      }
	    }
	  };

	@Override
	public void onResponseReceived(Object response) {
		
	}

	@Override
	public void onLocationFailed() {
		
	}

	@Override
	public boolean isActive() {
		 return isActive;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	/**
	 * Loads the next page of ten deals whenever the last row becomes visible. With an empty list,
	 * totalItemCount 0 meets the check and page 1 is requested. After 12 rows, (12-1)/10 = 1 plus
	 * one requests page 2.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Check if last item in list is visible
	    final boolean lastItemVisible = (firstVisibleItem + visibleItemCount >= totalItemCount);

	    if (lastItemVisible) {

	        // Check for max result count
	        // A -1 value means it wasn't set
	        if (mMaxResults == -1 || (totalItemCount - 1) < mMaxResults) {

	            mPageNum = 0;
	            if (totalItemCount > 0) {
	                mPageNum = (totalItemCount - 1) / 10;
	            }

	            mPageNum += 1;

	            // Make sure we are not already loading
	            if (mDownloadDealsTask == null || mDownloadDealsTask.getStatus() != AsyncTask.Status.RUNNING) {
	                Log.d(TAG, "Making top deals call for page " + mPageNum);

	                try {

	                    // Get the param stream
	                    String apiParams = Util.getAPICommonParams("merchantdeals", CardDetailsActivity.this);
	                    // Appends the merchant id, the computed page number and a fixed page size
	                    // of 10 to the common API parameters.
	                    apiParams += "&merchantId=" + mMerchant.getMerchantId() + "&pagenum=" + mPageNum + "&pagesize=10";

	                    // Queue a new task on the executor and run it
	                    NetworkTaskParameters taskParams = new NetworkTaskParameters();
	                    taskParams.url = new URL(apiParams);
	                    taskParams.isRLService = true;
	                    taskParams.doShowNetworkError = true;

	                    mDownloadDealsTask = new DownloadDealsTask(CardDetailsActivity.this);
	                    AsyncTaskObject taskObj = new AsyncTaskObject(taskParams, mDownloadDealsTask);
	                    mTaskExecutor.addAPICall(taskObj);
	                    mTaskExecutor.executeAPICalls();

	                } catch (MalformedURLException malformedURLException) {
	                    malformedURLException.printStackTrace();
	                }
	            }
	        } else {

	            // Once every result has been loaded, the spacer is hidden rather than removed.
	            if (mListFooter != null) {
	                mListFooter.setVisibility(View.GONE);
	            }

	        }
	    }
	}
	
	/**
	 * Downloads one page of deals. parseResponse turns the response body into a DealInfoObject,
	 * and onPostExecute appends that page to the list on the UI thread.
	 */
	private class DownloadDealsTask extends AbstractNetworkAsyncTask {
		
		public DownloadDealsTask(Activity activity) {
			super(activity);
		}
		
		 @Override
	    protected Object parseResponse(Object responseString) throws ParseException, JSONException {
	         return JsonParser.parseDeals((String)responseString);
	    }
		    
		 @Override
	    protected void onPostExecute(Object result) {
	            Log.d(TAG, "done loading deals data, populating list");
	            DealInfoObject dealInfo = (DealInfoObject) result;

	            // Check for error response
	            if (result != null && dealInfo.getDeals().size() != 0) {
	            	mDealsView.setVisibility(View.VISIBLE);
	            	// The fixed header is hidden because the same content now scrolls with the
	            	// list as its header view.
	            	mHeaderView.setVisibility(View.GONE);
	            	
	            	mListLoyaltyDealsTitle.setVisibility(View.VISIBLE);
	            	
	            	mDeals.addAll(dealInfo.getDeals());
	            	
	            	// Each page replaces the total result count that onScroll compares against.
	            	mMaxResults = dealInfo.getGetMaxResults();
	            	
	            	// The image URL array is rebuilt over all accumulated deals, not just the new
	            	// page.
	            	mImageUrls = new String[mDeals.size()];
	        		for (int i = 0; i < mDeals.size(); i++) {
	        			mImageUrls[i] =  mDeals.get(i).getImgUrl();
	        		}
	            	
	            	// The header must be added only once; otherwise later pages would add another
	            	// copy.
	            	if (mListView.getHeaderViewsCount() == 0) {
	            		mListView.addHeaderView(mListHeaderViewLayout);
	            	}
	            	
	            	// The lists have equal size only when mDeals was empty before this page, e.g.
	            	// 10 and 10 on page 1 but 20 and 10 on page 2. Only the first page creates an
	            	// adapter over mDeals; later pages pass the grown list to the existing one.
	            	if (mDeals.size() == dealInfo.getDeals().size()) {
	            		// first page: create new adapter for list
	            		mAdapter = new DealsArrayAdapter(CardDetailsActivity.this, R.layout.deal_item, mDeals);
	            		mListView.setAdapter(mAdapter);
	            	} else {
	            		mAdapter.setResults(mDeals);
	            	}

	            	mAdapter.notifyDataSetChanged();
	                
	            } else {
	            	Log.d(TAG, "no deals");
	            	mDealsView.setVisibility(View.GONE);
	            }
	            
	            // The loading view is hidden whether or not any deals arrived.
	            mLoadingStub.setVisibility(View.GONE);
	        
	        super.onPostExecute(result);
	    }

	}
}
