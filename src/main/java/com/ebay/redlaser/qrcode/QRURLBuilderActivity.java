package com.ebay.redlaser.qrcode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.ebay.redlaser.R;
import com.ebay.redlaser.ViewServer;
import com.ebay.redlaser.common.BaseActionBarActivity;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;

/**
 * Same flow as the text form, except the field starts with a URL prefix.
 */
public class QRURLBuilderActivity extends BaseActionBarActivity {
	private static final String TAG = "QRURLBuilderActivity";
	private EditText mText;
	private Button mCreateButton;
	private Button mCancelButton;
	private LinearLayout mLayout;
	
	@Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcode_urlbuilder);
        
        ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.qr_create_url);
        
        setupLayout();
        
        ViewServer.get(this).addWindow(this);
        
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }
    
    private void setupLayout()
    {
    	// Load the edittext field with the default URL
    	mText = (EditText) findViewById(R.id.qr_url_builder_text);
    	// Set before the watcher is attached, so the prefill does not update the counter or the
    	// button state until the first edit.
    	mText.setText("http://");
    	mText.addTextChangedListener(mTextEditorWatcher);
    	
    	// Create Button
    	mCreateButton = (Button) findViewById(R.id.create_button);
    	mCreateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Ensure that the soft keyboard is hidden when the user clicks create                   
			    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(mText.getWindowToken(), 0);
			    
			    // Because of the prefill, this only triggers once the user has cleared the field.
			    if (mText.getText().toString().equals("")) {
					Toast toast = Toast.makeText(QRURLBuilderActivity.this, 
							QRURLBuilderActivity.this.getString(R.string.qr_code_builder_please_enter_text), 
							Toast.LENGTH_SHORT);
					toast.show();
					return;
				}
			    
			    
			    // The field text is saved as both the data and the title, and is sent to the
			    // encoder unchanged as text.
			    DatabaseHelper.getInstance(QRURLBuilderActivity.this)
			    	.addCreatedQR(mText.getText().toString(), mText.getText().toString(), 
                			getResources().getString(R.string.qr_url_subtitle));
			    
			    // Tracking
			    TrackingUtils.TrackingEvent event = (new TrackingUtils(QRURLBuilderActivity.this)).new TrackingEvent();
				event.eventType = "ANDR.QR_CODE_GENERATE";
				event.addEventData("type", "url"); // type of QR Code
				TrackingService.trackEvent(event);
			    
			    // Start the activity to generate the QR Code Image
			    Intent qrIntent = new Intent(QRURLBuilderActivity.this,  QRCodeEncodeActivity.class);	
	    	    qrIntent.setAction("com.ebay.redlaser.ENCODE");
	    	    qrIntent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
	    	    qrIntent.putExtra("ENCODE_DATA", mText.getText().toString());
	    	    startActivity(qrIntent);
				
			}
		});
    	
    	// Cancel Button
    	mCancelButton = (Button) findViewById(R.id.cancel_button);
    	mCancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Close this activity
				finish();
			}
		});
    	
    	// Detect touches outside of the EditText view, and when detected, 
    	// hide the keyboard and request to get focus.
    	mLayout = (LinearLayout)findViewById(R.id.qr_url_layout);
    	mLayout.setOnTouchListener(
			new View.OnTouchListener(){
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Log.d(TAG, "layout touched");
					InputMethodManager imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mText.getWindowToken(), 0);
					mLayout.requestFocus();
					// Returning true consumes the touch, and focus moves to the layout so the
					// keyboard stays hidden.
					return true;
				}
		});
    }
    
//  This is called to notify you that, within s, the count characters 
//beginning at start have just replaced old text that had length before.
private final TextWatcher mTextEditorWatcher = new TextWatcher() {
    public void onTextChanged(CharSequence s, int start, 
                                  int before, int count) {
    	TextView tv = (TextView)findViewById(R.id.charCountNum);
    	tv.setText(String.valueOf(458 - s.length()));
    	
    	// If user does not enter any text, disable the Create button
    	if (s.length() > 0) {
    		mCreateButton.setEnabled(true);
    	} else {
    		mCreateButton.setEnabled(false);
    	}
    }
    public void beforeTextChanged(CharSequence s, int start, 
            int count, int after) {
    }
    public void afterTextChanged(Editable s) { }
};
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Hide keyboard upon resuming this activity
		EditText text = (EditText) findViewById(R.id.qr_url_builder_text);
		// Clearing focus on resume keeps the keyboard from opening for the prefilled field.
		text.clearFocus();
		
        ViewServer.get(this).setFocusedWindow(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with addWindow in onCreate.
		ViewServer.get(this).removeWindow(this);
	}
}
