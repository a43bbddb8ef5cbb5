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
 * Single-text form. The typed text is both the QR payload and the saved title.
 */
public class QRTextBuilderActivity extends BaseActionBarActivity {
	private static final String TAG = "QRTextBuilderActivity";
	private EditText mEditor;
	private Button mCreateButton;
	private Button mCancelButton;

	@Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcode_textbuilder);
        
        ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.qr_create_text);
        
        setupLayout();
        
        ViewServer.get(this).addWindow(this);
        
    }
    
    @Override
	protected void onResume()
	{
		super.onResume();
		
        // This activity was stopped and the fields might have been cleared by the OS
        // so this prevents the keyboard from appearing again when re-opening this
        // screen.
		EditText text = (EditText) findViewById(R.id.qr_text_builder_text);
		text.clearFocus();
        ViewServer.get(this).setFocusedWindow(this);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }
    
    private void setupLayout()
    {
    	mCreateButton = (Button) findViewById(R.id.create_button);
    	mCreateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Ensure that the soft keyboard is hidden when the user clicks create                   
			    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(mEditor.getWindowToken(), 0);
			    
			    // Checked here as well because the watcher does not run before the first edit.
			    if (mEditor.getText().toString().equals("")) {
					Toast toast = Toast.makeText(QRTextBuilderActivity.this, 
							QRTextBuilderActivity.this.getString(R.string.qr_code_builder_please_enter_text), 
							Toast.LENGTH_SHORT);
					toast.show();
					return;
				}
			    
			    // The full text is saved as both the data and the title.
			    DatabaseHelper.getInstance(QRTextBuilderActivity.this)
			    	.addCreatedQR(mEditor.getText().toString(), mEditor.getText().toString(), 
                			getResources().getString(R.string.qr_text_subtitle));
			    
			    // Tracking
			    TrackingUtils.TrackingEvent event = (new TrackingUtils(QRTextBuilderActivity.this)).new TrackingEvent();
				event.eventType = "ANDR.QR_CODE_GENERATE";
				event.addEventData("type", "text"); // type of QR Code
				TrackingService.trackEvent(event);
			    
			    // Start the activity to generate the QR Code Image
			    Intent qrIntent = new Intent(QRTextBuilderActivity.this,  QRCodeEncodeActivity.class);	
	    	    qrIntent.setAction("com.ebay.redlaser.ENCODE");
	    	    // Unlike the personal form, no ENCODE_DISPLAY_DATA is passed.
	    	    qrIntent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
	    	    qrIntent.putExtra("ENCODE_DATA", mEditor.getText().toString());
	    	    startActivity(qrIntent);
				
			}
		});
    	
    	mCancelButton = (Button) findViewById(R.id.cancel_button);
    	mCancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Close this activity
				finish();
			}
		});
    	
    	mEditor = (EditText) findViewById(R.id.qr_text_builder_text);
    	mEditor.addTextChangedListener(mTextEditorWatcher);
    	mEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// limit the text field to 1-5 lines when in focus
				if (hasFocus) {
					mEditor.setMinLines(1);
					mEditor.setMaxLines(5);
				} else {
				// show 12 lines when not in focus
					mEditor.setMinLines(12);
					mEditor.setMaxLines(12);
				}
			}
		});
    	
    	// Detect touches outside of the EditText view, and when detected, 
    	// hide the keyboard and request to get focus.
    	final LinearLayout layout = (LinearLayout)findViewById(R.id.qr_text_layout);
		layout.setOnTouchListener(
			new View.OnTouchListener(){
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Log.d(TAG, "layout touched");
					InputMethodManager imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mEditor.getWindowToken(), 0);
					layout.requestFocus();
					// Returning true consumes the touch. If the layout can take focus, the editor
					// loses it, and its focus listener switches it back to 12 lines.
					return true;
				}
		});
    }
    
	private final TextWatcher mTextEditorWatcher = new TextWatcher() {
	    //This is called to notify you that, within s, the count characters 
	    //beginning at start have just replaced old text that had length before.
	    public void onTextChanged(CharSequence s, int start, 
	                                  int before, int count) {
	    	TextView tv = (TextView)findViewById(R.id.charCountNum);
	    	// Shows how many of 458 characters are left; with 8 characters typed it shows 450.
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
	public void onDestroy() {
		super.onDestroy();
		// Pairs with addWindow in onCreate.
		ViewServer.get(this).removeWindow(this);
	}
}
