/*
 * Shows the user's stored loyalty cards from the loyalty_cards table as a list, and lets the user
 * add, open, share, edit or delete cards. At creation it can also import a card from a link's m, b
 * and t query parameters. One cursor over all cards, sorted by merchant, is opened in onCreate and
 * shared by the list adapter, the click handlers and the delete dialog, so each change to the
 * table is followed by a requery of that cursor. onResume rebuilds the list and starts a
 * background merchant download at most once a day; the download refreshes the list only while the
 * activity is active. Whether any card exists decides both which views are visible and whether the
 * options menu is built.
 */
package com.ebay.redlaser.loyaltycards;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.ebay.redlaser.R;
import com.ebay.redlaser.ViewServer;
import com.ebay.redlaser.common.BaseActionBarActivity;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.common.RedLaserApplication;
import com.ebay.redlaser.history.cache.ImageWorker;
import com.ebay.redlaser.home.HomeActivity;
import com.ebay.redlaser.tasks.AsyncTaskObject;
import com.ebay.redlaser.tasks.DownloadMerchantsTask;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.Util;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Implements IAPITaskExecutor so the APITaskExecutor built in onCreate can call back into it;
 * isActive reports whether the activity is between onResume and onPause.
 */
public class LoyaltyCardsHomeActivity extends BaseActionBarActivity implements IAPITaskExecutor {
   
    // Data fields
    Cursor              mCursor;
    /**
     * Cursor over every loyalty_cards row; it is opened once in setupDb, requeried on resume,
     * after a download and after a delete, and closed in onDestroy.
     */
    SQLiteDatabase      mDb;
    LoyaltyCardsListAdapter        mAdapter;
    
    /**
     * Reused header view for the long-press menu, created on the first long press.
     */
    private LoyaltyCardsListItem     mContextHeader;
    /**
     * Starts true so no options menu is built until setupEmptyView has found at least one row.
     */
    private boolean isEmpty = true;
    private ImageWorker mImageWorker;
    /**
     * Footer added to the list only once, even though setupList runs again on every resume.
     */
    private View mListFooterView;
    
    private APITaskExecutor mTaskExecutor;
    
    /**
     * Set true in onResume and false in onPause; the download callback checks it so it touches the
     * cursor and adapter only while the activity is in the foreground.
     */
    private boolean mIsActive = false;
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        mTaskExecutor = new APITaskExecutor(this, this);
        
        SharedPreferences sp = getSharedPreferences("redlaser_prefs", Context.MODE_PRIVATE);
        // The flag is written only while it is still false, so later launches skip the commit.
        if(sp.getBoolean("pref_startup_loyalty", false) == false) {
            // Set logically first time
            SharedPreferences.Editor ed = getSharedPreferences("redlaser_prefs", Context.MODE_PRIVATE).edit();
            ed.putBoolean("pref_startup_loyalty", true);
            ed.commit();        
        }        
        
        // List rows and the context-menu header both use the application's image worker.
        mImageWorker = ((RedLaserApplication)getApplication()).getImageWorker();
        setContentView(R.layout.loyalty_cards_home);        
        
        // Setup the action bar
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.loyalty_cards);
        
        // Get the database
        setupDb();
        
        // Handle URI in case this was launched by a loyalty url link
        Uri appUri = getIntent().getData();
        // A card is imported only when all three parameters are present; a link with m and b but
        // no t is ignored and the list opens normally.
        if(appUri != null && appUri.getQueryParameter("m") != null
                && appUri.getQueryParameter("b") != null && appUri.getQueryParameter("t") != null) 
        {
            // We pull out the merchant and barcode parameters from the url and then add them as a new card
            // getQueryParameter decodes the values already.
            String merchant = appUri.getQueryParameter("m");
            String barcode = appUri.getQueryParameter("b");
            String barcodeType = appUri.getQueryParameter("t");
            
            // Find the merchant id and image URL
            String merchId = "-1";
            // If the merchant name has no row in the merchants table, the card is still saved,
            // with merchant_id "-1" and a null logo URL.
            String logourl = null;
            String query = "SELECT * FROM merchants WHERE merchant = ?";
            // Matches the merchant name exactly; when several rows share the name, only the first
            // is used.
            Cursor merchIdCursor = mDb.rawQuery(query, new String[] { merchant });
            if (merchIdCursor.moveToFirst()){      
                int merchIdCol = merchIdCursor.getColumnIndex("merchant_id");
                int logourlCol = merchIdCursor.getColumnIndex("logourl");
                
                merchId = merchIdCursor.getString(merchIdCol);
                logourl = merchIdCursor.getString(logourlCol);
            }
            merchIdCursor.close();
            
            // Insert the loyalty card
            ContentValues cv = new ContentValues();
            cv.put("card_number", barcode);
            cv.put("merchant", merchant);
            cv.put("barcode_type", barcodeType);
            cv.put("merchant_id", merchId);
            cv.put("logourl", logourl);
            // The insert runs before onResume requeries the cursor opened in setupDb, so the
            // imported card already shows on first display.
            DatabaseHelper.getInstance(this).insertLoyaltyCard(cv);            
        }        
        
        // Registered here and removed in onDestroy; onResume marks this window as focused.
        ViewServer.get(this).addWindow(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Set before anything that can start the download, so a quick completion still sees the
        // activity as active.
        mIsActive = true;
        
        // Requery cursor
        mCursor.requery();
        
        // Runs on every resume and builds a new adapter over the same cursor, so cards added or
        // edited in other activities show when the user returns.
        setupScreen();
        mAdapter.notifyDataSetChanged();
        
        ViewServer.get(this).setFocusedWindow(this);
        
        SharedPreferences sp = getSharedPreferences("redlaser_prefs", Context.MODE_PRIVATE);
        // Time of the last merchant download in milliseconds, or 0 if it has never run.
        long loyaltyMerchInfoLastCalled = sp.getLong("pref_loyalty_merchantinfo_lastcalled", 0);        
        // With the default 0, the difference is the whole current epoch time, so the first resume
        // always downloads; if the last call was 3 hours ago (10,800,000 ms, below 86,400,000 ms),
        // it is skipped.
        if(System.currentTimeMillis() - loyaltyMerchInfoLastCalled > DateUtils.DAY_IN_MILLIS) {
            loadLoyaltyMerchantData();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        mIsActive = false;
        
        // Called each time the activity leaves the foreground; mIsActive is already false here, so
        // a download finishing later skips the requery.
        mTaskExecutor.destroyTaskExecutor();
    }    

    /**
     * Queues one merchantinfo request on mTaskExecutor and runs it; the anonymous subclass adds a
     * requery on completion, so logos and deal counts from the fresh merchants rows show in the
     * list.
     */
    private void loadLoyaltyMerchantData() {
        try {
            // Fills the merchants table (logos, deal counts, merchant picker) and stamps the pref
            DownloadMerchantsTask task = new DownloadMerchantsTask(this) {
                @Override
                protected void onPostExecute(Object result) {
                    // Refreshes only while visible, which keeps the callback away from a cursor
                    // that onDestroy may have closed.
                    if (mIsActive) {
                        mCursor.requery();
                        mAdapter.notifyDataSetChanged();
                    }
                    super.onPostExecute(result);
                }
            };
            // MerchantsTaskParameters is an inner class, so it has to be created through the task
            // instance.
            DownloadMerchantsTask.MerchantsTaskParameters params = task.new MerchantsTaskParameters();
            params.url = new URL(Util.getAPICommonParams("merchantinfo", this));
            params.isRLService = true;
            params.dbTableName = "merchants";
            // The same key onResume reads for the once-a-day check.
            params.sharedPrefSettingName = "pref_loyalty_merchantinfo_lastcalled";
            mTaskExecutor.addAPICall(new AsyncTaskObject(params, task));
            mTaskExecutor.executeAPICalls();
        } catch (MalformedURLException e) {
            // On a bad URL nothing is queued, so the timestamp is not updated and the next resume
            // tries again.
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onDestroy() {
        // Closes the cursor the adapter also holds, before super.onDestroy.
        mCursor.close();
        super.onDestroy();
        
        ViewServer.get(this).removeWindow(this);
    }    
    
    private void setupDb(){
        // The same handle serves the merchant lookup in onCreate.
        mDb = DatabaseHelper.getInstance(this).getReadableDatabase();
        
        // Case-insensitive order, so "apple" sorts before "Banana" instead of capital letters
        // coming first.
        String query = "SELECT * FROM loyalty_cards ORDER BY loyalty_cards.merchant COLLATE NOCASE ASC";
        mCursor = mDb.rawQuery(query, null);
    }
    
    private void setupScreen(){
        LinearLayout addCardLayout = (LinearLayout)findViewById(R.id.add_card_layout);
        // Opens the merchant picker in add mode (isEditCard false).
        addCardLayout.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // Track event - > ANDR.TAP_ADD_CARD
                TrackingUtils.TrackingEvent trackingEvent = new TrackingUtils(LoyaltyCardsHomeActivity.this).new TrackingEvent();       
                trackingEvent.eventType = "ANDR.TAP_ADD_CARD";
                TrackingService.trackEvent(trackingEvent);                

                Intent intent = new Intent(LoyaltyCardsHomeActivity.this, LoyaltyCardsMerchantActivity.class);
                intent.putExtra("isEditCard", false);
                startActivity(intent);
            }   
        });        
        
        setupList();
    }
    
    private void setupEmptyView() {
        LinearLayout emptyView = (LinearLayout)findViewById(R.id.empty_view);
        LinearLayout cardsView = (LinearLayout)findViewById(R.id.add_card_layout);
        // A false moveToFirst means there are no cards; otherwise the cursor is left on its first
        // row. Both branches call invalidateOptionsMenu, so onCreateOptionsMenu runs again with
        // the new isEmpty and shows or drops the add button.
        if(!mCursor.moveToFirst()) {
            emptyView.setVisibility(View.VISIBLE);
            cardsView.setVisibility(View.VISIBLE);
            isEmpty = true;
            invalidateOptionsMenu();
        }
        else {
            emptyView.setVisibility(View.GONE);
            cardsView.setVisibility(View.GONE);
            isEmpty = false;
            invalidateOptionsMenu();
        }
    }
    
    private void setupList() {
        ListView list = (ListView)findViewById(R.id.list_view);
        
        // Add a footer view to the list once
        if(list.getFooterViewsCount() == 0 && list.getHeaderViewsCount() == 0) {
            mListFooterView = getLayoutInflater().inflate(R.layout.splitactionbar_view_footer, null);            
            list.addFooterView(mListFooterView, null, false);
        }
        
        // Sets up adapter
        mAdapter = new LoyaltyCardsListAdapter(this, mCursor, true, mImageWorker);
        // Sets isEmpty and the menu before the adapter is attached.
        setupEmptyView();
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The position equals the cursor row because the list has no header view and the
            // footer comes after all rows.
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // Track event - > ANDR.TAP_LYLTY_CELL
                int merchantNameCol = mCursor.getColumnIndex("merchant");
                // Moves the shared cursor only to read the merchant name for tracking; the card
                // itself is opened through the row id held on the list item.
                mCursor.moveToPosition(position);
                TrackingUtils.TrackingEvent trackingEvent = new TrackingUtils(LoyaltyCardsHomeActivity.this).new TrackingEvent();
                trackingEvent.eventType = "ANDR.TAP_LYLTY_CELL";
                trackingEvent.addEventData("merch_name", mCursor.getString(merchantNameCol));
                TrackingService.trackEvent(trackingEvent);

                LoyaltyCardsListItem item = (LoyaltyCardsListItem)v;
                Intent i = new Intent(LoyaltyCardsHomeActivity.this, CardDetailsActivity.class);
                // CardDetailsActivity receives only the card's database _id.
                i.putExtra("rowId", item.mRowId);
                startActivity(i);
            }
        });
        
        registerForContextMenu(list); 
    }    
    
    
    /*
     * Long press context menu related methods
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        LoyaltyCardsListItem cardItem = (LoyaltyCardsListItem) ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView;
        // A View can have only one parent, so the reused header is detached from the previous menu
        // before it is set again.
        if (mContextHeader == null){
            mContextHeader = new LoyaltyCardsListItem(this, getLayoutInflater(), mImageWorker);
        }
        else if (mContextHeader.getParent() != null){
            ((ViewGroup)mContextHeader.getParent()).removeView(mContextHeader);
        }

        // Only the title, deals text and logo are copied; the badge is then hidden, so the header
        // never shows a deals count.
        cardItem.copyTo(mContextHeader);
        mContextHeader.removeDealsGleam();
        
        menu.setHeaderView(mContextHeader);
        getMenuInflater().inflate(R.menu.loyalty_cards_context, menu);
    }      
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // Compares the exact class, so any other target view, subclasses included, goes to the
        // superclass handling.
        if(!info.targetView.getClass().equals(LoyaltyCardsListItem.class))
            return super.onContextItemSelected(item);
        
        LoyaltyCardsListItem cardItem = (LoyaltyCardsListItem)info.targetView;
        switch (item.getItemId()) {
            case R.id.context_menu_share:
                shareCard(cardItem);
            break;
            
            case R.id.context_menu_edit:
                // Track event - > ANDR.TAP_LYLTY_EDIT
                TrackingUtils.TrackingEvent eventEdit = new TrackingUtils(LoyaltyCardsHomeActivity.this).new TrackingEvent();
                eventEdit.eventType = "ANDR.TAP_LYLTY_EDIT";
                eventEdit.addEventData("merch_name", cardItem.getMerchant());
                TrackingService.trackEvent(eventEdit);

                // Allow editing of the loyalty card
                Intent editIntent = new Intent(this, EditCardActivity.class);
                // The card data is passed as extras from the list item, not as a row id;
                // merchant_id can be "-1" for a card imported from a link with an unknown
                // merchant.
                editIntent.putExtra("card_number", cardItem.getBarcode());
                editIntent.putExtra("title", cardItem.getTitle());
                editIntent.putExtra("merchant", cardItem.getMerchant());
                editIntent.putExtra("merchant_id", cardItem.getMerchantId());
                editIntent.putExtra("description", cardItem.getDescription());

                startActivity(editIntent);
            break;

            case R.id.context_menu_delete:
                // Track event - > ANDR.TAP_LYLTY_DEL   
                TrackingUtils.TrackingEvent eventDelete = new TrackingUtils(LoyaltyCardsHomeActivity.this).new TrackingEvent();
                eventDelete.eventType = "ANDR.TAP_LYLTY_DEL";
                eventDelete.addEventData("merch_name", cardItem.getMerchant());
                TrackingService.trackEvent(eventDelete);               
                // Tracking fires when Delete is chosen, before the user confirms.
                showDeleteDialog(cardItem);
            break;
        }

        return super.onContextItemSelected(item);
    }    
    
    private void showDeleteDialog(final LoyaltyCardsListItem cardItem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.delete);
        builder.setMessage(R.string.delete_loyaltycard);
        
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {                
                // Deletes by barcode and merchant name, then requeries the shared cursor;
                // setupEmptyView switches to the empty state and drops the menu if this was the
                // last card.
                DatabaseHelper.getInstance(LoyaltyCardsHomeActivity.this).deleteLoyaltyCard(cardItem.mBarcode, cardItem.getMerchant());
                mCursor.requery();
                setupEmptyView();
            }
        });
        
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        
        AlertDialog dialog = builder.create();
        dialog.show();
    }   
    
    /*
     * Declarations needed to implement share functionality
     */ 
    private void shareCard(LoyaltyCardsListItem cardItem)
    {   
        // The link carries m, b and t, the same parameters onCreate reads to import a card.
        String shareUrl = "http://share.example/loyalty/";
        try{
                // Merchant and barcode are URL-encoded, so the merchant "A & B" becomes m=A+%26+B;
                // the type is an int and is appended as is.
                shareUrl +=    "?m=" + java.net.URLEncoder.encode(cardItem.getMerchant(), "utf-8")
                                     + "&b=" + java.net.URLEncoder.encode(cardItem.getBarcode(), "utf-8")
                                     + "&t=" + cardItem.mType;
        } catch (UnsupportedEncodingException e1) {
                // Java always supports UTF-8, so this branch is not reached in practice.
                e1.printStackTrace();
        }    
        
        // Default values
        String subjectDefault = getResources().getString(R.string.share_loyalty_card_subject);        
        // Each "$merchant_name" placeholder in the resource strings is replaced with the card's
        // merchant.
        subjectDefault = subjectDefault.replace("$merchant_name", cardItem.getMerchant());
        String infoTextDefault = getResources().getString(R.string.share_loyalty_card_email);        
        infoTextDefault = infoTextDefault.replace("$merchant_name", cardItem.getMerchant());
        int startUrlLocation = infoTextDefault.indexOf("$loyalty_url");
        int endUrlLocation = startUrlLocation + shareUrl.length();
        // The "$loyalty_url" placeholder in the message body becomes the full share link.
        infoTextDefault = infoTextDefault.replace("$loyalty_url", shareUrl);
    
        // Build an intent with parameters used to display a pick dialog
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectDefault);
        share.putExtra(android.content.Intent.EXTRA_TEXT, infoTextDefault);
    
        // Launch the chooser dialog and pass the intent and a default title
        startActivity(Intent.createChooser(share, "Email:"));    
    }    

    /*
     * Declarations needed to implement the dynamically added add card button
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // The menu is built only when cards exist; returning false when the list is empty shows no
        // options menu, and the empty view's add-card row takes its place.
        if(!isEmpty) {
            // invalidateOptionsMenu calls this again on each empty-state change, so the menu is
            // cleared first to avoid stacking duplicate items.
            menu.clear();
            
            MenuInflater inflater = new MenuInflater(this);
            inflater.inflate(R.menu.loyaltycards_home_options, menu);
            
            // The menu_add item's action view is a LinearLayout that holds the custom
            // icon-and-text view.
            LinearLayout layout = (LinearLayout)menu.findItem(R.id.menu_add).getActionView();
            
            // Inflate the layout
            View v = (View) getLayoutInflater().inflate(R.layout.actionbar_singlewithtext_layout, null);
            
            // Set the icon
            ImageView icon = (ImageView)v.findViewById(R.id.icon);
            icon.setImageDrawable(getResources().getDrawable(R.drawable.addcard));
            
            TextView text = (TextView)v.findViewById(R.id.text);
            
            // The label is uppercased only for the en_US locale.
            if(Util.getLocale(this).equals("en_US")) {
                text.setText(getResources().getString(R.string.add_a_new_card).toUpperCase());        
            }
            else {
                text.setText(getResources().getString(R.string.add_a_new_card));
            }
               
            // Add the view to the action item layout
            layout.addView(v);
            
            // Set the click listener
            v.setOnClickListener(new View.OnClickListener() {
                // Opens the same destination as the add-card row, but records no tracking event.
                public void onClick(View v) {      
                    Intent intent = new Intent(LoyaltyCardsHomeActivity.this, LoyaltyCardsMerchantActivity.class);
                    intent.putExtra("isEditCard", false);
                    startActivity(intent);
                }
            });
            
            return true;
        }
        else {
            return false;
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {        
        switch (item.getItemId()) {
            case android.R.id.home:
                //Go up                    
                Intent intent = new Intent(this, HomeActivity.class);
                // CLEAR_TOP reuses an existing HomeActivity and drops the activities above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            
            default:
                return super.onOptionsItemSelected(item);   
       }
    }

    /**
     * Nothing is done here; the merchant download refreshes the list from its own onPostExecute.
     */
    @Override
    public void onResponseReceived(Object result) {
    }

    @Override
    public void onLocationFailed() {
        // Not used by this activity
    }

    @Override
    public boolean isActive() {
        // Lets the executor ask whether the activity is in the foreground.
        return mIsActive;
    }    
}
