/*
 * Shows the result of one scanned QR code. The scanned text is wrapped in a zxing Result, handed
 * to a type-specific ResultHandler and recorded as a history row. If the code is a URI listed in a
 * fixed lookup table, the mapped URL is opened with a view intent and the activity finishes
 * without a layout. Otherwise the screen shows a type label, the handler's display text and up to
 * two action buttons that call back into the handler. qrTypeForResult turns the parsed type into a
 * label that is used both on screen and in the history row. The window is registered with
 * ViewServer on create, focused on resume and removed on destroy.
 */
package com.ebay.redlaser.qrcode;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.ebay.redlaser.R;
import com.ebay.redlaser.ViewServer;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.home.HomeActivity;
import com.ebay.redlaser.results.ResultHandler;
import com.ebay.redlaser.results.ResultHandlerFactory;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.URIParsedResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class QRCodeActivity extends SherlockActivity
{
    private static final String TAG = "QRCodeActivity";
    /**
     * Taken from the intent extra; it must be present, because it is dereferenced right away to
     * build the Result.
     */
    private String barcode;
    /**
     * Passed to insertHistory; it defaults to true when the extra is absent.
     */
    private boolean doUpdateDate;

    public static final String INTENT_EXTRA_DO_UPDATE_DATE = "do_update_date";
    /**
     * Extra key under which callers pass the scanned text.
     */
    public static String QRString = "qr_string";
   
    /**
     * Lookup table mapping specific scanned URLs to the URLs that should be
     * opened directly instead of showing the QR result screen.
     */
    private static final Map<String, String> mMwcUrls;
    static {
        Map<String, String> tempMap = new HashMap<String, String>();
        tempMap.put("http://rdl.sr/xshqur", "http://www.event-menu.example/order=2");
        tempMap.put("http://rdl.sr/w5e26A", "http://www.event-menu.example/order=1");
        // Made unmodifiable, so the table cannot change after class initialization.
        mMwcUrls = Collections.unmodifiableMap(tempMap);
    }
    
    @Override            
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
       Intent i = getIntent();
       
       barcode = i.getStringExtra(QRString);
       doUpdateDate = i.getBooleanExtra(INTENT_EXTRA_DO_UPDATE_DATE, true); 
       
       // Create a Result to be passed to the ResultHandler
       BarcodeFormat format = BarcodeFormat.QR_CODE;
       // Built with no result points, using the text's default-charset bytes; the format is always
       // QR_CODE, whatever was scanned.
       Result result = new Result(barcode, barcode.getBytes(), null, format);
       
       // Get ResultHandler for result so specialized data can be displayed
       ResultHandler rh = ResultHandlerFactory.makeResultHandler(this, result);
       
       // Check the result here for special QR lines that should be handled specially.
       // If we don't find anything set this to null 
       String mwcUrl = null;

       // Only URI results can match the lookup table
       if (rh.getType().equals(ParsedResultType.URI))
       {
           URIParsedResult uriResult = (URIParsedResult) rh.getResult();
           // Exact string match on the parsed URI: any variation, such as different letter case or
           // a trailing slash, yields null and leads to the normal result screen.
           mwcUrl = mMwcUrls.get(uriResult.getURI());
       }

       Log.d(TAG, "barcode = "+barcode);
       
       // The history row is written before the redirect decision, so scans that open a mapped URL
       // are recorded too.
       ContentValues cv = new ContentValues();
       cv.put("barcode", barcode);
       cv.put("title", String.valueOf(rh.getDisplayContents()));
       cv.put("subtitle", getResources().getString(R.string.tap_to_view));
       // This column receives the type label from qrTypeForResult, not an image address.
       cv.put("imageurl", qrTypeForResult(rh));
       cv.put("type", Integer.valueOf(16));
       cv.put("action", "scanned");
       DatabaseHelper.getInstance(this).insertHistory(cv, doUpdateDate, false);

       /*
        * If the lookup table returned anything non-null, then we have a match
        * and open the mapped URL instead of showing the result.
        */
       if(mwcUrl != null)
       {
               // now call the intent
               {
                   Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                       Uri.parse(mwcUrl));
                   browserIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET );
                   startActivity(browserIntent);
                   // Finishing matters because no layout was set on this path, so returning here
                   // from the viewer would show an empty activity.
                   finish();    
               }
       }
       else
       {
           setContentView(R.layout.qr_code_result);
           final ActionBar actionBar = getSupportActionBar();
           actionBar.setDisplayHomeAsUpEnabled(true);
           actionBar.setTitle(R.string.qr_code_title);   
           
           TextView qrTypeLabel = (TextView) findViewById(R.id.qr_code_result_type_label);
           qrTypeLabel.setTypeface(null, Typeface.BOLD);
           qrTypeLabel.setTextSize(25);
           qrTypeLabel.setText(qrTypeForResult(rh));
        
           TextView tv = (TextView)findViewById(R.id.qr_code_result_text_view);
           tv.setTextSize(18);
           tv.setText(rh.getDisplayContents());
           
           Button btn1 = (Button)findViewById(R.id.qr_result_button_1);
           Button btn2 = (Button)findViewById(R.id.qr_result_button_2);
           
           // Buttons fill in order: with one handler button the second is hidden, and with none
           // both are hidden. INVISIBLE keeps their layout space.
           if (rh.getButtonCount() > 0)
           {
               btn1.setText(rh.getButtonText(0));
               
               btn1.setOnClickListener(new View.OnClickListener() 
               {    
                   @Override
                   public void onClick(View v) 
                   {
                       rh.handleButtonPress(0);
                   }
               });
               
                  if (rh.getButtonCount() > 1)
                  {
                      btn2.setText(rh.getButtonText(1));
                      btn2.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            rh.handleButtonPress(1);  
                            
                        }
                    });
                  }
                  else
                  {
                      btn2.setVisibility(View.INVISIBLE);
                  }    
           }
           else
           {
               btn1.setVisibility(View.INVISIBLE);
               btn2.setVisibility(View.INVISIBLE);
           }
       }  
       ViewServer.get(this).addWindow(this);
        
    }
    
    /**
     * Checks the parsed type against a chain of cases; any type not listed, such as TEXT, falls
     * through to the plain-text label.
     */
    private String qrTypeForResult(ResultHandler rh)
    {
        String rv = "";
        ParsedResultType rt = rh.getType();
        if ( rt.equals(ParsedResultType.ADDRESSBOOK))
        {
            rv = getResources().getString(R.string.qr_code_contact);
        }
        else if (rt.equals(ParsedResultType.CALENDAR))
        {
            rv = getResources().getString(R.string.qr_code_event);
        }
        else if (rt.equals(ParsedResultType.EMAIL_ADDRESS))
        {
            rv = getResources().getString(R.string.qr_code_email); 
        }
        else if (rt.equals(ParsedResultType.GEO))
        {
            rv = getResources().getString(R.string.qr_code_location);
        }
        else if (rt.equals(ParsedResultType.ISBN))
        {
            rv = getResources().getString(R.string.qr_code_book);
        }
        else if (rt.equals(ParsedResultType.PRODUCT))
        {
            rv = getResources().getString(R.string.qr_code_product);
        }
        else if (rt.equals(ParsedResultType.SMS))
        {
            rv = getResources().getString(R.string.qr_code_sms);
        }
        else if (rt.equals(ParsedResultType.TEL))
        {
            rv = getResources().getString(R.string.qr_code_phone);
        }
        else if (rt.equals(ParsedResultType.URI))
        {
            rv = getResources().getString(R.string.qr_code_link);
        }
        else
        {
            rv = getResources().getString(R.string.qr_code_text);
        }
        
        return rv;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        
        boolean rv = false;
        switch ( item.getItemId() )
        {
        case android.R.id.home:
            // Home, bring the user to HomeActivity
            Intent intent = new Intent(this, HomeActivity.class);
            // CLEAR_TOP with NEW_TASK returns to an existing HomeActivity and finishes the
            // activities above it, rather than stacking a new copy.
            intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP |
                             Intent.FLAG_ACTIVITY_NEW_TASK );
            startActivity(intent);
            rv = true;
            break;
        default:
            rv = super.onOptionsItemSelected(item);
            break;
        }
        
        return rv;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        ViewServer.get(this).setFocusedWindow(this);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        ViewServer.get(this).removeWindow(this);
    }
}
