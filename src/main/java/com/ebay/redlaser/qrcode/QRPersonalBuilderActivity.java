/*
 * Collects personal details and turns them into a MECARD string when the user taps Create. That
 * string is saved through DatabaseHelper, reported as a tracking event, and passed to
 * QRCodeEncodeActivity to be drawn. The TYPE_SENSOR watcher enables the Create button only while
 * the name field has text. The static helpers trim and escape each field before it is added. The
 * activity registers with ViewServer in onCreate, marks itself focused in onResume and unregisters
 * in onDestroy.
 */
package com.ebay.redlaser.qrcode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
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

public class QRPersonalBuilderActivity extends BaseActionBarActivity {
	/**
	 * Holds the same view as the qr_personal_name EditText that the click listener looks up.
	 */
	TextView mNameTextView;
	Button mCreateButton;
	Button mCancelButton;
	
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Must run before setupLayout, because every findViewById call there needs this layout.
        setContentView(R.layout.qrcode_personalbuilder);
        
        ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.qr_code_personal_title);
        
        setupLayout();
        
        // Balanced by removeWindow in onDestroy.
        ViewServer.get(this).addWindow(this);
        
    }

	@Override
	protected void onResume()
	{
		super.onResume();
		
        // This activity was stopped and the fields might have been cleared by the OS
        // so this prevents the keyboard from appearing again when re-opening this
        // screen.
        EditText personalName = (EditText) findViewById(R.id.qr_personal_name);
        EditText personalNumber = (EditText) findViewById(R.id.qr_personal_number);
        EditText personalEmail = (EditText) findViewById(R.id.qr_personal_email);
        EditText personalURL = (EditText) findViewById(R.id.qr_personal_url);
        EditText personalAddress1 = (EditText) findViewById(R.id.qr_personal_address1);
        EditText personalAddress2 = (EditText) findViewById(R.id.qr_personal_address2);
        EditText personalNote = (EditText) findViewById(R.id.qr_personal_note);
        // Clearing focus from every field keeps any of them from pulling up the keyboard on
        // return.
        personalName.clearFocus();
        personalNumber.clearFocus();
        personalEmail.clearFocus();
        personalURL.clearFocus();
        personalAddress1.clearFocus();
        personalAddress2.clearFocus();
        personalNote.clearFocus();
        
        ViewServer.get(this).setFocusedWindow(this);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }
    
    private void setupLayout()
    {
    	// Watch the name edit field for text changes
    	mNameTextView = (TextView) findViewById(R.id.qr_personal_name);
    	// TYPE_SENSOR is a field initializer, so it is already set when onCreate calls this
    	// method.
    	mNameTextView.addTextChangedListener(TYPE_SENSOR);
    	
    	// Create Button
    	mCreateButton = (Button) findViewById(R.id.create_button);
    	mCreateButton.setOnClickListener(mGenerateQRCodebtnListener);
    	
    	mCancelButton = (Button) findViewById(R.id.cancel_button);
    	mCancelButton.setOnClickListener(
    			new View.OnClickListener()
    	{
			@Override
			public void onClick(View v) {
				finish(); // exit
			}
    	});
    	
    	
    	// Hide keyboard if user touches outside of the edit fields
        ScrollView layout = (ScrollView)findViewById(R.id.qr_personal_view);
		// Touches on the scroll view, outside the edit fields, close the soft keyboard.
		layout.setOnTouchListener(
			new View.OnTouchListener(){
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					InputMethodManager imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					// Returning false leaves the event unconsumed, so the ScrollView still
					// scrolls.
					return false;
				}
		});
    }
    
    // Enable Create button only if the Name edittext is not empty
    private final TextWatcher TYPE_SENSOR = new TextWatcher() {

		@Override
	    public void afterTextChanged(Editable s) {}

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    	// Any character, even a space, enables the button; deleting the last one disables it
	    	// again.
	    	if (s.length() > 0) {
	    		mCreateButton.setEnabled(true);
	    	} else {
	    		mCreateButton.setEnabled(false);
	    	}
	    }

	};
    
    private View.OnClickListener mGenerateQRCodebtnListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			EditText nameEditText = (EditText) findViewById(R.id.qr_personal_name);
			
			// hide the keyboard after pressing the Create button
			InputMethodManager imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard before the empty check, so it also closes when the toast appears.
			imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
			
			// user must enter a name
			if (nameEditText.getText().toString().equals("")) {
				Toast toast = Toast.makeText(QRPersonalBuilderActivity.this, QRPersonalBuilderActivity.this.getString(R.string.qr_code_builder_please_enter_name), Toast.LENGTH_SHORT);
				toast.show();
				// Leaves without saving or encoding anything.
				return;
			}
			
            EditText numberEditText = (EditText) findViewById(R.id.qr_personal_number);
            EditText emailEditText = (EditText) findViewById(R.id.qr_personal_email);
            EditText webEditText = (EditText) findViewById(R.id.qr_personal_url);
            EditText addr1EditText = (EditText) findViewById(R.id.qr_personal_address1);
            EditText addr2EditText = (EditText) findViewById(R.id.qr_personal_address2);
            EditText noteEditText = (EditText) findViewById(R.id.qr_personal_note);
            // The starting capacity of 100 is only a hint; the builder grows for longer input.
            StringBuilder builder = new StringBuilder(100);
            builder.append("MECARD:");
            // Each call adds nothing when the field is blank, so empty fields never appear in the
            // string.
            builder.append(preparePersonalInfoForQRCode("N:", nameEditText.getText().toString()));
            builder.append(preparePersonalInfoForQRCode("TEL:", numberEditText.getText().toString()));
            builder.append(preparePersonalInfoForQRCode("EMAIL:", emailEditText.getText().toString()));
            builder.append(preparePersonalInfoForQRCode("URL:", webEditText.getText().toString()));
            // Joins the two address lines with a newline. If both are empty, the newline trims
            // away and ADR is left out.
            String address = addr1EditText.getText().toString() + '\n' +
    			addr2EditText.getText().toString();
            builder.append(preparePersonalInfoForQRCode("ADR:", address));
            builder.append(preparePersonalInfoForQRCode("NOTE:", noteEditText.getText().toString()));
            // The closing semicolon follows the last field's own one, so a record ends with two,
            // for example MECARD:N:Ann;TEL:555;;
            builder.append(';');
            
            // Save QR Code to local database
            DatabaseHelper.getInstance(QRPersonalBuilderActivity.this)
            	.addCreatedQR(builder.toString(), nameEditText.getText().toString(), 
            			getResources().getString(R.string.qr_personal_subtitle));
            
            // Tracking
            TrackingUtils.TrackingEvent event = (new TrackingUtils(QRPersonalBuilderActivity.this)).new TrackingEvent();
			// Every builder screen uses the same event type, and the type data names which one,
			// here personal.
			event.eventType = "ANDR.QR_CODE_GENERATE";
			event.addEventData("type", "personal"); // type of QR Code
			TrackingService.trackEvent(event);
			
            // Start generating QR Code
            Intent qrIntent = new Intent(QRPersonalBuilderActivity.this, QRCodeEncodeActivity.class);	
    	    qrIntent.setAction("com.ebay.redlaser.ENCODE");
    	    qrIntent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
    	    // The full MECARD string is encoded, while ENCODE_DISPLAY_DATA carries only the name
    	    // to show.
    	    qrIntent.putExtra("ENCODE_DATA", builder.toString());
    	    qrIntent.putExtra("ENCODE_DISPLAY_DATA", nameEditText.getText().toString());
    	    startActivity(qrIntent);
			
		}
	};
	
	/**
	 * Returns code plus the escaped value plus a semicolon, or an empty string when the trimmed
	 * field is empty. For example, "TEL:" with " 555 " gives "TEL:555;".
	 */
	static String preparePersonalInfoForQRCode(final String code, String field) {
		StringBuilder builder = new StringBuilder(20);

		String newField = trim(field);
		if (newField != null) {
			builder.append(code).append(escapeMECARD(newField)).append(';');
		}
		
		return builder.toString();
	}
	
	/**
	 * Turns null, empty or all-whitespace input into null, so callers need only one check to drop
	 * a field.
	 */
	private static String trim(String value) {
		if (value == null) {
		      return null;
		    }
		    value = value.trim();
		    return value.length() == 0 ? null : value;
	}
	
	private static String escapeMECARD(String input) {
	    // Input with neither colon nor semicolon is returned unchanged, with no copy made.
	    if (input == null || (input.indexOf(':') < 0 && input.indexOf(';') < 0)) {
	      return input;
	    }
	    int length = input.length();
	    StringBuilder result = new StringBuilder(length);
	    for (int i = 0; i < length; i++) {
	      char c = input.charAt(i);
	      // Puts a backslash before each colon or semicolon, since these are MECARD separators.
	      // For example, a;b becomes a\;b.
	      if (c == ':' || c == ';') {
	        result.append('\\');
	      }
	      result.append(c);
	    }
	    return result.toString();
	  }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the window that onCreate added.
		ViewServer.get(this).removeWindow(this);
	}
}
