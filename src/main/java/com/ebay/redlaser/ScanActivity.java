/*
 * Runs the barcode scanning screen on top of BarcodeScanActivity. It chooses which barcode types
 * the scanner decodes, wires the overlay buttons, and reacts to scan status updates from the base
 * class. In single mode the first found barcode goes to doneScanning. That method sends QR codes
 * to the QR or admin screen, and writes other codes to history before opening product details or
 * returning a result to the caller. In multi-scan mode each newly found barcode goes to
 * doneSingleMultiScan, which records it and queues a product lookup on the shared APITaskExecutor;
 * DownloadProdInfoTask then writes a further history row with the fetched title and image.
 * Tracking, location and notification services are bound in onStart and unbound in onStop.
 */
package com.ebay.redlaser;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ebay.redlaser.common.Constants;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.common.DensityMetricAccessor;
import com.ebay.redlaser.common.RedLaserApplication;
import com.ebay.redlaser.home.HomeActivity;
import com.ebay.redlaser.list.ListActivity;
import com.ebay.redlaser.location.LegacyLocationService;
import com.ebay.redlaser.notification.RLNotificationService;
import com.ebay.redlaser.product.ProdInfoResultsParser;
import com.ebay.redlaser.product.ProductDetailsActivity;
import com.ebay.redlaser.product.ProductInfo;
import com.ebay.redlaser.qrcode.QRCodeActivity;
import com.ebay.redlaser.results.ResultHandler;
import com.ebay.redlaser.results.ResultHandlerFactory;
import com.ebay.redlaser.search.ManualEntryActivity;
import com.ebay.redlaser.search.UpcUtility;
import com.ebay.redlaser.settings.AdminPanelActivity;
import com.ebay.redlaser.settings.SettingsActivity;
import com.ebay.redlaser.settings.SettingsHelpActivity;
import com.ebay.redlaser.tasks.AbstractNetworkAsyncTask;
import com.ebay.redlaser.tasks.AsyncTaskObject;
import com.ebay.redlaser.tasks.ProductTaskParameters;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.PlaySound;
import com.ebay.redlaser.utils.Util;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;
import com.ebay.redlasersdk.BarcodeResult;
import com.ebay.redlasersdk.BarcodeScanActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResultType;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

/**
 * Implements IAPITaskExecutor so the activity can be passed as the callback target of its own
 * APITaskExecutor; isActive reports whether the screen is resumed, and the other two callbacks are
 * empty.
 */
public final class ScanActivity extends BarcodeScanActivity implements IAPITaskExecutor{

	private String TAG = ScanActivity.class.getSimpleName();

	/**
	 * Read once when the activity is constructed; the layout choice and every use of the count
	 * text, home button and light button are gated on this being at least 8.
	 */
	int mCurrentApiVersion = Build.VERSION.SDK_INT;

	Display mDisplay;

	View mOverlayView;

	/**
	 * multiscanCountTextView, scanHomeBtn and lightButton are looked up only when
	 * mCurrentApiVersion is 8 or more, so they stay null otherwise and each use sits behind the
	 * same check.
	 */
	TextView multiscanCountTextView;
	Button multiScanButton;
	Button helpButton;
	Button lightButton;
	LinearLayout scanHomeBtn;
	TextView hintTextView;

	Button manualSearchButton;

	/**
	 * Only compared inside onCreate; getOrientationSetting returns the portrait literal directly
	 * rather than this field.
	 */
	String mRequestedOrientation;

	/**
	 * Toggled by the multi-scan button; while false, the first status update that carries found
	 * barcodes ends the screen through doneScanning.
	 */
	private boolean isMultiScan = false;

	/**
	 * Overwritten on every status update with the set under the FoundBarcodes key, so it mirrors
	 * the scanner's cumulative results instead of being filled here; it becomes null if the map
	 * lacks that key.
	 */
	private HashSet<BarcodeResult> mAllResults = new HashSet<BarcodeResult>();
	
	/**
	 * Last cumulative count seen in multi-scan mode, used only in toggle tracking events; after
	 * three distinct barcodes it is 3, and switching multi-scan off then reports count 3. It is
	 * not reset when the mode is toggled.
	 */
	private int mMultiScanCount = 0;
	
	/**
	 * One executor shared by every downloadProdInfo call; each call adds one task and triggers
	 * execution. onPause destroys it unless the activity is finishing.
	 */
	APITaskExecutor mTaskExecutor = new APITaskExecutor(this, this);
    
    /**
     * True between onResume and onPause; read through isActive.
     */
    private boolean mIsActive = false;
    
    /**
     * The connection callbacks do nothing; binding with BIND_AUTO_CREATE in onStart creates each
     * service if it is not already running, and onStop unbinds all three.
     */
    private ServiceConnection mTrackingConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder binder) {
	    }
	    public void onServiceDisconnected(ComponentName className) {
	    }
	};
	
	private ServiceConnection mLocationConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder binder) {
	    }
	    public void onServiceDisconnected(ComponentName className) {
	    }
	};

	private ServiceConnection mNotificationsConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder binder) {
	    }
	    public void onServiceDisconnected(ComponentName className) {
	    }
	};	
	
	/**
	 * mBarcode and mBarcodeType hold the barcode handled by doneSingleMultiScan; the no-argument
	 * processQRCode reads mBarcode, so it must be set first.
	 */
	private String mBarcode;
	private int mBarcodeType;
	public static final String INTENT_MULTI_SCAN = "intent_multi_scan";
	/**
	 * Screen density in dpi, read in onCreate; it goes into the prodinfo URL and the cache file
	 * name, so each density gets its own cache name.
	 */
	private int mDpi;

	@Override
	public void onCreate(Bundle icicle) {
		// Assigned before super.onCreate; the layout branch below compares against the same
		// literal, so the portrait branch is always taken.
		mRequestedOrientation = "orientationPortrait";

		super.onCreate(icicle);
		mDpi = DensityMetricAccessor.getInstance().getDensityDpi(this);

		// Select the barcode types to scan
		enabledTypes.setUpce(true);
		// With these settings only UPC-E, EAN-8, EAN-13 and QR code decoding are requested from
		// the scanner.
		enabledTypes.setEan2(false);
		enabledTypes.setEan5(false);
		enabledTypes.setEan8(true);
		enabledTypes.setEan13(true);
		enabledTypes.setQRCode(true);
		enabledTypes.setCode128(false);
		enabledTypes.setCode39(false);
		enabledTypes.setCode93(false);
		enabledTypes.setDataMatrix(false);
		enabledTypes.setITF(false);
		enabledTypes.setRSS14(false);
		enabledTypes.setSticky(false);
		enabledTypes.setCodabar(false);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		// API level 8 and above gets the portrait layout and older devices get the landscape one;
		// on older devices the views looked up under the API 8 check below are never touched.
		if (mRequestedOrientation.equals("orientationPortrait")) {
			if (mCurrentApiVersion >= 8) {
				setContentView(R.layout.scan_screen_portrait);
			}
			else {
				setContentView(R.layout.scan_screen_landscape);
			}
		}

		// The content root serves as the overlay, so the buttons are found inside whichever layout
		// was set above.
		mOverlayView = (ViewGroup) findViewById(android.R.id.content);
		manualSearchButton = (Button) mOverlayView.findViewById(R.id.button_manual_search);
		manualSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap logs a tracking event before opening manual entry.
				TrackingUtils.TrackingEvent event =  new TrackingUtils(ScanActivity.this).new TrackingEvent();
				event.eventType = "ANDR.TAPPED_MANUAL";
				TrackingService.trackEvent(event);  				
				
				Intent manualIntent = new Intent(ScanActivity.this, ManualEntryActivity.class);
				startActivity(manualIntent);
			}
		});

		multiScanButton = (Button) findViewById(R.id.button_multi_scan);
		multiScanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isMultiScan) {
					TrackingUtils.TrackingEvent event =  new TrackingUtils(ScanActivity.this).new TrackingEvent();
					event.eventType = "ANDR.TOGGLE_MULTI_SCAN";
					event.addEventData("value", "off");
					event.addEventData("count", String.valueOf(mMultiScanCount));
					TrackingService.trackEvent(event);

					// An empty set means nothing was found, so only the button state is reset; on
					// devices below API 8 there is no count text and the button label is restored
					// instead. Otherwise doneMultiScan ends the session.
					if (mAllResults.size() == 0) {
						isMultiScan = false;
						if (mCurrentApiVersion >= 8) {
							multiScanButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.multiscan, 0, 0, 0);
							multiscanCountTextView.setVisibility(View.GONE);
						}
						else {
							multiScanButton.setText(R.string.button_multiscan);
						}
					}
					else {
						doneMultiScan();
					}
				}
				else {
					TrackingUtils.TrackingEvent event =  new TrackingUtils(ScanActivity.this).new TrackingEvent();
					event.eventType = "ANDR.TOGGLE_MULTI_SCAN";
					event.addEventData("value", "on");
					event.addEventData("count", String.valueOf(mMultiScanCount));
					TrackingService.trackEvent(event);
					
					// Devices below API 8 show the count in the button label, e.g. Done(0), which
					// onScanStatusUpdate later changes to Done(2) after two barcodes.
					isMultiScan = true;
					if (mCurrentApiVersion >= 8){
						multiScanButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.multiscanon, 0, 0, 0);
						multiscanCountTextView.setText("0");
						multiscanCountTextView.setVisibility(View.VISIBLE);
					} else {
						multiScanButton.setText("Done(0)");
					}
				}
			}
		});

		helpButton = (Button) findViewById(R.id.button_help);
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TrackingUtils.TrackingEvent event =  new TrackingUtils(ScanActivity.this).new TrackingEvent();
				event.eventType = "ANDR.TAPPED_HELP";
				TrackingService.trackEvent(event); 
				
				Intent helpIntent = new Intent(ScanActivity.this, SettingsHelpActivity.class);
				startActivity(helpIntent);
			}
		});

		hintTextView = (TextView) findViewById(R.id.hint_text);
		
		// Set up views that only exist for API level 8 and above
		if (mCurrentApiVersion >= 8) {
			multiscanCountTextView = (TextView) findViewById(R.id.multiscanCountTextView);
			scanHomeBtn = (LinearLayout) findViewById(R.id.scanHomeBtn);
			scanHomeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			lightButton = (Button) findViewById(R.id.button_light);
			lightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The torch state is read back after setting it, so the icon follows what
					// getTorch reports; if the switch did not take effect, the icon stays as it
					// was.
					boolean torch = getTorch();

					setTorch(!torch);

					if (getTorch()) {
						lightButton.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.lighton, 0, 0, 0);
					}
					else {
						lightButton.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.light, 0, 0, 0);
					}
				}
			});
			
		}
		
		 // Registers the window with ViewServer; onResume marks it focused and onDestroy removes
		 // it.
		 ViewServer.get(this).addWindow(this);
	}

	@Override
	protected void onPause() {		
		super.onPause();
		mIsActive = false;
		// The executor is torn down only on a plain pause. When finish() is the cause, isFinishing
		// is true and it is kept, so a lookup queued just before finish() in doneScanning can
		// still run.
		if (!isFinishing()) mTaskExecutor.destroyTaskExecutor();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsActive = true;

		ViewServer.get(this).setFocusedWindow(this);
	
		if (mCurrentApiVersion >= 8) {
			// lightButton exists only on API 8 and above, hence the guard; torch availability is
			// checked again on every resume.
			lightButton.setEnabled(isTorchAvailable());
		}
	}

	@Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, TrackingService.class), mTrackingConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, LegacyLocationService.class), mLocationConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, RLNotificationService.class), mNotificationsConnection, Context.BIND_AUTO_CREATE);
    }
	
	@Override
    protected void onStop() {
        super.onStop();
        unbindService(mTrackingConnection);
        unbindService(mLocationConnection);
        unbindService(mNotificationsConnection);
    }
	
    
    @Override
	public void onBackPressed() {
		// Back finishes the screen without setting a result.
		finish();
	}

	/* SCAN CALLBACKS */

	@Override
	protected void onError(int error) {
		Log.d(TAG,"Received an error from the Camera.");
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onScanStatusUpdate(Map<String, Object> scanStatus) {
		// Counts come from this cumulative FoundBarcodes set, while the beep and the per-barcode
		// processing below use the NewFoundBarcodes set.
		mAllResults = (HashSet<BarcodeResult>) scanStatus.get("FoundBarcodes");

		if (mAllResults != null && mAllResults.size() > 0) {
			
			HashSet<BarcodeResult> newResults = (HashSet<BarcodeResult>) scanStatus.get("NewFoundBarcodes");
			
			// newResults is read without a null check, so the status map must carry
			// NewFoundBarcodes whenever FoundBarcodes is non-empty.
			if (newResults.size() > 0) {
				// play sound
				PlaySound.play(this, R.raw.beep);
			}
			
			String foundText = mAllResults.size()  + " Barcodes Found";
			Log.d(TAG, foundText);

			// Outside multiscan mode, finish with the first result
			if (isMultiScan == false) {
				doneScanning();
				return;
			}

			if (mCurrentApiVersion >= 8) {
				// For example, after a third distinct barcode the counter shows 3 on API 8 and
				// above, or the button reads Done(3) on older devices.
				multiscanCountTextView.setText(String.valueOf(mAllResults.size()));
			}
			else {
				multiScanButton.setText("Done(" + mAllResults.size() + ")");
			}
			
			mMultiScanCount = mAllResults.size();

			// Each new barcode is processed as it arrives, so in multi-scan mode history rows and
			// lookups happen during the session, not when it ends.
			Iterator<BarcodeResult> itr = newResults.iterator();
			while(itr.hasNext()) {
				BarcodeResult b = (BarcodeResult)itr.next();
				doneSingleMultiScan(b);
			}			
		}

		// Guidance level 1 sets the hint text to the guidance string; a missing Guidance key
		// leaves the hint untouched.
		Integer guidanceLevel = (Integer) scanStatus.get("Guidance");
		if (guidanceLevel != null) {
			if (guidanceLevel == 1 ) {
				hintTextView.setText(getResources().getText(R.string.guidance_string));
			}
			else if (guidanceLevel == 2) {
				BarcodeResult partialBarcode = (BarcodeResult) scanStatus.get("PartialBarcode");
				String barcodeString = partialBarcode.barcodeString;
			}
		}
	}

	/*
	 * Methods that are required to implement from BarcodeScanActivity
	 */

	
	@Override
	public String getOrientationSetting() {
		// Always portrait, independent of mRequestedOrientation.
		return "orientationPortrait";
	}

	@Override
	protected void doneScanning() {

		// Returns early when nothing was found, because the iterator below needs at least one
		// element.
		if (mAllResults == null || mAllResults.size() == 0) {
			return;
		}

		Bundle icicle = getIntent().getExtras();
		// The caller's scanRequestCode extra, or -1 when there are no extras. A value of 3 selects
		// the list flow: QR codes set the list QR flag and close, and other codes are added to the
		// named list and returned as a result.
		int code = -1;
		
		if(icicle != null)
			code =  icicle.getInt("scanRequestCode");

		/* Iterate through the set and just grab the first barcode result */
		Iterator<BarcodeResult> itr = mAllResults.iterator();
		// HashSet order is unspecified, so when several barcodes were found, any one of them may
		// be picked here.
		BarcodeResult barcodeResult = (BarcodeResult) itr.next();

		final String barcode = barcodeResult.barcodeString;
		final int barcodeType = barcodeResult.barcodeType;
		
		Log.d(TAG, "barcodeType = " + barcodeType + " barcode = '" + barcode + "'");		

		// 16 is the QR code barcode type
		if (barcodeType == 16) {
			Log.d(TAG, "***** WE HAVE A QR CODE *****");
			if(code == 3) {
				ListActivity.setIsAddingQR(true);
				finish();
			}
			else
				processQRCode(barcode);
		}
		else {
				// History row for the scan, written before any lookup; the stored barcode passes
				// through UpcUtility.validateCode, while lookups and results use the raw string.
				ContentValues cv = new ContentValues();
				cv.put("barcode", UpcUtility.validateCode(barcode));
				cv.put("type", barcodeType);
				cv.put("action", "scanned");

			// German locales get the check-prices subtitle; every other language gets the sample
			// subtitle.
			if(Locale.getDefault().getLanguage().equals(Locale.GERMAN.getLanguage()))
				cv.put("subtitle",getString(R.string.click_to_check_prices));
			else
				cv.put("subtitle",getString(R.string.sampleSubtitle));

			// The returned history row id is what gets linked into a list, and it is passed back
			// as dbKey on the default path.
			long rowId = DatabaseHelper.getInstance(this).insertHistory(cv, true, true);
			
			if(code == 3) {
				// Extras are read again without a null check; this holds because code can only be
				// 3 when extras were present. With no list name, nothing is queued and no result
				// is set, yet the screen still finishes.
				String listName = getIntent().getExtras().getString("searchIntoListName");
				if(listName != null) {
					// Here dbKey is the key returned by addItemsToList, whereas the default path
					// returns the history row id.
					long dbKey = DatabaseHelper.getInstance(this).addItemsToList(null, new long[]{rowId}, listName, true);
					downloadProdInfo(barcode, barcodeResult.getBarcodeType());
					Intent resultIntent = new Intent();
					resultIntent.setAction(barcode);
					resultIntent.putExtra("barcode_type", barcodeResult.getBarcodeType());
					resultIntent.putExtra("dbKey", dbKey);
					setResult(Activity.RESULT_OK, resultIntent);
				}
			}
			else if (SettingsActivity.getPref(this, "pref_auto_search") == 1) {

				// When the auto search preference is 1, product details open directly, no lookup
				// is queued here, and the application flag is set before the start.
				Intent resultsIntent = new Intent(this, ProductDetailsActivity.class);
				resultsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				resultsIntent.putExtra("barcode", barcode);
				resultsIntent.putExtra("barcode_type", barcodeType);
				resultsIntent.putExtra("new", true);
				resultsIntent.putExtra("do_update_date", true);
				RedLaserApplication app = (RedLaserApplication) getApplication();
				app.setIsLoadProdDetailsFromScan(true);
				startActivity(resultsIntent);
			}
			else {
				// Default path: queue a background lookup, then hand the barcode back as the
				// intent action together with its type and history row id.
				downloadProdInfo(barcode, barcodeResult.getBarcodeType());
				Intent resultIntent = new Intent();
				resultIntent.setAction(barcode);

				resultIntent.putExtra("barcode_type", barcodeResult.getBarcodeType());
				resultIntent.putExtra("dbKey", rowId);
				setResult(Activity.RESULT_OK, resultIntent);
			}
			// Reached by every non-QR path, including the list path with no list name.
			finish();
		}
	}

	/**
	 * Builds the prodinfo URL from the common API parameters plus the URL-encoded barcode, the
	 * barcode type and the density; barcode 0123 at 480 dpi gets the cache name
	 * 0123-480-prodtitle.txt. A malformed URL is only logged, and no task is queued.
	 */
	private void downloadProdInfo(final String barcode, final String bType) {

		try
		{
            // create API task parameters
            ProductTaskParameters params = new ProductTaskParameters();
            params.barcode = barcode;
            params.url = new URL(Util.getAPICommonParams("prodinfo", this) + "&barcode=" + Uri.encode(barcode) + "&btype=" + bType + "&dpi=" + String.valueOf(mDpi));
            params.isRLService = true;
            params.bType = bType;
            params.cacheFileName = barcode + "-" + mDpi + "-" + "prodtitle.txt";
            DownloadProdInfoTask task = new DownloadProdInfoTask(this);
            AsyncTaskObject obj = new AsyncTaskObject(params, task);

            // Execute API call using Task Executor
            mTaskExecutor.addAPICall(obj);
            // Execution is triggered right after each add, so every call starts the shared queue.
            mTaskExecutor.executeAPICalls();
		}
		catch(MalformedURLException ex)
		{
			ex.printStackTrace();
		}
	}
	  // AsyncTask to download product information ("prodinfo") from the RedLaser service
    private class DownloadProdInfoTask extends AbstractNetworkAsyncTask
    {
        public DownloadProdInfoTask(Activity activity){
            super(activity);
        }

    	@Override
    	protected Object parseResponse(Object result) throws ParseException, JSONException
    	{
            // An IOException from the parser yields null, which onPostExecute handles like a
            // failed lookup.
            ProductInfo prodInfo = null;
            try {
                prodInfo = new ProdInfoResultsParser().parseProdInfoResult((String)result);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return prodInfo;
    	}

    	@Override
    	protected void onPostExecute(Object result)
    	{
    		// A null result still writes a history row, with the raw barcode as title and the
    		// tap-to-search subtitle; a parsed result writes its title, localized subtitle and
    		// image URL.
    		ProductInfo prod = (ProductInfo)result;
    		long rowId;
    		if(result == null)
    		{
    			ContentValues cv = new ContentValues();

    			cv.put("barcode", UpcUtility.validateCode(((ProductTaskParameters)mParameters).barcode));
    			cv.put("title", ((ProductTaskParameters)mParameters).barcode);
        		cv.put("subtitle",getString(R.string.tap_to_search));
    			cv.put("action", "scanned");

                // These rows pass false as the second insertHistory flag, while the scan-time rows
                // pass true; what the flag does is decided inside DatabaseHelper.
                rowId =  DatabaseHelper.getInstance(ScanActivity.this).insertHistory(cv, false, true);
    		}
    		else
    		{
        		Log.d(TAG, "Adding barcode: " + prod.getEan() + ", image: " + prod.getImageUrl());

    			ContentValues cv = new ContentValues();

    			cv.put("barcode", UpcUtility.validateCode(((ProductTaskParameters)mParameters).barcode));
    			cv.put("title", prod.getTitle());
    			if(Locale.getDefault().getLanguage().equals(Locale.GERMAN.getLanguage()))
                    cv.put("subtitle",getString(R.string.click_to_check_prices));
    			
    			else
    				cv.put("subtitle",getString(R.string.sampleSubtitle));
    			cv.put("imageurl", prod.getImageUrl());
    			cv.put("action", "scanned");

                rowId = DatabaseHelper.getInstance(ScanActivity.this).insertHistory(cv, false, true);
    		}

    		/* If a list name was passed in, add the item to that list. */

    		if(getIntent()!= null && getIntent().getExtras() != null)
    		{
    			// When the extras name a list, the new row is added to it and
    			// intent_list_db_update is sent through LocalBroadcastManager.
    			String listName = getIntent().getExtras().getString("searchIntoListName");

    			if(listName != null)
    			{
    	            DatabaseHelper.getInstance(ScanActivity.this).addItemsToList(null, new long[]{rowId}, listName, true);

                    Intent intent = new Intent();
                    intent.setAction("intent_list_db_update");
                    
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    			}

    			// super.onPostExecute runs only when the activity's intent has extras.
    			super.onPostExecute(result);
    		}

    	}



    }

	/**
	 * Handles one barcode during multi-scan without finishing the screen. QR codes are recorded
	 * through processQRCode; other codes queue a lookup and write a scan-time history row, which
	 * is added to the named list when the request code is 3.
	 */
	private void doneSingleMultiScan(BarcodeResult b) {
		Bundle icicle = getIntent().getExtras();
		int code = -1;
		if(icicle != null)
			code =  icicle.getInt("scanRequestCode");

		// Kept in fields because the no-argument processQRCode reads mBarcode.
		mBarcode = b.barcodeString;
		mBarcodeType = b.barcodeType;

		Log.d(TAG, "barcode type = " + mBarcodeType);
		if (mBarcodeType == 16) {

			// An admin-panel code still opens the panel and finishes the screen here, which ends
			// the multi-scan session.
			processQRCode();
			if(code == 3) {
				ListActivity.setIsAddingQR(true);
			}

		}
		else {
			// Otherwise, call the prod info API service
			downloadProdInfo(b.barcodeString, b.getBarcodeType());
			Log.d(TAG, "Adding to DB and making prodinfo call");

			ContentValues cv = new ContentValues();

			cv.put("barcode", UpcUtility.validateCode(mBarcode));
			cv.put("type", mBarcodeType);
			cv.put("action", "scanned");

			if(Locale.getDefault().getLanguage().equals(Locale.GERMAN.getLanguage()))
				cv.put("subtitle",getString(R.string.click_to_check_prices));
			else
				cv.put("subtitle",getString(R.string.sampleSubtitle));

			long rowId = DatabaseHelper.getInstance(this).insertHistory(cv, true, true);
			
			if(code == 3) {
				// Extras are known to exist at this point because code is only 3 when they were
				// read.
				String listName = getIntent().getExtras().getString("searchIntoListName");
				if(listName != null) {

					DatabaseHelper.getInstance(this).addItemsToList(null, new long[]{rowId}, listName, true);
				}
			}

		}
	}

	/**
	 * Ends multi-scan by opening home with tab_num 1; CLEAR_TOP removes activities above an
	 * existing home instance in its task.
	 */
	private void doneMultiScan() {
		Intent intent = new Intent(this, HomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		intent.putExtra("tab_num", 1);
		
		startActivity(intent);

		finish();
	}

	/**
	 * Wraps the barcode in a ZXing Result so ResultHandlerFactory can classify it; the bytes use
	 * the platform default charset and no result points are given.
	 */
	private void processQRCode() {

		/* Create an instance of ZXing code */
		final Result result = new Result(mBarcode, mBarcode.getBytes(), null,
				BarcodeFormat.QR_CODE);

		// The admin code opens the panel instead of writing a history row.
		if (mBarcode.equals(Constants.ADMIN_PANEL_CODE)) {
			openAdminPanel();
		}
		else {
			final ResultHandler rh = ResultHandlerFactory.makeResultHandler(this, result);

			ContentValues cv = new ContentValues();
			cv.put("barcode", mBarcode);
			// The imageurl column receives a localized type label from qrTypeForResult rather than
			// a URL, and type 16 marks the row as a QR code.
			cv.put("title", String.valueOf(rh.getDisplayContents()));
			cv.put("subtitle", getResources().getString(R.string.tap_to_view));
			cv.put("imageurl", qrTypeForResult(rh));
			cv.put("type", 16);
			cv.put("action", "scanned");

			DatabaseHelper.getInstance(this).insertHistory(cv, true, true);
			

		}
	}

	/* Open the QR code screen for a single scanned QR code */

	private void processQRCode(String barcode) {
		Log.d(TAG, "processing QR code");

		// Unlike the multi-scan variant, this writes no history row; it opens the QR screen with
		// the raw string and finishes.
		if (barcode.equals(Constants.ADMIN_PANEL_CODE)) {
			openAdminPanel();
		}
		else {
			Intent i = new Intent(this, QRCodeActivity.class);
			i.putExtra(QRCodeActivity.QRString, barcode);
			startActivity(i);
			finish();
		}
	}

	/**
	 * Both callers reach this from a QR scan, and the scan screen finishes right after opening the
	 * panel.
	 */
	private void openAdminPanel() {
		Intent i = new Intent(this, AdminPanelActivity.class);
		startActivity(i);
		finish();
	}

	/**
	 * Maps the ZXing parsed type to a localized label; any type not listed, such as plain text,
	 * falls back to the text label, so every branch returns a string.
	 */
	private String qrTypeForResult(ResultHandler rh) {
		String rv = null;
		final ParsedResultType rt = rh.getType();

		if (rt.equals(ParsedResultType.ADDRESSBOOK)) {
			rv = getResources().getString(R.string.qr_code_contact);
		}
		else if (rt.equals(ParsedResultType.CALENDAR)) {
			rv = getResources().getString(R.string.qr_code_event);
		}
		else if (rt.equals(ParsedResultType.EMAIL_ADDRESS)) {
			rv = getResources().getString(R.string.qr_code_email);
		}
		else if (rt.equals(ParsedResultType.GEO)) {
			rv = getResources().getString(R.string.qr_code_location);
		}
		else if (rt.equals(ParsedResultType.ISBN)) {
			rv = getResources().getString(R.string.qr_code_book);
		}
		else if (rt.equals(ParsedResultType.PRODUCT)) {
			rv = getResources().getString(R.string.qr_code_product);
		}
		else if (rt.equals(ParsedResultType.SMS)) {
			rv = getResources().getString(R.string.qr_code_sms);
		}
		else if (rt.equals(ParsedResultType.TEL)) {
			rv = getResources().getString(R.string.qr_code_phone);
		}
		else if (rt.equals(ParsedResultType.URI)) {
			rv = getResources().getString(R.string.qr_code_link);
		}
		else{
			rv = getResources().getString(R.string.qr_code_text);
		}
		return rv;
	}
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // Pairs with addWindow in onCreate.
	    ViewServer.get(this).removeWindow(this);
	}

	/**
	 * Required by IAPITaskExecutor but empty; lookup results are handled in DownloadProdInfoTask
	 * instead.
	 */
	@Override
	public void onLocationFailed() {
		
	}

	@Override
	public void onResponseReceived(Object result) {
		
	}

	@Override
	public boolean isActive() {
		
		// True only between onResume and onPause.
		return mIsActive;
	}

}
