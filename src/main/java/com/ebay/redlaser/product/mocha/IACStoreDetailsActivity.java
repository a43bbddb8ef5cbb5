/*
 * Shows one store offer carried in an AddToCartResponse extra and drives in-app checkout from it.
 * onCreate fills the views, loads the store logo from the local merchant table or fetches it over
 * the network, and asks LocationUtils for the last location. That callback calls addToCart, whose
 * task posts to the add_to_cart endpoint, writes the token, costs and redirect into the shared
 * mAddToCartResponse, and reveals the PayPal button only when PAYPAL is offered. Tapping the
 * button opens the contact-details screen or runs GetPaypalRedirectTask, which starts the PayPal
 * screen for a result. onActivityResult then forwards the redirect URL to the submit-order screen.
 */
package com.ebay.redlaser.product.mocha;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.ebay.redlaser.R;
import com.ebay.redlaser.ViewServer;
import com.ebay.redlaser.common.BaseActionBarActivity;
import com.ebay.redlaser.common.Constants;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.common.RedLaserApplication;
import com.ebay.redlaser.history.cache.ImageWorker;
import com.ebay.redlaser.location.ILocationConnectionListener;
import com.ebay.redlaser.location.LocationUtils;
import com.ebay.redlaser.loyaltycards.Merchant;
import com.ebay.redlaser.network.SerializedNVP;
import com.ebay.redlaser.tasks.AbstractNetworkAsyncTask;
import com.ebay.redlaser.tasks.AsyncTaskObject;
import com.ebay.redlaser.tasks.DownloadMerchantsTask;
import com.ebay.redlaser.tasks.NetworkTaskParameters;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.Util;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;
import com.ebay.redlasersdk.RedLaserExtras;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IAPITaskExecutor so the APITaskExecutor built in onCreate can call back into it, and
 * ILocationConnectionListener so the location request in onCreate can deliver its result to
 * onLastLocationReceived.
 */
public class IACStoreDetailsActivity extends BaseActionBarActivity implements IAPITaskExecutor, ILocationConnectionListener
{
	private static final String			TAG						= IACStoreDetailsActivity.class.getSimpleName();

	/**
	 * Intent extra keys read in onCreate and addToCart; the add-to-cart response key is also used
	 * when launching the follow-up screens.
	 */
	public static final String			INTENT_EXTRA_ONLINE				= "online";
	public static final String			INTENT_EXTRA_ADDTOCART_RESPONSE	= "addtocart_response";
	public static final String			INTENT_EXTRA_MILO_STORE_ID			= "milo_store_id";
	/**
	 * Tag passed to requestLastLocation and checked in onLastLocationReceived, so only that
	 * request triggers addToCart.
	 */
	private static final String   			TAG_ADD_TO_CART 				= "add_to_cart";

	/**
	 * One executor queues the merchant fetch, the add_to_cart call and the PayPal redirect call;
	 * it is created in onCreate and destroyed in onPause.
	 */
	private APITaskExecutor				mTaskExecutor;

	private ImageWorker					mImageWorker;
	private Location						mLocation;
	private String						mUdid;

	/**
	 * The PayPal button, the "checking" row and the "please wait" row are swapped by the tasks
	 * below so that only one state shows at a time.
	 */
	private LinearLayout					mPaypalBtnLinearLayout;
	private LinearLayout					mCheckingPaypalLinearLayout;
	private LinearLayout					mPleaseWaitLinearLayout;

	/**
	 * Shared mutable state: it comes from the launching intent, both network tasks write server
	 * values into it, and it is passed on as an extra to every follow-up screen.
	 */
	private AddToCartResponse				mAddToCartResponse;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data)
	{
		// Request code 6 matches the startActivityForResult call in GetPaypalRedirectTask; any
		// other result code leaves the user on this screen.
		if (requestCode == 6 && resultCode == RESULT_OK)
		{
			final String mMerchantRedirectUrl = data.getStringExtra("merchant_redirect_url");

			Log.d(TAG, "Merchant Redirect URL: " + mMerchantRedirectUrl);

			Intent intent = new Intent(IACStoreDetailsActivity.this, IACSubmitOrderActivity.class);
			intent.putExtra("merchant_redirect_url", mMerchantRedirectUrl);
			// The same object is forwarded, so the submit screen sees the token and costs that
			// AddToCartTask stored earlier.
			intent.putExtra(INTENT_EXTRA_ADDTOCART_RESPONSE, mAddToCartResponse);

			startActivity(intent);
		}
	}
	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		// Created before anything else because the merchant fetch below already queues work on it.
		mTaskExecutor = new APITaskExecutor(this, this);

		setContentView(R.layout.product_details_iac_store_details);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.store_details);
		actionBar.setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();

		// The launching intent must carry this extra; onCreate dereferences it throughout without
		// a null check.
		mAddToCartResponse = (AddToCartResponse) extras.get(INTENT_EXTRA_ADDTOCART_RESPONSE);

		mImageWorker = ((RedLaserApplication) getApplication()).getImageWorker();
		ImageView storeImage = (ImageView) findViewById(R.id.storeImageView);

		// Reads the cached merchant by id and store name from the featured_merchants table so the
		// logo can be shown without a network call.
		Merchant merchant =
			DatabaseHelper.getInstance(IACStoreDetailsActivity.this).getMerchantInfo("featured_merchants",
				mAddToCartResponse.getMerchantId(), mAddToCartResponse.getStoreName());

		// The network fetch also runs when the image worker or the view is missing, not only when
		// the merchant is absent from the table.
		if (mImageWorker != null && storeImage != null && merchant != null)
		{
			mImageWorker.loadImage(merchant.getLogoUrl(), storeImage, 0);
		}
		else
		{
			try
			{
				DownloadMerchantsTask loadMerchantsTask = new DownloadMerchantsTask(this);

				// MerchantsTaskParameters is an inner class, so an outer DownloadMerchantsTask
				// instance is needed just to create it; that instance is never executed.
				final DownloadMerchantsTask.MerchantsTaskParameters merchantsTaskParams = Objects.requireNonNull(loadMerchantsTask ).new MerchantsTaskParameters();

				// Appends the merchant id to the common merchantinfo query; for example, id 42
				// gives "...&merchantIds=42".
				merchantsTaskParams.url =
					new URL(Util.getAPICommonParams("merchantinfo", this) + "&merchantIds="
						+ mAddToCartResponse.getMerchantId());
				merchantsTaskParams.isRLService = true;
				// Names the same table that the lookup above reads from.
				merchantsTaskParams.dbTableName = "featured_merchants";

				FetchMerchantsTask task = new FetchMerchantsTask(IACStoreDetailsActivity.this);

				@SuppressWarnings("rawtypes")
				AsyncTaskObject obj = new AsyncTaskObject(merchantsTaskParams, task);

				mTaskExecutor.addAPICall(obj);
				mTaskExecutor.executeAPICalls();
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
		}

		mPaypalBtnLinearLayout = (LinearLayout) findViewById(R.id.paypalBtn);
		mCheckingPaypalLinearLayout = (LinearLayout) findViewById(R.id.checkingPaypalLinearLayout);
		mPleaseWaitLinearLayout = (LinearLayout) findViewById(R.id.pleaseWaitLinearLayout);

		TextView titleTextView = (TextView) findViewById(R.id.product_title);
		titleTextView.setText(mAddToCartResponse.getProductTitle());

		ImageView image = (ImageView) findViewById(R.id.product_image);

		if (mImageWorker != null && image != null)
		{
			mImageWorker.loadImage(mAddToCartResponse.getProductImageUrl(), image, 0);
		}

		TextView priceTextView = (TextView) findViewById(R.id.iacPriceTextView);
		Log.d(TAG, "price = " + mAddToCartResponse.getPrice());
		priceTextView.setText(mAddToCartResponse.getPrice());

		TextView storeHeaderTextView = (TextView) findViewById(R.id.storeHeaderTextView);
		LinearLayout iacLocalLinearLayout = (LinearLayout) findViewById(R.id.iacLocalLinearLayout);

		TextView storeNameTextView = (TextView) findViewById(R.id.storeNameTextView);
		Log.d(TAG, "Store name = " + mAddToCartResponse.getStoreName());
		storeNameTextView.setText(mAddToCartResponse.getStoreName());

		final String productUrl = mAddToCartResponse.getStoreProductUrl();

		// Bundle.getBoolean yields false when the extra is absent, so a missing flag is treated as
		// a local store.
		final boolean online = extras.getBoolean(INTENT_EXTRA_ONLINE);

		LinearLayout storeUrlLinearLayout = (LinearLayout) findViewById(R.id.storeUrlLinearLayout);
		// The website row is wired in both modes; only the tracking resulttype differs with the
		// online flag.
		storeUrlLinearLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				TrackingUtils.TrackingEvent event = new TrackingUtils(IACStoreDetailsActivity.this).new TrackingEvent();
				event.eventType = "ANDR.IAC_LCTN_WEBSITE_TAP";

				event.addEventData("barcode", mAddToCartResponse.getBarcode());
				event.addEventData("merch_name", mAddToCartResponse.getStoreName());
				if(online)
				{
					event.addEventData("resulttype", "online");
				}
				else
				{
					event.addEventData("resulttype", "local");
				}
				
				TrackingService.trackEvent(event);

				// Opens the store's product page in a browser, using the URL captured when
				// onCreate ran.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(productUrl));
				i.addCategory(Intent.CATEGORY_BROWSABLE);
				startActivity(i);
			}

		});

		// Local pickup mode fills in the address, distance and phone fields and wires the map and
		// dial taps; online mode hides that whole section.
		if (!online)
		{
			storeHeaderTextView.setText(R.string.pickup_instore_location);

			TextView storeAddrTextView = (TextView) findViewById(R.id.storeAddrTextView);
			Log.d(TAG, "Store addr = " + mAddToCartResponse.getStoreAddress());
			storeAddrTextView.setText(mAddToCartResponse.getStoreAddress());

			TextView storeCityTextView = (TextView) findViewById(R.id.storeCityTextView);
			// Joins the three fields with ", "; for example, city "A", state "B" and postal code
			// "123" give "A, B, 123".
			String address =
				mAddToCartResponse.getStoreCity() + ", " + mAddToCartResponse.getStoreState() + ", "
					+ mAddToCartResponse.getStorePostal();
			storeCityTextView.setText(address);

			TextView storeDistanceTextView = (TextView) findViewById(R.id.storeDistanceTextView);
			Log.d(TAG, "Store distance = " + mAddToCartResponse.getStoreDistance());
			storeDistanceTextView.setText(mAddToCartResponse.getStoreDistance());

			TextView storePhoneTextView = (TextView) findViewById(R.id.storePhoneTextView);
			Log.d(TAG, "Store Phone = " + mAddToCartResponse.getStorePhone());
			storePhoneTextView.setText(mAddToCartResponse.getStorePhone());

			LinearLayout storeAddrLinearLayout = (LinearLayout) findViewById(R.id.storeAddrLinearLayout);
			storeAddrLinearLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					TrackingUtils.TrackingEvent event = new TrackingUtils(IACStoreDetailsActivity.this).new TrackingEvent();
					event.eventType = "ANDR.IAC_LCTN_ADDRESS_TAP";

					event.addEventData("barcode", mAddToCartResponse.getBarcode());
					event.addEventData("merch_name", mAddToCartResponse.getStoreName());
					TrackingService.trackEvent(event);

					String lat = mAddToCartResponse.getStoreLocationLatLon();
					String name = mAddToCartResponse.getStoreAddress();

					// Builds a geo URI from the stored lat-lon string with the street address as
					// the query, e.g. "geo:1.5,2.5?q=" followed by the address text.
					String geoAddress = "geo:" + lat + "?q=" + name;

					Intent geoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoAddress));
					startActivity(geoIntent);
				}
			});

			LinearLayout storePhoneLinearLayout = (LinearLayout) findViewById(R.id.storePhoneLinearLayout);
			storePhoneLinearLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					TrackingUtils.TrackingEvent event = new TrackingUtils(IACStoreDetailsActivity.this).new TrackingEvent();
					event.eventType = "ANDR.IAC_LCTN_STORE_TAP";

					event.addEventData("barcode", mAddToCartResponse.getBarcode());
					event.addEventData("merch_name", mAddToCartResponse.getStoreName());
					TrackingService.trackEvent(event);

					// ACTION_VIEW with a tel: URI opens the dialer with the number filled in
					// rather than placing the call.
					Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + mAddToCartResponse.getStorePhone()));
					startActivity(callIntent);
				}
			});

			iacLocalLinearLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			storeHeaderTextView.setText(R.string.merchant_details);
			iacLocalLinearLayout.setVisibility(View.GONE);
		}

		mPaypalBtnLinearLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				TrackingUtils.TrackingEvent event = new TrackingUtils(IACStoreDetailsActivity.this).new TrackingEvent();
				if(online)
				{
					event.eventType = "ANDR.IAC_BUY_PP_TAP_ONLINE";
				}
				else
				{
					event.eventType = "ANDR.IAC_BUY_PP_TAP_LOCAL";
				}
				
				event.addEventData("barcode", mAddToCartResponse.getBarcode());
				event.addEventData("merch_name", mAddToCartResponse.getStoreName());
				TrackingService.trackEvent(event);
				
				
				// IAC values TWO, THREE and FOUR collect contact details on the next screen first;
				// any other value requests the PayPal redirect straight away.
				if (mAddToCartResponse.getIAC() == IAC.TWO.index()
					|| mAddToCartResponse.getIAC() == IAC.THREE.index()
					|| mAddToCartResponse.getIAC() == IAC.FOUR.index())
				{
					Intent intent = new Intent(IACStoreDetailsActivity.this, IACContactDetailsActivity.class);
					intent.putExtra(INTENT_EXTRA_ADDTOCART_RESPONSE, mAddToCartResponse);

					startActivity(intent);
				}
				else
				{
					// Hides the button while the request runs; GetPaypalRedirectTask shows it
					// again on every path except a JSON exception.
					mPleaseWaitLinearLayout.setVisibility(View.VISIBLE);
					mPaypalBtnLinearLayout.setVisibility(View.GONE);
					
					try
					{
						List<SerializedNVP> params = new ArrayList<SerializedNVP>();
						// Sends the token that AddToCartTask stored, so this call is meaningful
						// only after add_to_cart has succeeded.
						params.add(new SerializedNVP("token", mAddToCartResponse.getToken()));
						params.add(new SerializedNVP("api_key", "YOUR_API_KEY"));
						params.add(new SerializedNVP("user_info", "{\"email\" : \"" + mAddToCartResponse.getToken() + "\"}"));
						
						NetworkTaskParameters taskParams = new NetworkTaskParameters();
						taskParams.url = new URL(Util.getMochaURL(IACStoreDetailsActivity.this) + "get_paypal_redirect");
						taskParams.isRLService = true;
						taskParams.doShowNetworkError = true;
						taskParams.doHttpPost = true;
						taskParams.httpPostParams = params;
						taskParams.doFinishOnDismissError = true;
						
						GetPaypalRedirectTask task = new GetPaypalRedirectTask(IACStoreDetailsActivity.this);
						
						@SuppressWarnings("rawtypes")
						AsyncTaskObject obj = new AsyncTaskObject(taskParams, task);
						
						mTaskExecutor.addAPICall(obj);
						mTaskExecutor.executeAPICalls();
					}
					catch (MalformedURLException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		});
		
		// add_to_cart is sent only from the location callback; onLocationFailed does nothing, so a
		// failed location request sends no add_to_cart call.
		LocationUtils.requestLastLocation(this, this, TAG_ADD_TO_CART);
		
		// Registered here, focused in onResume and removed in onDestroy.
		ViewServer.get(this).addWindow(this);
	}
	
	/**
	 * Builds and queues the add_to_cart POST for the current product and store. location may be
	 * null, in which case the latitude and longitude parameters are sent with null values.
	 */
	private void addToCart(Location location)
	{
		try
		{
			mUdid = RedLaserExtras.getDeviceID(getContentResolver());
			
			Bundle extras = getIntent().getExtras();
			
			// Taken from the launching intent; it is null when that extra was not supplied.
			String miloStoreId = extras.getString(IACStoreDetailsActivity.INTENT_EXTRA_MILO_STORE_ID);
			
			String latitude = null;
			String longitude = null;
			
			if (location != null)
			{
				latitude = String.valueOf(location.getLatitude());
				longitude = String.valueOf(location.getLongitude());
			}
			
			// URLEncoder uses form encoding, so a product URL such as "a b?x=1" becomes
			// "a+b%3Fx%3D1".
			String prodUrl = URLEncoder.encode(mAddToCartResponse.getStoreProductUrl(), "UTF-8");
			
			List<SerializedNVP> params = new ArrayList<SerializedNVP>();
			params.add(new SerializedNVP("product_url", prodUrl));
			params.add(new SerializedNVP("milo_store_id", miloStoreId));
			
			// TWO and FOUR send IGNORE and every other value sends QUEUE, so THREE still queues
			// PayPal even though the button sends it to contact details.
			if (mAddToCartResponse.getIAC() == IAC.TWO.index() || mAddToCartResponse.getIAC() == IAC.FOUR.index())
			{
				params.add(new SerializedNVP("load_paypal", "IGNORE"));
			}
			else
			{
				params.add(new SerializedNVP("load_paypal", "QUEUE"));
			}
			
			params.add(new SerializedNVP("latitude", latitude));
			params.add(new SerializedNVP("longitude", longitude));
			params.add(new SerializedNVP("device_id", mUdid));
			params.add(new SerializedNVP("api_key", "YOUR_API_KEY"));
			
			NetworkTaskParameters taskParams = new NetworkTaskParameters();
			taskParams.url = new URL(Util.getMochaURL(IACStoreDetailsActivity.this) + "add_to_cart");
			taskParams.isRLService = true;
			taskParams.doHttpPost = true;
			taskParams.httpPostParams = params;
			taskParams.doFinishOnDismissError = true;
			taskParams.doShowNetworkError = true;
			
			AddToCartTask task = new AddToCartTask(IACStoreDetailsActivity.this);
			
			@SuppressWarnings("rawtypes")
			AsyncTaskObject obj = new AsyncTaskObject(taskParams, task);
			
			mTaskExecutor.addAPICall(obj);
			mTaskExecutor.executeAPICalls();
		}
		catch (final IOException e)
		{
			// Posts the dialog to the UI thread whatever thread the location callback ran on;
			// confirming it closes the activity.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					new AlertDialog.Builder(IACStoreDetailsActivity.this).setTitle(R.string.error)
						.setMessage(R.string.error_no_internet)
						.setPositiveButton("OK", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								dialog.dismiss();
	
								finish();
							}
						}).show();
	
					Log.e(TAG, "Error with addtocart call: ", e);
				}
			});
		}
	}
	
	/**
	 * Parses the add_to_cart reply into JSON and copies its transaction details into
	 * mAddToCartResponse, then either reveals the PayPal button or shows an error that closes the
	 * screen.
	 */
	private class AddToCartTask extends AbstractNetworkAsyncTask
	{

		public AddToCartTask(Activity activity)
		{
			super(activity);
			Log.d(TAG, "add to cart");
		}

		@Override
		protected Object parseResponse(Object response) throws ParseException, JSONException, IOException
		{
			HttpResponse httpResponse = (HttpResponse) response;
			BasicResponseHandler responseHandler = new BasicResponseHandler();
			// BasicResponseHandler returns the body as a string and throws HttpResponseException
			// for any status of 300 or above.
			String responseBody = responseHandler.handleResponse(httpResponse);

			JSONObject json = new JSONObject(responseBody);

			return json;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// A null result skips all handling, including the base class's onPostExecute.
			if (result != null)
			{
				// Maps each payment name to its supported_payment value; only the values are
				// checked for PAYPAL below.
				Map<String, String> supportedPayments = new HashMap<String,String>();
				try
				{
					JSONObject response = (JSONObject) result;
					
					if (response.has("error"))
					{						
						// If reason_code is missing, getString throws, the catch below runs, and
						// the empty payments map then leads to the generic error dialog.
						final String errorCode = response.getString("reason_code");
						final String errorTitle = response.getString("error");

						runOnUiThread(new Runnable()
						{
							public void run()
							{
								String errorMessage = getResources().getString(R.string.error_iac);
								
								// Codes listed in MOCHA_OUT_OF_STOCK_ERROR_CODES switch to the
								// out-of-stock text; any other code keeps the generic IAC message.
								if (Constants.MOCHA_OUT_OF_STOCK_ERROR_CODES.contains(errorCode))
								{
									errorMessage = getResources().getString(R.string.error_out_of_stock);
								}
								
								new AlertDialog.Builder(IACStoreDetailsActivity.this).setTitle(R.string.error)
										.setMessage(errorMessage)
										.setPositiveButton("OK", new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int whichButton)
											{
												dialog.dismiss();

												finish();
											}
										}).show();
	
								Log.e(TAG, "Error with addtocart call: " + errorTitle);
							}
						});

						TrackingUtils.TrackingEvent event = new TrackingUtils(IACStoreDetailsActivity.this).new TrackingEvent();
						
						// The online string from the response decides the event; any value other
						// than exactly "true" is tracked as local.
						if ((mAddToCartResponse.getOnline()).equals("true"))
						{
							event.eventType = "ANDR.IAC_ONLINE_ITEM_ERR";
						}
						else
						{
							event.eventType = "ANDR.IAC_LOCAL_ITEM_ERR";
						}
						
						event.addEventData("barcode", mAddToCartResponse.getBarcode());
						event.addEventData("merch_name", mAddToCartResponse.getStoreName());
						event.addEventData("error", errorTitle);
						TrackingService.trackEvent(event);
						// Returning here skips the PAYPAL check and the base onPostExecute.
						return;
					}
					else
					{
						// Keys missing from the reply leave the earlier values in
						// mAddToCartResponse unchanged.
						if (response.has("token"))
						{
							mAddToCartResponse.setToken(response.getString("token"));
						}
						
						if (response.has("transaction_summary"))
						{	
							JSONObject transactionSummary = response.getJSONObject("transaction_summary");
								
							if (transactionSummary.has("supported_payments"))
							{
								JSONArray supportedPaymentsArray = transactionSummary.getJSONArray("supported_payments");
								// For example, [{"name":"PayPal","supported_payment":"PAYPAL"}]
								// gives {PayPal=PAYPAL}; a repeated name keeps the last entry.
								for (int i = 0; i < supportedPaymentsArray.length(); ++i)
								{
									JSONObject supportedPaymentObj = supportedPaymentsArray.getJSONObject(i);
									supportedPayments.put(supportedPaymentObj.getString("name"), supportedPaymentObj.getString("supported_payment"));
								}
							}

							if (transactionSummary.has("paypal_redirect"))
							{
								mAddToCartResponse.setPaypalRedirect(transactionSummary.getString("paypal_redirect"));
							}

							if (transactionSummary.has("transaction_cost"))
							{
								JSONObject transactionCost = transactionSummary.getJSONObject("transaction_cost");

								if (transactionCost.has("order_total"))
								{
									mAddToCartResponse.setOrderTotal(transactionCost.getString("order_total"));
								}

								if (transactionCost.has("item_cost"))
								{
									mAddToCartResponse.setItemCost(transactionCost.getString("item_cost"));
								}

								if (transactionCost.has("shipping_cost"))
								{
									mAddToCartResponse.setShippingCost(transactionCost.getString("shipping_cost"));
								}
								
								if (transactionCost.has("shipping_schedule"))
								{
									mAddToCartResponse.setShippingSchedule(transactionCost.getString("shipping_schedule"));
								}

								if (transactionCost.has("sales_tax"))
								{
									mAddToCartResponse.setSalesTax(transactionCost.getString("sales_tax"));
								}
							}
						}
					}
				}
				catch (JSONException e)
				{
					Log.d(TAG, e.getMessage());
				}
				
				// The match is exact and case-sensitive; without it, the dialog below closes the
				// activity.
				if (supportedPayments.containsValue("PAYPAL"))
				{
					mCheckingPaypalLinearLayout.setVisibility(View.GONE);				
					mPaypalBtnLinearLayout.setVisibility(View.VISIBLE);

					TrackingUtils.TrackingEvent event = new TrackingUtils(IACStoreDetailsActivity.this).new TrackingEvent();

					if ((mAddToCartResponse.getOnline()).equals("true"))
					{
						event.eventType = "ANDR.IAC_ONLINE_ITEM_IS";
					}
					else
					{
						event.eventType = "ANDR.IAC_LOCAL_ITEM_IS";
					}
					
					event.addEventData("barcode", mAddToCartResponse.getBarcode());
					event.addEventData("merch_name", mAddToCartResponse.getStoreName());
					TrackingService.trackEvent(event);
				}
				else
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							new AlertDialog.Builder(IACStoreDetailsActivity.this).setTitle(R.string.error)
								.setMessage(R.string.error_iac)
								.setPositiveButton("OK", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
										dialog.dismiss();
			
										finish();
									}
								}).show();
			
							Log.e(TAG, "Error with addtocart call");
						}
					});
				}

				// Runs on both the PayPal and the no-PayPal branches.
				super.onPostExecute(result);
			}
		}
	}

	/**
	 * Left empty: each task handles its own result in onPostExecute.
	 */
	@Override
	public void onResponseReceived(Object result)
	{
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false means no options menu is shown for this screen.
		return false;

	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Tears down the executor made in onCreate and stops the location listening started by
		// requestLastLocation.
		mTaskExecutor.destroyTaskExecutor();
		
		LocationUtils.stopListeningForConnection(this, this);
	}
	
	@Override
	public void onLastLocationReceived(String tag, Location location)
	{
		// Ignores callbacks for any other tag, so only the request made in onCreate leads to
		// addToCart.
		if (tag.equals(TAG_ADD_TO_CART))
		{
			addToCart(location);
		}
	}

	@Override
	public void onLocationFailed()
	{
		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		ViewServer.get(this).setFocusedWindow(this);
	}

	@Override
	public boolean isActive()
	{
		return isActive;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		ViewServer.get(this).removeWindow(this);
	}
	
	/**
	 * Shows the store logo once the merchantinfo download completes. This override does not call
	 * the base onPostExecute.
	 */
	private class FetchMerchantsTask extends DownloadMerchantsTask
	{
		public FetchMerchantsTask(Activity activity)
		{
			super(activity);
			
		}

		@SuppressWarnings("unchecked")
		protected void onPostExecute(Object result)
		{
			if (result != null)
			{
				ArrayList<Merchant> merchArray = (ArrayList<Merchant>) result;

				// Only a list with exactly one merchant updates the logo; an empty list or several
				// matches leave the image unset.
				if (merchArray.size() == 1)
				{
					ImageView storeImage = (ImageView) findViewById(R.id.storeImageView);
					final Merchant merchant = merchArray.get(0);

					if (mImageWorker != null && storeImage != null && merchant != null)
					{
						mImageWorker.loadImage(merchant.getLogoUrl(), storeImage, 0);
					}
				}
			}
		}
	}

	/**
	 * Requests the PayPal redirect for the current token and opens the PayPal screen for a result,
	 * restoring the button whenever it stops early.
	 */
	private class GetPaypalRedirectTask extends AbstractNetworkAsyncTask
	{

		public GetPaypalRedirectTask(Activity activity)
		{
			super(activity);
		}
		
		@Override
		protected Object parseResponse(Object response) throws ParseException, JSONException, IOException
		{
			HttpResponse httpResponse = (HttpResponse) response;
			BasicResponseHandler responseHandler = new BasicResponseHandler();
			// As in AddToCartTask, any status of 300 or above throws before any JSON is parsed.
			String responseBody = responseHandler.handleResponse(httpResponse);

			JSONObject json = new JSONObject(responseBody);

			return json;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			if (result != null)
			{
				try
				{
					JSONObject response = (JSONObject) result;

					// Unlike the add_to_cart error, this dialog only dismisses, so the user stays
					// and can tap the button again.
					if (response.has("error"))
					{
						final String errorTitle = response.getString("error");
						runOnUiThread(new Runnable()
						{
							public void run()
							{								
								new AlertDialog.Builder(IACStoreDetailsActivity.this).setTitle(R.string.error)
										.setMessage(R.string.error_iac)
										.setPositiveButton("OK", new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int whichButton)
											{
												dialog.dismiss();
											}
										}).show();

								Log.e(TAG, "Error with getpaypalredirect call: " + errorTitle);
							}
						});

						mPleaseWaitLinearLayout.setVisibility(View.GONE);
						mPaypalBtnLinearLayout.setVisibility(View.VISIBLE);

						TrackingUtils.TrackingEvent event = new TrackingUtils(IACStoreDetailsActivity.this).new TrackingEvent();
						event.eventType = "ANDR.IAC_PP_RDRCT_ERROR";

						event.addEventData("barcode", mAddToCartResponse.getBarcode());
						event.addEventData("merch_name", mAddToCartResponse.getStoreName());
						event.addEventData("error", errorTitle);
						TrackingService.trackEvent(event);
						return;
					}
					else
					{
						// When the key is absent, the PayPal screen still opens and uses whatever
						// redirect add_to_cart stored earlier.
						if (response.has("paypal_redirect"))
						{
							String paypalRedirect = (response.getString("paypal_redirect"));
							//just in case if paypal_redirect isnt a detectable 'null'
							if(paypalRedirect.equals("null"))
							{
								runOnUiThread(new Runnable()
								{
									public void run()
									{								
										new AlertDialog.Builder(IACStoreDetailsActivity.this).setTitle(R.string.error)
										.setMessage(R.string.error_iac)
										.setPositiveButton("OK", new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int whichButton)
											{
												dialog.dismiss();
											}
										}).show();

										Log.e(TAG, "Error with getpaypalredirect call");
									}
								});

								// Restores the button and returns, so the PayPal screen is not
								// opened with the bad value.
								mPleaseWaitLinearLayout.setVisibility(View.GONE);
								mPaypalBtnLinearLayout.setVisibility(View.VISIBLE);
								return;
							}
							else
							{
								mAddToCartResponse.setPaypalRedirect(paypalRedirect);
								mPleaseWaitLinearLayout.setVisibility(View.GONE);
								mPaypalBtnLinearLayout.setVisibility(View.VISIBLE);
							}
						}
						
						Intent intent = new Intent(IACStoreDetailsActivity.this, IACPaypalActivity.class);
						intent.putExtra(IACStoreDetailsActivity.INTENT_EXTRA_ADDTOCART_RESPONSE, mAddToCartResponse);

						// The result comes back to onActivityResult under the same request code 6.
						startActivityForResult(intent, 6);
					}
				}
				catch (JSONException e)
				{
					Log.d(TAG, e.getMessage());
				}

				// Reached after the PayPal screen has been launched or after a JSON exception; the
				// error paths above return before it.
				super.onPostExecute(result);
			}
		}
	}
}
