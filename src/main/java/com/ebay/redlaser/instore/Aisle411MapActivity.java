/*
 * Shows an indoor map of one store: the store is passed in as a location extra, matched against
 * the service's store list, and its map and optional product-suggestion database are downloaded
 * into the cache directory. The download steps chain one after another: a tagged location request
 * leads to onLastLocationReceived, then getStores and GetStoresTask, then DownloadMapTask, then
 * DownloadDbTask, and finally onMapBundleLoaded. When a map file already exists, onResume only
 * re-parses it with ParseBundleTask. Searching works the same way, from suggestions to a location
 * request, then GetProductsTask, then pins drawn by showProducts. The async results share bundle
 * and mAisle411Store, and they change the UI only while mIsActive is set.
 */
package com.ebay.redlaser.instore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornelix.mapsdk.map.ItemizedOverlay;
import com.lornelix.mapsdk.map.MapBundle;
import com.lornelix.mapsdk.map.MapBundleParser;
import com.lornelix.mapsdk.map.MapUtils;
import com.lornelix.mapsdk.map.MapView;
import com.lornelix.mapsdk.shopping.Product;
import com.lornelix.mapsdk.shopping.Section;
import com.ebay.redlaser.R;
import com.ebay.redlaser.deals.LocationObject;
import com.ebay.redlaser.location.ILocationConnectionListener;
import com.ebay.redlaser.location.LocationUtils;
import com.ebay.redlaser.network.DiskCache;
import com.ebay.redlaser.tasks.AbstractNetworkAsyncTask;
import com.ebay.redlaser.tasks.AsyncTaskObject;
import com.ebay.redlaser.tasks.NetworkTaskParameters;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the API task host that reports isActive and as the listener for location callbacks;
 * every network step is started from onLastLocationReceived by tag.
 */
public class Aisle411MapActivity extends Activity implements IAPITaskExecutor, ILocationConnectionListener
{	
	private static final String TAG = "Aisle411MapActivity";

    /**
     * Intent extra key for the LocationObject of the store to map. onCreate reads it
     * unconditionally, and getStores and isMatchingAddress dereference it, so the launching intent
     * must supply it.
     */
    public static final String INTENT_EXTRA_LOCATION_OBJECT = "com.ebay.redlaser.intent.LOCATION_OBJECT";

	/**
	 * Tags passed with each last-location request and matched again in onLastLocationReceived to
	 * choose which step runs next.
	 */
	private static final String TAG_GETSTORES = "getstores";
	private static final String TAG_GETSUGGESTIONSDB = "getsuggestionsdb";
	private static final String TAG_GETPRODUCTSFORKEYWORD = "getproductsforkeyword";

	/**
	 * Every endpoint name passed to getAisle411URL is appended to this base as "<name>.php?".
	 */
	private static final String AISLE411_NETWORK_BASEURL = "https://aisle411.ws/webservices2/";
	/**
	 * The partner id goes out as a plain query parameter, while the secret below is never sent; it
	 * is only appended to the string that getAisle411URL hashes into the auth value.
	 */
	private static final String AISLE411_NETWORK_PARTNERID = "YOUR_PARTNER_ID";
	private static final String AISLE411_NETWORK_PARTNERSECRET = "YOUR_PARTNER_SECRET";
	
	/**
	 * File containing cached json of the full collection of Aisle411 stores (retrieved from store lookup).
	 */
	public static final String AISLE411_CACHEFILE = "aisle411_storelocation.json";

	/**
	 * Created lazily by the search text watcher on the first non-empty input and then reused.
	 */
	Aisle411DbHelper mDbHelper;
	
	/**
	 * Shared by the whole download chain, with each phase filling one third of its 0 to 100 range:
	 * store list 0–33, map 33–66, suggestion database 66–99.
	 */
	ProgressDialog mDownloadProgressDialog;
	/**
	 * Spinner shown while a product search runs; it is not cancelable, so only showProducts or
	 * GetProductsTask's failure path dismisses it.
	 */
	ProgressDialog mProductsDialog;
	AutoCompleteTextView mTextView;
	ImageView mClearTextView;
	LinearLayout mParseProgressbar;
	Aisle411SearchAdapter mAdapter;
	/**
	 * The store from the service's list whose address matches the intent's location, set either in
	 * onResume from the cached list or by GetStoresTask; it stays null when nothing matches.
	 */
	private Aisle411StoreObject mAisle411Store;
	
	/**
	 * Parsed map content, assigned on background threads by DownloadMapTask or ParseBundleTask and
	 * read on the UI thread by onMapBundleLoaded and the product code.
	 */
	private MapBundle bundle;
	private MapView mapView;
	private ItemizedOverlay<ProductOverlay> productOverlay;

	/**
	 * Queues and runs the network tasks for the store list and product search; it is given this
	 * activity as both context and host.
	 */
	private APITaskExecutor mTaskExecutor = new APITaskExecutor(this, this);
    
    private LocationObject mStoreLocation;
	
	/**
	 * True only between onResume and onPause; each async callback checks it through isActive
	 * before touching views, so results that arrive while paused are dropped.
	 */
	private boolean mIsActive = false;	
	
	/**
	 * Get name of the IMAP file.
	 * @param context The app's context.
	 * @return Filename of the IMAP file.
	 */
	public static String getAisle411ImapFile(Context context)
	{		
		// Target of the raw map download; its existence is what onResume uses to decide between
		// re-parsing and downloading.
		return context.getCacheDir().getAbsolutePath() + File.separator + "aisle411_map.imap";
	}

	/**
	 * Get name of the map directory.
	 * @param context The app's context.
	 * @return Full path of the directory.
	 */
	public static String getAisle411MapFile(Context context)
	{		
		// Directory the map file is decompressed into; it is wiped and recreated before each
		// parse.
		return context.getCacheDir().getAbsolutePath() + File.separator + "aisle411_map";
	}

	/**
	 * Get name of the db file.
	 * @param context The app's context.
	 * @return Full path of the db file.
	 */
	public static String getAisle411DbFile(Context context)
	{		
		// Target of the suggestion database download; ParseBundleTask downloads again only when
		// this file is missing.
		return context.getCacheDir().getAbsolutePath() + File.separator + "aisle411_db";
	}

    /**
     * Wires the search box and both progress dialogs but starts no loading; all loading begins in
     * onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate start");

        setContentView(R.layout.aisle411_map_layout);

        mapView = (MapView) findViewById(R.id.mapview);

        // The search box suggests from the store's product database; a pick searches for it.
        mTextView = (AutoCompleteTextView) findViewById(R.id.search_text);
        mTextView.addTextChangedListener(SEARCH_TYPE_SENSOR);
        // Picking a suggestion starts a product search, which goes through a location request
        // tagged for products; the query is the box text, which convertToString has just filled
        // from the picked row.
        mTextView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				mProductsDialog.show();
				LocationUtils.requestLastLocation(Aisle411MapActivity.this, Aisle411MapActivity.this, TAG_GETPRODUCTSFORKEYWORD);
			}
        });
        mClearTextView = (ImageView) findViewById(R.id.search_clear);
        mClearTextView.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				mTextView.setText("");
			}
        });

        // Grab the bundled extras.
        mStoreLocation = getIntent().getExtras().getParcelable(INTENT_EXTRA_LOCATION_OBJECT);

        // Horizontal determinate dialog whose progress the three download phases share in thirds;
        // touching outside it does not close it.
        this.mDownloadProgressDialog = new ProgressDialog(this);
        this.mDownloadProgressDialog.setMessage(getResources().getString(R.string.downloading_map));
        this.mDownloadProgressDialog.setIndeterminate(false);
        this.mDownloadProgressDialog.setMax(100);
        this.mDownloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.mDownloadProgressDialog.setCanceledOnTouchOutside(false);
        
        // Cancel button and back-key cancel both close the activity, because the map screen has
        // nothing to show without the download.
        this.mDownloadProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
       	{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Aisle411MapActivity.this.mDownloadProgressDialog.dismiss();
				
				// Close the page.
				finish();
			}
       	});
        
		this.mDownloadProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Close the page.
				finish();
			}
		});
        
        this.mProductsDialog = new ProgressDialog(this);
        this.mProductsDialog.setMessage(getResources().getString(R.string.loading));
        this.mProductsDialog.setIndeterminate(false);
        this.mProductsDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.mProductsDialog.setCancelable(false);
        
        Log.d(TAG, "onCreate end");
   }
    
    @Override
	protected void onResume()
	{
		super.onResume();

		// Set before any work starts so that tasks launched below can update the UI.
		this.mIsActive = true;

		// Read the stored aisle411 database of store locations.
		DiskCache diskCache = new DiskCache(this);
		// Loads the store list that an earlier store lookup cached, so a returning user is matched
		// to a store without any network call.
		InputStream jsonISH = diskCache.getFromDisk(AISLE411_CACHEFILE);
		String json = diskCache.streamToString(jsonISH);
		if (json != null && json.length() > 0)
		{
			Aisle411StoreObject[] aisle411StoreCol = parseAisle411Stores(json);
			
			// See if there is a store location stored in the known location.
			for (int i = 0; aisle411StoreCol != null && i < aisle411StoreCol.length; ++i)
			{
				if (aisle411StoreCol[i] != null && isMatchingAddress(aisle411StoreCol[i]))
				{
					mAisle411Store = aisle411StoreCol[i];
					break;
				}
			}
		}

		// Check if map is present
    	File file = new File(Aisle411MapActivity.getAisle411ImapFile(Aisle411MapActivity.this));
		// A map file on disk is parsed again on each resume. The store-list request is made only
		// when there is no file and no bundle in memory yet.
		if (file.exists())
		{
			// Parse the bundle to empty cache and rebuild.
			ParseBundleTask task = new ParseBundleTask();
			task.execute();
		}
		else if (this.bundle == null)
		{
			LocationUtils.requestLastLocation(this, this, TAG_GETSTORES);
		}
	}
    
    @Override
    protected void onPause()
    {
        super.onPause();
        
        this.mIsActive = false;
    }
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		
		if (isActive())
		{
			finish();
		}
	}

	private void showParseMapDialog()
    {
		// The view is looked up once and cached; the click listener installed below swallows taps
		// so the map beneath cannot be used while parsing runs.
		if (this.mParseProgressbar == null)
		{
			this.mParseProgressbar = (LinearLayout) findViewById(R.id.parse_progressbar);
		}
		
		this.mParseProgressbar.setVisibility(View.VISIBLE);
		this.mParseProgressbar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Do nothing and eat the click event.
			}
		});
		this.mParseProgressbar.setSoundEffectsEnabled(false);
    }
    
    private void hideParseMapDialog()
    {
		if (this.mParseProgressbar != null)
		{
			this.mParseProgressbar.setVisibility(View.GONE);
		}
    }

    private void getStores(Location lastLocation) 
    {
    	Log.d(TAG, "getStores start");
		// The query uses the latitude and longitude from the intent's store location, stored as
		// "lat,lon", and not the device location that is passed in; for example, "37.77,-122.41"
		// gives latitude "37.77".
		String[] latlon = mStoreLocation.getLatlon().split(",");

		HashMap<String, String> params = new HashMap<String, String>();
	    params.put("latitude", latlon[0]);
	    params.put("longitude", latlon[1]);
   		// The device token is the persistent random UUID from getAisle411UUID, so every request
   		// from this install carries the same value.
   		params.put("device_token", getAisle411UUID());
   		params.put("partner_id", AISLE411_NETWORK_PARTNERID);
   		params.put("start", "0");
   		params.put("end", "10");
   		
        URL url = getAisle411URL("getstores", params);
        NetworkTaskParameters networkTaskParams = new NetworkTaskParameters();
        networkTaskParams.usesLocation = false;
        networkTaskParams.url = url;
        // Passes the same cache file name that onResume reads, and asks the task to show network
        // errors and to finish the activity when such an error is dismissed.
        networkTaskParams.cacheFileName = AISLE411_CACHEFILE;
        networkTaskParams.doShowNetworkError = true;
        networkTaskParams.doFinishOnDismissError = true;
        
        GetStoresTask task = new GetStoresTask(this);
        AsyncTaskObject object = new AsyncTaskObject(networkTaskParams, task);
        // The call is queued and the queue is run at once; the activity is passed as the host
        // whose isActive the executor consults.
        this.mTaskExecutor.addAPICall(object);
        this.mTaskExecutor.executeAPICalls();
        
        Log.d(TAG, "getStores end");
	}
    
	private Aisle411StoreObject[] parseAisle411Stores(String json)
	{
		Log.d(TAG, "parseAisle411Stores start");

		// Returns null for empty input or when there is no "stores" key. A JSON error partway
		// through is only logged: entries before the failing one are filled, the failing one is
		// empty, and the rest are null.
		Aisle411StoreObject[] out = null;
		if (json != null && json.length() != 0)
		{
			try
			{
				JSONObject root = new JSONObject(json);
				if (root.has("stores"))
				{
					JSONArray storeArray = root.getJSONArray("stores");	
					out = new Aisle411StoreObject[storeArray.length()];
					for (int i = 0; i < storeArray.length(); i++)
					{
						Aisle411StoreObject store = new Aisle411StoreObject();					
						// The entry is stored before its fields are read, and each field is set
						// only when its key is present, so absent keys leave the defaults (null
						// strings, 0 id, false search flag).
						out[i] = store;

						JSONObject storeChild = storeArray.getJSONObject(i);
						if (storeChild.has("retailer_store_id"))
							store.setRetailerStoreID(storeChild.getInt("retailer_store_id"));
						if (storeChild.has("pla_enabled_flg"))
							store.setCanSearch(storeChild.getBoolean("pla_enabled_flg"));
						if (storeChild.has("street_address_txt"))
							store.setStreetAddress(storeChild.getString("street_address_txt"));
						if (storeChild.has("zip_cd"))
							store.setZipCode(storeChild.getString("zip_cd"));
						if (storeChild.has("store_map_url"))
							store.setStoreMapUrl(storeChild.getString("store_map_url"));
					}   
				}   
			}
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			Log.d(TAG, "parseAisle411Stores end");
		}		
		return out;
	}
	
    private boolean isMatchingAddress(Aisle411StoreObject aisle411StoreObject)
    {
    	Log.d(TAG, "isMatchingAddress start");

    	boolean result = true;
		// An exact string match accepts the store at once; otherwise the addresses are compared by
		// their digits followed by the postal code.
		if (mStoreLocation.getAddress().equals(aisle411StoreObject.getStreetAddress()) == false)
		{
			/*
			 *  Since we typically don't store the address in 'clean' format, we cannot do a proper match on the street address.
			 *  As an alternative take the address and strip out all non-numeric characters and then queue them all together and compare.
			 *  We aren't checking a house to house location but rather a store to a common comparision so this is fine.
			 */
			String aisle411Address = aisle411StoreObject.getStreetAddress();
			String knownStoreAddress = mStoreLocation.getAddress();
			// For example, "123 Main St, Suite 4" with zip "94105" becomes "123494105", and "123
			// Main Street #4" with postal "94105" gives the same string, so the two match.
			aisle411Address = aisle411Address.replaceAll("[^0-9]", "");
			aisle411Address += aisle411StoreObject.getZipCode();

			knownStoreAddress = knownStoreAddress.replaceAll("[^0-9]", "");
			knownStoreAddress += mStoreLocation.getPostal();
			
			if (aisle411Address.equals(knownStoreAddress) == false)
			{
				Log.d(TAG, "isMatchingAddress end");
				result = false;
			}
		}
		
		return result;
    }

	private void getMap(String mapUrl)
	{
        HashMap<String, String> params = new HashMap<String, String>();
	    params.put("retailer_store_id", String.valueOf(mAisle411Store.getRetailerStoreID()));
   		params.put("device_token", getAisle411UUID());
   		params.put("partner_id", AISLE411_NETWORK_PARTNERID);
   		
        URL url = getAisle411URL("map", params);
        
        DownloadMapTask task = new DownloadMapTask();
        task.execute(url.toExternalForm());
	}

	private void getMapSQLiteDb(Location lastLocation)
	{
		Log.d(TAG, "getMapSqliteDb start");
		// Locale.US forces a dot as the decimal separator whatever the device locale, and the
		// pattern keeps at most five decimals, so 37.7749295 is sent as "37.77493".
		DecimalFormat formatter = new DecimalFormat("#.#####", new DecimalFormatSymbols(Locale.US));

		HashMap<String, String> params = new HashMap<String, String>();
	    params.put("latitude", String.valueOf(formatter.format(lastLocation.getLatitude())));
	    params.put("longitude", String.valueOf(formatter.format(lastLocation.getLongitude())));
	    params.put("device_token", getAisle411UUID());
	    params.put("partner_id", AISLE411_NETWORK_PARTNERID);
	    params.put("start", "0");
	    params.put("end", "10");
	    
        // Requests the suggestion database for the device location and downloads it straight to
        // the db file with DownloadDbTask.
        URL url = getAisle411URL("getsuggestionsdb", params);
        
        DownloadDbTask task = new DownloadDbTask();
        task.execute(url.toExternalForm());
        Log.d(TAG, "getMapSqliteDb end");
	}
	
    /**
     * Downloads the map file, then decompresses and parses it in the same background run.
     * mDownloadFailed tells onPostExecute to close the activity instead of showing the map.
     */
    private class DownloadMapTask extends AsyncTask<String, Integer, Void>
    {
    	private boolean mDownloadFailed = false;
    	@Override
		protected Void doInBackground(String... params)
    	{
    		int count;

    		try
    		{
    			URL url = new URL(params[0]);
    			URLConnection connection = url.openConnection();
    			connection.connect();
    			// this will be useful so that you can show a typical 0-100% progress bar
    			int fileLength = connection.getContentLength();

    			// download the file
    			InputStream input = new BufferedInputStream(connection.getInputStream());
    			OutputStream output = null;
    			try
    			{
    			// The response is streamed in 1 KB chunks into the map file path, replacing any
    			// earlier file.
    			output = new FileOutputStream(Aisle411MapActivity.getAisle411ImapFile(Aisle411MapActivity.this));

    			byte data[] = new byte[1024];
    			long total = 0;

    			while ((count = input.read(data)) != -1)
    			{
    				total += count;
    				// publishing the progress....
    				publishProgress((int) (total * 100 / fileLength));
    				output.write(data, 0, count);
    			}

    			output.flush();
    			output.close();
    			input.close();
    			}
    			finally
    			{
    				closeQuietly(output);
    				closeQuietly(input);
    			}
    		}
    		catch (MalformedURLException e)
    		{
    			e.printStackTrace();
    			mDownloadFailed = true;
    			return null;
    		}
    		catch (IOException e)
    		{
    			e.printStackTrace();
    			// The partial file is removed so that a later onResume does not find a truncated
    			// map and try to parse it.
    			new File(Aisle411MapActivity.getAisle411ImapFile(Aisle411MapActivity.this)).delete();
    			mDownloadFailed = true;
    			return null;
    		}

    		// Parsing runs only after a completed download. On a parse failure bundle stays as it
    		// was.
    		InputStream is = null;
    		try
    		{
    			is = new FileInputStream(Aisle411MapActivity.getAisle411ImapFile(Aisle411MapActivity.this));
    			// The output directory is wiped and recreated so files from a previous map cannot
    			// mix with the new one.
    			File outDir = new File(Aisle411MapActivity.getAisle411MapFile(Aisle411MapActivity.this));
    			deleteDir(outDir);
    			outDir.mkdirs();

    			MapBundleParser parser = new MapBundleParser(is, outDir);

    			parser.decompress();
    			bundle = parser.parse();
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    		}
    		finally
    		{
    			closeQuietly(is);
    		}

    		return null;
    	}
    	
    	@Override
		protected void onProgressUpdate(Integer... values)
    	{
    		super.onProgressUpdate(values);
    		
    		// Maps download progress into the middle third of the dialog: 0 gives 33, 100 gives
    		// 66.
    		mDownloadProgressDialog.setProgress(33 + (values[0].intValue()/3));
    	}

    	@Override
    	protected void onPostExecute(Void result)
    	{
    		super.onPostExecute(result);
    		
    		Log.d(TAG, "download map post execute start");
    		if (isActive())
    		{
    			if (mDownloadFailed)
    			{
    				mDownloadProgressDialog.dismiss();
    				finish();
    				return;
    			}
				// Move to the next phase if we can search on this store.
				mTextView.setVisibility(mAisle411Store.isCanSearch() ? View.VISIBLE : View.GONE);
				if (mAisle411Store.isCanSearch())
				{
					LocationUtils.requestLastLocation(Aisle411MapActivity.this, Aisle411MapActivity.this, TAG_GETSUGGESTIONSDB);
				}
				else
				{
					onMapBundleLoaded();
					mDownloadProgressDialog.setProgress(100);
					mDownloadProgressDialog.dismiss();
				}
    		}
    		Log.d(TAG, "download map post execute start");
    	}
    }
  
    /**
     * Same streaming download as the map task but written to the db file. Failures are only
     * logged, and the map is shown afterwards either way.
     */
    private class DownloadDbTask extends AsyncTask<String, Integer, Void>
    {
    	@Override
		protected Void doInBackground(String... params)
    	{
    		int count;
    		try
    		{
    			URL url = new URL(params[0]);
    			URLConnection connection = url.openConnection();
    			connection.connect();
    			// this will be useful so that you can show a typical 0-100% progress bar
    			int fileLength = connection.getContentLength();

    			// download the file
    			InputStream input = new BufferedInputStream(connection.getInputStream());
    			OutputStream output = null;
    			try
    			{
    			output = new FileOutputStream(Aisle411MapActivity.getAisle411DbFile(Aisle411MapActivity.this));

    			byte data[] = new byte[1024];
    			long total = 0;

    			while ((count = input.read(data)) != -1) 
    			{
    				total += count;
    				// publishing the progress....
    				publishProgress((int) (total * 100 / fileLength));
    				output.write(data, 0, count);
    			}

    			output.flush();
    			output.close();
    			input.close();
    			}
    			finally
    			{
    				closeQuietly(output);
    				closeQuietly(input);
    			}
    		} 
    		catch (MalformedURLException e)
    		{
    			e.printStackTrace();
    		}
    		catch (IOException e) 
    		{
    			e.printStackTrace();			
    			// Removing a partial database means ParseBundleTask's existence check requests the
    			// download again on a later resume.
    			new File(Aisle411MapActivity.getAisle411DbFile(Aisle411MapActivity.this)).delete();
    		}

    		return null;
    	}
    	
    	@Override
		protected void onPreExecute()
    	{
    		super.onPreExecute();
    	}
    	
    	@Override
		protected void onProgressUpdate(Integer... values)
    	{
    		super.onProgressUpdate(values);
    		
    		// Uses the last third of the dialog: 0 gives 66 and 100 gives 99.
    		mDownloadProgressDialog.setProgress(66 + (values[0].intValue()/3));
    	}
    	
    	@Override
		protected void onPostExecute(Void result)
    	{
    		super.onPostExecute(result);
    		Log.d(TAG, "db post execute start");
    		if (isActive())
    		{
				// Ends the download chain: the parsed bundle is shown and the shared dialog
				// closed.
				onMapBundleLoaded();
				mDownloadProgressDialog.dismiss();
    		}
    		Log.d(TAG, "db post execute end");
    	}
    }

	/**
	 * Re-parses a map file already on disk into a fresh map directory. Unlike the download path,
	 * it uses the in-page progress overlay instead of the download dialog.
	 */
	private class ParseBundleTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			if (Aisle411MapActivity.this.isActive())
			{
				Aisle411MapActivity.this.showParseMapDialog();
			}
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			InputStream is = null;
			try
			{
				is = new FileInputStream(Aisle411MapActivity.getAisle411ImapFile(Aisle411MapActivity.this));
				File outDir = new File(Aisle411MapActivity.getAisle411MapFile(Aisle411MapActivity.this));
				// The output directory is cleared first so the decompressed files come only from
				// the current map file.
				deleteDir(outDir);
				outDir.mkdirs();

				MapBundleParser parser = new MapBundleParser(is, outDir);

				parser.decompress();
				bundle = parser.parse();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				closeQuietly(is);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			if (isActive())
			{
				onMapBundleLoaded();
				
				// Its likely/possible the map was only just now loaded.  So this will be the time to download the pla db as well.
				mTextView.setVisibility(mAisle411Store != null && mAisle411Store.isCanSearch() ? View.VISIBLE : View.GONE);
				if (mAisle411Store != null && mAisle411Store.isCanSearch())
				{
					File file = new File(Aisle411MapActivity.getAisle411DbFile(Aisle411MapActivity.this));
				    // Only a missing database triggers a download; an existing one is reused as
				    // is.
				    if (!file.exists())
				    {
				    	LocationUtils.requestLastLocation(Aisle411MapActivity.this, Aisle411MapActivity.this, TAG_GETSUGGESTIONSDB);
				    }
				}
				
				// Dismissing the download dialog covers the case where it was shown by an earlier
				// download in this session.
				Aisle411MapActivity.this.mDownloadProgressDialog.dismiss();			
				Aisle411MapActivity.this.hideParseMapDialog();
			}
		}
	}
    
    /**
     * On each non-empty edit, rebuilds the suggestion adapter from a fresh cursor for the typed
     * text, and shows the clear button only while there is text.
     */
    private final TextWatcher SEARCH_TYPE_SENSOR = new TextWatcher()
    {
        @Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        	
        }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			if (s.length() > 0)
			{
				if (mAdapter != null)
				{
					// changeCursor(null) closes the previous cursor before a new one is opened for
					// the new text.
					mAdapter.notifyDataSetInvalidated();
					mAdapter.changeCursor(null);
				}
				if (mDbHelper == null)
				{
					mDbHelper = new Aisle411DbHelper(Aisle411MapActivity.this);
				}
				Cursor cursor = mDbHelper.getProductSuggestions(s.toString());
				// setAdapter
				mAdapter = new Aisle411SearchAdapter(Aisle411MapActivity.this, cursor, true);
				mTextView.setAdapter(mAdapter);

				mClearTextView.setVisibility(View.VISIBLE);
			}
			else
			{
				// INVISIBLE rather than GONE keeps the button's space, so the search box does not
				// resize as text comes and goes.
				mClearTextView.setVisibility(View.INVISIBLE);
			}
		}

        @Override
		public void afterTextChanged(Editable editable)
        {
        	
        }
    };
    
    /**
     * Builds suggestion rows from the cursor's "name" column; the same column supplies the text
     * put in the box when a row is picked.
     */
    private class Aisle411SearchAdapter extends CursorAdapter
    {
		public Aisle411SearchAdapter(Context context, Cursor c, boolean autoRequery)
    	{
    		super(context, c, autoRequery);

    	}
    	
    	@Override
		public void bindView(View view, Context context, Cursor cursor)
    	{
    		int columnIndex = cursor.getColumnIndex("name");
            String text = cursor.getString(columnIndex);

            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(text);
    	}
    	
		@Override
		public CharSequence convertToString(Cursor cursor)
		{
			int columnIndex = cursor.getColumnIndex("name");
			return cursor.getString(columnIndex);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			// Inflated without a parent and filled right away, so a new row shows its name even
			// before bindView runs.
			View view = getLayoutInflater().inflate(R.layout.aisle411_autosearch_item, null);
			TextView textView = (TextView) view.findViewById(R.id.text);

			int columnIndex = cursor.getColumnIndex("name");
			textView.setText(cursor.getString(columnIndex));
			return view;
		}
    }
    
    private void getProductsForKeyword(Location lastLocation, String keyword)
    {
    	Log.d(TAG, "getProductsForKeyword start");
        try
        {
			// URL encoding turns spaces into "+", which the next line rewrites as "%20";
			// getAisle411URL then turns that into "%2520". For example, "olive oil" is signed as
			// "olive%20oil" and sent as "olive%2520oil".
			keyword = URLEncoder.encode(keyword, "UTF-8");
			keyword = keyword.replaceAll("\\+", "%20");

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("term", keyword);
			params.put("retailer_store_id", String.valueOf(mAisle411Store.getRetailerStoreID()));
			params.put("partner_id", AISLE411_NETWORK_PARTNERID);
			params.put("device_token", getAisle411UUID());

			URL url = getAisle411URL("searchproduct", params);

			NetworkTaskParameters networkTaskParams = new NetworkTaskParameters();
			networkTaskParams.usesLocation = false;
			networkTaskParams.url = url;

			// Runs through the same executor as the store lookup; the location passed in is not
			// used in the request.
			GetProductsTask task = new GetProductsTask(this);
			AsyncTaskObject object = new AsyncTaskObject(networkTaskParams, task);
			this.mTaskExecutor.addAPICall(object);
			this.mTaskExecutor.executeAPICalls();
		}
        catch (UnsupportedEncodingException e)
        {
			e.printStackTrace();
		}
        Log.d(TAG, "getProductsForKeyword end");
	}
    
    private class GetProductsTask extends AbstractNetworkAsyncTask
    {
        public GetProductsTask(Activity callingActivity)
        {
        	super(callingActivity);
        }
        
        @Override
        protected Object parseResponse(Object data) throws ParseException, JSONException, IOException
        {
        	// Parsing needs the current bundle, so a search is useful only after a map has been
        	// loaded.
        	return ProductParser.parse((String) data, bundle);
        }
        
        @Override
        protected void onPostExecute(Object data)
        {
            super.onPostExecute(data);
            
            // Only a non-null result on an active screen draws pins; in every other case the
            // spinner is closed here so it cannot stay up.
            if (data != null && isActive())
            {
            	showProducts((ArrayList<Product>) data);
            }
            else
            {
            	mProductsDialog.dismiss();
            }
        }
    }
	
	private URL getAisle411URL(String basecall, HashMap<String, String> params)
	{
		Log.d(TAG, "getAisle411Url start");

		// Builds "base + call.php?" followed by the sorted parameters and an auth hash. For
		// example, call "getstores" with partner_id=P and device_token=T gives
		// "...getstores.php?device_token=T&partner_id=P&auth=" plus the MD5 of
		// "getstores?device_token=T&partner_id=P&" with the secret appended.
		String result = AISLE411_NETWORK_BASEURL + basecall + ".php?";
		String baseStrAuth = "";
	    // Copying into a TreeMap orders the parameters by key, so the signed string is the same
	    // whatever order the HashMap iterates in.
	    TreeMap<String, String> treeMap = new TreeMap<String, String>();
	    if (params != null)
	    {
		    Iterator<String> iterator = params.keySet().iterator();
		    while (iterator.hasNext())
		    {
		        String key = iterator.next();
		        treeMap.put(key, params.get(key));
		    }
	    }
	    
	    Set<String> keySet = treeMap.keySet();
	    Iterator<String> keySetItr = keySet.iterator();
	    while (keySetItr.hasNext())
	    {
	        String key = keySetItr.next();
	        String value = treeMap.get(key);
	        // Values are added as given, without encoding, and each pair ends with "&", so the
	        // auth parameter can follow directly.
	        baseStrAuth += (key + "=" + value + "&");
	    }

	    result += baseStrAuth;
	    
	    // The secret is added only after the query has been copied into the URL, so it is hashed
	    // but never sent.
	    baseStrAuth += AISLE411_NETWORK_PARTNERSECRET;
	    result += "auth=" + getMD5EncryptedString(basecall + "?" + baseStrAuth);
	    
	    // Runs after hashing, so the hash covers "%20" while the URL carries "%2520"; returns null
	    // if the final string is not a valid URL.
	    result = result.replaceAll("%20","%2520");
		
        URL url = null;
        try
        {
            url = new URL(result);
        }
        catch (MalformedURLException e)
        {
        	e.printStackTrace();
        }
        Log.d(TAG, "getAisle411Url end");
		return url;
	}
	
	private String getAisle411UUID()
	{
		Log.d(TAG, "getAisle411UUID start");
		// The token is created the first time it is needed and stored in private preferences, so
		// every later request from this install sends the same value.
		SharedPreferences preferences = getSharedPreferences("redlaser_prefs", Context.MODE_PRIVATE);
		String uuid = preferences.getString("com.ebay.redlaser.pref_aisle411_uuid", null);
		
		// See if we have an existing uuid already, if not then create and store one.
		if (uuid == null)
		{
			uuid = UUID.randomUUID().toString();

			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("com.ebay.redlaser.pref_aisle411_uuid", uuid);
			editor.commit();
		}

		Log.d(TAG, "getAisle411UUID end");
		return uuid;
	}

	private String getMD5EncryptedString(String encTarget)
	{
		Log.d(TAG, "getMD5EncryptedString start");
		MessageDigest mdEnc = null;
		try
		{
			mdEnc = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
			Log.d(TAG, "getMD5EncryptedString end");
			return "";
		}
		
		// The bytes come from the platform default charset; the digest is a 16-byte MD5, and an
		// empty string is returned if MD5 is unavailable.
		mdEnc.update(encTarget.getBytes());

		byte[] mdbytes = mdEnc.digest();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < mdbytes.length; i++)
		{
			// Adding 0x100 forces three hex digits and substring(1) keeps the last two, so each
			// byte keeps its leading zero: 0x0A gives 266, then "10a", then "0a". The result is 32
			// lowercase hex characters.
			sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
		}

		return sb.toString();
	}
	
    /**
     * Pushes the current bundle into the map view and turns off the compass. It is called after
     * every load path and before drawing product pins.
     */
    protected void onMapBundleLoaded()
    {
    	Log.d(TAG, "onMapBundleLoaded start");

		// Display the map content.
    	mapView.setBundle(bundle);
		mapView.getMapContoller().setCompassEnabled(false);
		
		// Asks the VM to collect garbage after the large map load.
		System.gc();

		Log.d(TAG, "onMapBundleLoaded end");
    }
	
	/**
	 * Close helper used in finally blocks; a null argument is ignored and a failed close is only
	 * logged, so streams already closed in the try block can be passed again.
	 */
	private static void closeQuietly(Closeable c)
	{
		if (c != null)
		{
			try
			{
				c.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes files and subdirectories depth-first, then the directory itself. It returns the
	 * result of that last delete, or false when the path does not exist.
	 */
	private static boolean deleteDir(File dir)
	{
		Log.d(TAG, "deleteDir start");
		if (dir.exists()) 
		{
			if (dir.isDirectory()) 
			{
				File[] children = dir.listFiles();

				for (int i = 0; i < children.length; i++) 
				{
					if (children[i].isDirectory()) 
					{
						// Recursive delete
						deleteDir(children[i]);
					}
					else
					{
						// Delete the file
						children[i].delete();
					}
				}
			}
			return dir.delete();
		}
		Log.d(TAG, "deleteDir end");
		return false;
	}
	
	
	/**
	 * Re-shows the map, drops the previous product layer and, when there are results, pins only
	 * the first product's sections; the products spinner is closed in both cases.
	 */
	private void showProducts(ArrayList<Product> products) 
	{
		Log.d(TAG, "showProducts start");
		// Display the map content.
		onMapBundleLoaded();
		
		// The old overlay is removed before a new one is made, so repeated searches do not pile up
		// pin layers.
		mapView.removeOverlay(productOverlay);
		
		if (products.size() > 0)
		{
			productOverlay = new ItemizedOverlay<ProductOverlay>();
			productOverlay.setClickable(false);
			productOverlay.setDrawable(getResources().getDrawable(R.drawable.product_pin));
			
			mapView.addOverlay(productOverlay);
	
			// Only the first product in the list is pinned, even when the search returned several.
			setProductOverlay(getProductOverlays(products.get(0)));
			
			mapView.invalidate();
		}
		
		this.mProductsDialog.dismiss();
		Log.d(TAG, "showProducts end");
	}
	

	
	private void setProductOverlay(List<ProductOverlay> overlays) 
	{
		Log.d(TAG, "setProductOverlay start");
		// Clearing first means the overlay holds exactly the given pins.
		productOverlay.clear();
		for (ProductOverlay o : overlays) 
		{
			productOverlay.add(o);
		}
		Log.d(TAG, "setProductOverlay end");
	}
	

	
	private List<ProductOverlay> getProductOverlays(Product product) 
	{
		Log.d(TAG, "getProductOverlays start");
		List<ProductOverlay> overlays = new LinkedList<ProductOverlay>();
		
		if (product != null)
		{
			// Each section with a non-zero map id becomes one pin, placed by looking up its map
			// id, location and sublocation in the current bundle; sections with map id 0 are
			// skipped.
			Set<Section> sections = product.getSections();
			
			Iterator<Section> itr = sections.iterator();
			while (itr.hasNext()) 
			{
				Section section = itr.next();
				if (section.getMapId() != 0) 
				{
					overlays.add(new ProductOverlay(MapUtils.getPointFromBundle(bundle,
							Integer.valueOf(section.getMapId()),
							Integer.valueOf(section.getLocation()),
							Integer.valueOf(section.getSublocation()))));
				}
			}
		}
		Log.d(TAG, "getProductOverlays end");
		return overlays;
	}

	private class ProgressFragmentDialog
	{
	}
	
	// Aisle411 store box from getstores call.
	private class Aisle411StoreObject
	{
		/**
		 * Filled only from the store-list JSON by parseAisle411Stores; any field whose key was
		 * missing keeps its default.
		 */
		private String streetAddress;
		private String zipCode;
		private int retailerStoreID;
		private boolean canSearch;
		private String storeMapUrl;
		
		private String getStreetAddress()
		{
			return this.streetAddress;
		}
		private void setStreetAddress(String streetAddress)
		{
			this.streetAddress = streetAddress;
		}
		
		private int getRetailerStoreID()
		{
			return this.retailerStoreID;
		}
		private void setRetailerStoreID(int retailerStoreID)
		{
			this.retailerStoreID = retailerStoreID;
		}
		private boolean isCanSearch()
		{
			return canSearch;
		}
		private void setCanSearch(boolean canSearch)
		{
			this.canSearch = canSearch;
		}

		private String getZipCode()
		{
			return zipCode;
		}
		private void setZipCode(String zipCode)
		{
			this.zipCode = zipCode;
		}
		private String getStoreMapUrl()
		{
			return storeMapUrl;
		}
		private void setStoreMapUrl(String storeMapUrl)
		{
			this.storeMapUrl = storeMapUrl;
		}
	}

	/**
	 * Fetches the store list, passes the raw response through unparsed, then picks the matching
	 * store and starts the map download.
	 */
	private class GetStoresTask extends AbstractNetworkAsyncTask
    {
        public GetStoresTask(Activity callingActivity)
        {
            super(callingActivity);
        }
        
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            
            // The download dialog is shown only if the screen is active when the lookup starts;
            // the later phases keep updating the same dialog.
            if (Aisle411MapActivity.this.isActive())
            {
    			Aisle411MapActivity.this.mDownloadProgressDialog.show();
            }
        }
        
        @Override
        protected void onProgressUpdate(Object... values)
        {
            // Store-list progress fills the first third of the dialog: 100 gives 33.
            super.onProgressUpdate(values);

            // Update the main progress dialog.
            mDownloadProgressDialog.setProgress(((Integer)values[0]).intValue()/3);
        }
        
        @Override
        protected Object parseResponse(Object data) throws ParseException, JSONException, IOException
        {
        	// Returned unchanged so onPostExecute gets the raw JSON string and runs the same parse
        	// used for the cached copy in onResume.
        	return data;
        }
        
        @Override
        protected void onPostExecute(Object data)
        {
            super.onPostExecute(data);
            
            // A null response skips matching altogether.
            if (data != null)
            {
            	Aisle411StoreObject[] aisle411StoreCol = parseAisle411Stores((String) data);
            	
            	// See if there is a store that resides close to the known store location.
				for (int i = 0; aisle411StoreCol != null && i < aisle411StoreCol.length; ++i)
				{
					// Same first-match rule as onResume, but a match here also starts the map
					// download.
					if (aisle411StoreCol[i] != null && isMatchingAddress(aisle411StoreCol[i]))
					{
						mAisle411Store = aisle411StoreCol[i];
						DownloadMapTask task = new DownloadMapTask();
						// The map comes from the store's store_map_url as given in the list, not
						// from a URL built and signed by getAisle411URL.
						task.execute(aisle411StoreCol[i].getStoreMapUrl());
		            	break;
					}
				}
				
            }
        }
    }

    /**
     * ILocationConnectionListener member.
     */
	@Override
	public void onLocationFailed()
	{
	}

	/**
     * IAPITaskExecutor member.
     */
	@Override
	public boolean isActive()
	{
		// Reports the flag set in onResume and cleared in onPause; the task executor and every
		// async callback here use it to decide whether UI updates may run.
		return this.mIsActive;
	}

	/**
     * IAPITaskExecutor member.
     */
	@Override
	public void onResponseReceived(Object result) 
	{
	}

	/**
     * ILocationConnectionListener member.
     */
	@Override
	public void onLastLocationReceived(String tag, Location location)
	{
		// Results that arrive while paused are dropped, and the step they would have started does
		// not run.
		if (isActive())
		{
			// Move on to the next step if we can search.
			if (tag.equals(TAG_GETSTORES))
			{
				// Each tag starts exactly one step: the store lookup, the suggestion database
				// download, or a product search for the current box text.
				getStores(location);
			}
			if (tag.equals(TAG_GETSUGGESTIONSDB))
			{
				getMapSQLiteDb(location);
			}
			if (tag.equals(TAG_GETPRODUCTSFORKEYWORD))
			{
				getProductsForKeyword(location, mTextView.getText().toString());
			}
		}
	}
}
