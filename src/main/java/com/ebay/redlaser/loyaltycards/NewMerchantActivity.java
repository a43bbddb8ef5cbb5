/*
 * Lets the user type a merchant name for a loyalty card, saves that name as a merchant row, and
 * forwards it to the add-card or edit-card screen. onCreate reads the edit-mode extras into
 * fields, then setupScreen wires the two buttons and the name field. Both the Next button and the
 * keyboard Done or Go action end in moveToNextScreen, which reads those fields to choose where to
 * go. After each edit, the text watcher enables Next only if the field holds text.
 */
package com.ebay.redlaser.loyaltycards;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.ebay.redlaser.R;
import com.ebay.redlaser.ViewServer;
import com.ebay.redlaser.common.BaseActionBarActivity;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;

public class NewMerchantActivity extends BaseActionBarActivity {
    /**
     * Extra keys read in onCreate: the edit flag chooses which screen moveToNextScreen opens, and
     * the title and card number are forwarded to the edit screen.
     */
    public static final String INTENT_EXTRA_IS_EDIT_CARD = "isEditCard";
    public static final String INTENT_EXTRA_CARD_ID = "card_id";
    public static final String INTENT_EXTRA_TITLE = "title";
    public static final String INTENT_EXTRA_CARD_NUMBER = "card_number";

    
    
    private Button mCancelButton;
    private Button mNextButton;
    private EditText mEditText;
    
    /**
     * These defaults stay in force when the intent carries no extras at all, so the screen then
     * follows the add-card path.
     */
    private boolean mIsEditCard = false;
    private String mTitle = null;
    private String mCardNumber = null;
    private long mCardId = -1;

    
    @Override
    protected void onCreate( Bundle icicle ) {
        super.onCreate( icicle );

        setContentView( R.layout.loyalty_cards_add_new_merchant );
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled( true );
        actionBar.setTitle( R.string.loyalty_cards );
        
        // When extras exist but a key is absent, the Bundle getters return false, null or 0, so
        // mCardId becomes 0 rather than keeping its -1 default.
        if(getIntent().getExtras() != null) {
            mIsEditCard = getIntent().getExtras().getBoolean(INTENT_EXTRA_IS_EDIT_CARD);
            mTitle = getIntent().getExtras().getString(INTENT_EXTRA_TITLE);
            mCardNumber = getIntent().getExtras().getString(INTENT_EXTRA_CARD_NUMBER);
            mCardId = getIntent().getExtras().getLong(INTENT_EXTRA_CARD_ID);
        }

        setupScreen();
        
        // Registers this window with ViewServer; onResume marks it focused and onDestroy removes
        // it, so the three calls stay paired.
        ViewServer.get( this ).addWindow( this );
    }
    
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }

    private void setupScreen() {
        mCancelButton = (Button) findViewById( R.id.button_cancel );
        mCancelButton.setOnClickListener( new View.OnClickListener() {

            public void onClick( View v ) {
                finish();
            }
            
        });

        mNextButton = (Button) findViewById( R.id.button_next );
        mNextButton.setOnClickListener( new View.OnClickListener() {

            public void onClick( View v ) {
                // Only this path records the tracking event with the typed name; the keyboard
                // action below goes straight to moveToNextScreen without tracking.
                Context context = NewMerchantActivity.this;
                TrackingUtils trackingUtils = new TrackingUtils(context);
                TrackingUtils.TrackingEvent e = trackingUtils.new TrackingEvent();
                e.eventType = "ANDR.LYLTY_UGC_MRCH";
                e.addEventData("merch_name", mEditText.getText().toString());
                TrackingService.trackEvent(e);
                moveToNextScreen();
            }
            
        });
        
        mEditText = (EditText) findViewById( R.id.edittext_merchant_name );
        // The watcher drives the Next button's enabled state from the field's length.
        mEditText.addTextChangedListener( mTextEditorWatcher );
        mEditText.setOnEditorActionListener( new TextView.OnEditorActionListener() {
        
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
                 // Done and Go proceed only when the field has text, matching the Next button's
                 // rule; returning true consumes every editor action, including ones that do
                 // nothing here.
                 if ( ( actionId == EditorInfo.IME_ACTION_DONE || 
                         actionId == EditorInfo.IME_ACTION_GO ) && mEditText.length() > 0 ) {
                     moveToNextScreen();
                 }
                 return true;
            }         
            
        });
        
    }

    /**
     * Inserts the typed name as a merchant row, reads it back by name, then opens the next screen.
     * In add mode AddCardActivity gets the stored row's name and id, or the typed name and -1 when
     * the lookup returns null, and this screen stays on the back stack. In edit mode
     * EditCardActivity opens only if both card number and title came in as extras; otherwise
     * nothing happens and the user stays here.
     */
    private void moveToNextScreen() {
        String merchantName = mEditText.getText().toString();
        ContentValues[] merchantValues = new ContentValues[1];
        String[] urls = new String[1];
        ContentValues cv = new ContentValues();
        cv.put("merchant", merchantName);
        // The row is stored with id -1, no deals and the loyalty flag set; the lookup below
        // matches on the name, not this id.
        cv.put("merchant_id" ,-1);
        cv.put("dealcount", 0);
        cv.put("loyalty", true);
        merchantValues[0] = cv;
        urls[0] = merchantName;
        DatabaseHelper.getInstance(NewMerchantActivity.this).insertMerchant("merchants", 
                                                                            cv);
        // Looked up by the exact name just inserted, so the forwarded values come from the stored
        // row when one matches.
        Merchant merchant = DatabaseHelper.getInstance(NewMerchantActivity.this).getMerchantInfo("merchants",
                                                                                                 merchantName);
        if(!mIsEditCard) {
            Intent intent = new Intent( NewMerchantActivity.this, AddCardActivity.class );
            if (merchant != null) {
                intent.putExtra("merchant", merchant.getMerchant());
                intent.putExtra("merchant_id", merchant.getMerchantId());
            } else {
                intent.putExtra("merchant", merchantName);
                intent.putExtra("merchant_id", -1);
            }
            startActivity( intent );
        } else {
            if(mCardNumber != null && mTitle != null) {
                Intent intent = new Intent(NewMerchantActivity.this, EditCardActivity.class);
                intent.putExtra("card_number", mCardNumber);
                intent.putExtra("title", mTitle);
                intent.putExtra("merchant", merchant != null ? merchant.getMerchant() : merchantName);
                // The edit path forwards -1 as the merchant id even when the lookup found a row.
                intent.putExtra("merchant_id", -1);
                
                // If an EditCardActivity is already in the task, CLEAR_TOP closes the screens
                // above it; finish() then removes this screen as well, so Back does not return
                // here.
                intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                startActivity( intent );
                finish();
            }
        }
            
    }
    
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {

        /* (non-Javadoc)
         * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
         */
        public void afterTextChanged( Editable s ) {
            
        }

        /* (non-Javadoc)
         * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
         */
        public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
            
        }

        /* (non-Javadoc)
         * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
         */
        public void onTextChanged( CharSequence s, int start, int before, int count ) {
            // Any non-empty text enables Next, including text of only spaces; clearing the field
            // disables it.
            if ( s.length() > 0 ) {
                mNextButton.setEnabled( true );
            } else {
                mNextButton.setEnabled( false );
            }
            
        }
        
    };
    
    @Override
    public void onResume() {
        super.onResume();
        ViewServer.get( this ).setFocusedWindow( this );
    }

    @Override    
    public void onDestroy() {
        super.onDestroy();
        ViewServer.get( this ).removeWindow( this );
    } 
}
