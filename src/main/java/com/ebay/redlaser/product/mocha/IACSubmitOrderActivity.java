/*
 * Shows the order review screen for a product already added to a cart, driven by the
 * AddToCartResponse passed in the launching intent. On create it posts a confirm_purchase request
 * through the APITaskExecutor, and ConfirmPurchaseTask copies the shipping address and cost fields
 * from the JSON reply into that shared response object, then fills the price and shipping views.
 * Tapping the submit button swaps it for the mCheckingPaypalBtn view and posts finish_purchase.
 * FinishPurchaseTask then stores the confirmation number, writes a purchase-history row and opens
 * IACOrderConfirmActivity. Both tasks read and write the same mAddToCartResponse, so the history
 * row built after finishing carries the values the confirm step filled in. The response's online
 * flag decides whether local pickup details or the online merchant section is shown.
 */
package com.ebay.redlaser.product.mocha;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.common.RedLaserApplication;
import com.ebay.redlaser.history.cache.ImageWorker;
import com.ebay.redlaser.loyaltycards.Merchant;
import com.ebay.redlaser.network.SerializedNVP;
import com.ebay.redlaser.tasks.AbstractNetworkAsyncTask;
import com.ebay.redlaser.tasks.AsyncTaskObject;
import com.ebay.redlaser.tasks.NetworkTaskParameters;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.Util;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that displays the in app checkout product summary and finishes the order on click
 */
public class IACSubmitOrderActivity extends BaseActionBarActivity implements IAPITaskExecutor {

    /**
     * Key of the intent extra holding the redirect URL; the same string is reused as the POST
     * parameter name in the confirm_purchase request.
     */
    public static final String INTENT_EXTRA_MERCHANT_REDIRECT_URL = "merchant_redirect_url";

    private static final String TAG = IACSubmitOrderActivity.class.getSimpleName();
    /**
     * Shared image loader taken from the application object; it may be null, so every use below
     * checks it first.
     */
    private ImageWorker mImageWorker;
    /**
     * Submit button; it is toggled as a pair with mCheckingPaypalBtn, so exactly one of the two is
     * visible after each toggle in this class.
     */
    private LinearLayout mSubmitOrderBtn;
    private LinearLayout mCheckingPaypalBtn;
    /**
     * Cart data received through the "addtocart_response" extra; both network tasks update it, and
     * FinishPurchaseTask forwards it to the confirmation screen.
     */
    private AddToCartResponse mAddToCartResponse;
    /**
     * Queues and runs the network tasks for this screen; it is created in onCreate and released in
     * onPause.
     */
    private APITaskExecutor mTaskExecutor;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Created before any request is built, because both the confirm request below and the
        // submit click handler queue their tasks on it.
        mTaskExecutor = new APITaskExecutor(this, this);

        setContentView(R.layout.product_details_iac_submit_order);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.review_your_order);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Precondition: the launching intent must carry extras with an AddToCartResponse under
        // "addtocart_response"; without it the getBarcode call below throws a
        // NullPointerException.
        mAddToCartResponse = (AddToCartResponse) getIntent().getExtras().get("addtocart_response");
        // Read as is and sent unchanged; if the extra is missing, a null value is passed into the
        // request parameters.
        String merchantRedirectUrl = getIntent().getExtras().getString(INTENT_EXTRA_MERCHANT_REDIRECT_URL);

        // Track this event
        final IACSubmitOrderActivity that = this;
        // Records that this screen was reached, tagged with the product barcode and the store name
        // taken from the cart response.
        TrackingUtils trackingUtils = Objects.requireNonNull(new TrackingUtils(this));
        TrackingUtils.TrackingEvent trackEvent = trackingUtils.new TrackingEvent();
        trackEvent.eventType = "ANDR.IAC_CFRM_CO_RET_SCCSS";
        trackEvent.addEventData("barcode", mAddToCartResponse.getBarcode());
        trackEvent.addEventData("merch_name", mAddToCartResponse.getStoreName());
        TrackingService.trackEvent(trackEvent);

        mSubmitOrderBtn = (LinearLayout) findViewById(R.id.submitOrderBtn);
        mCheckingPaypalBtn = (LinearLayout) findViewById(R.id.checkingPaypalLinearLayout);

        try {
            // Set up confirm purchase params
            List<SerializedNVP> parameters = new ArrayList<SerializedNVP>();
            // The redirect URL goes only into the confirm request; the finish request in the click
            // handler sends only the token and api_key.
            parameters.add(new SerializedNVP(INTENT_EXTRA_MERCHANT_REDIRECT_URL, merchantRedirectUrl));
            parameters.add(new SerializedNVP("token", mAddToCartResponse.getToken()));
            parameters.add(new SerializedNVP("api_key", "API_KEY_PLACEHOLDER"));

            NetworkTaskParameters params = new NetworkTaskParameters();
            params.doHttpPost = true;
            params.doShowNetworkError = true;
            params.doFinishOnDismissError = true;
            // The path is appended directly to the base from Util.getMochaURL with no separator
            // inserted, so that base must already end with a slash.
            params.url = new URL(Util.getMochaURL(this) + "confirm_purchase");
            params.isRLService = true;
            params.httpPostParams = parameters;

            ConfirmPurchaseTask mConfirmPurchaseAsync = new ConfirmPurchaseTask(this);
            final AsyncTaskObject asyncTaskObj = new AsyncTaskObject(params, mConfirmPurchaseAsync);
            // The task is queued first, and executeAPICalls then starts it; its parsed reply
            // arrives in ConfirmPurchaseTask.onPostExecute.
            mTaskExecutor.addAPICall(asyncTaskObj);
            mTaskExecutor.executeAPICalls();
        } catch (MalformedURLException e) {
            // URL or I/O failures here are only printed, and no confirm request is sent, so the
            // cost views keep their layout defaults.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Set product title
        TextView titleTextView = (TextView) findViewById(R.id.product_title);
        titleTextView.setText(mAddToCartResponse.getProductTitle());

        // Get product image
        final ImageView image = (ImageView) findViewById(R.id.product_image);
        // The third argument to loadImage is passed through unchanged; the load is skipped when
        // the worker or the view is missing.
        mImageWorker = ((RedLaserApplication) getApplication()).getImageWorker();
        if (mImageWorker != null && image != null) {
            mImageWorker.loadImage(mAddToCartResponse.getProductImageUrl(), image, 0);
        }

        // Get store image
        final ImageView storeImage = (ImageView) findViewById(R.id.storeImageView);
        // The merchant is looked up in the "featured_merchants" table by merchant id and store
        // name; a null result means no store logo is loaded.
        Merchant merchant = DatabaseHelper.getInstance(this).getMerchantInfo(
                "featured_merchants", mAddToCartResponse.getMerchantId(),
                mAddToCartResponse.getStoreName());
        if (mImageWorker != null && storeImage != null && merchant != null) {
            mImageWorker.loadImage(merchant.getLogoUrl(), storeImage, 0);
        }

        TextView storeHeaderTextView = (TextView) findViewById(R.id.storeHeaderTextView);
        final boolean online;
        LinearLayout iacLocalLinearLayout = (LinearLayout) findViewById(R.id.iacLocalLinearLayout);
        LinearLayout iacOnlineLinearLayout = (LinearLayout) findViewById(R.id.iacOnlineLinearLayout);
        // Boolean.valueOf(String) is true only for "true" in any letter case, so "TRUE" counts as
        // online, while "1", "yes" or null all fall through to the local-store branch.
        online = Boolean.valueOf(mAddToCartResponse.getOnline());

        // Local-store branch: fills the pickup location views and wires the URL, map and phone
        // rows to external apps.
        if (!online) {
            // This is a local store, so display store details
            storeHeaderTextView.setText(R.string.pickup_instore_location);

            // Show store name
            TextView storeNameTextView = (TextView) findViewById(R.id.storeNameTextView);
            Log.d(TAG, "Store name = " + mAddToCartResponse.getStoreName());
            storeNameTextView.setText(mAddToCartResponse.getStoreName());

            // On click of store url, open url in browser
            final String productUrl = mAddToCartResponse.getStoreProductUrl();
            // The row opens the store's product page; productUrl is captured as a final local so
            // the listener can use it later.
            LinearLayout storeUrlLinearLayout = (LinearLayout) findViewById(R.id.storeUrlLinearLayout);
            storeUrlLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(productUrl));
                    // CATEGORY_BROWSABLE limits the match to activities that can be opened from a
                    // web link, such as a browser.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    startActivity(intent);
                }
            });

            // Show store address
            TextView storeAddrTextView = (TextView) findViewById(R.id.storeAddrTextView);
            Log.d(TAG, "Store addr = " + mAddToCartResponse.getStoreAddress());
            storeAddrTextView.setText(mAddToCartResponse.getStoreAddress());

            // Show store city, state, postal
            TextView storeCityTextView = (TextView) findViewById(R.id.storeCityTextView);
            // Joins city, state and postal code with ", ", so "Springfield", "IL", "62701" becomes
            // "Springfield, IL, 62701"; a null part shows as the text "null".
            String address = mAddToCartResponse.getStoreCity() + ", " + mAddToCartResponse.getStoreState() + ", "
                    + mAddToCartResponse.getStorePostal();
            storeCityTextView.setText(address);

            // Show store distance
            TextView storeDistanceTextView = (TextView) findViewById(R.id.storeDistanceTextView);
            Log.d(TAG, "Store distance = " + mAddToCartResponse.getStoreDistance());
            storeDistanceTextView.setText(mAddToCartResponse.getStoreDistance());

            // Show store phone
            TextView storePhoneTextView = (TextView) findViewById(R.id.storePhoneTextView);
            Log.d(TAG, "Store Phone = " + mAddToCartResponse.getStorePhone());
            storePhoneTextView.setText(mAddToCartResponse.getStorePhone());

            // On click of store addr, open map to geo location of the store
            LinearLayout storeAddrLinearLayout = (LinearLayout) findViewById(R.id.storeAddrLinearLayout);
            storeAddrLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds a geo URI from the lat/lon string and the street address, e.g.
                    // "37.4,-122.1" and "1 Main St" give "geo:37.4,-122.1?q=1 Main St"; the
                    // address is not URL-encoded before Uri.parse.
                    String geoAddress = "geo:" + mAddToCartResponse.getStoreLocationLatLon() + "?q="
                            + mAddToCartResponse.getStoreAddress();
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(geoAddress));
                    startActivity(intent);
                }
            });

            // On click of store phone, intent to call the store
            LinearLayout storePhoneLinearLayout = (LinearLayout) findViewById(R.id.storePhoneLinearLayout);
            storePhoneLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_VIEW on a tel: URI opens the dialer with the number filled in, so no
                    // call-phone permission is needed and the call is not placed automatically.
                    Intent callIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("tel:" + mAddToCartResponse.getStorePhone()));
                    startActivity(callIntent);
                }
            });


            // Make Visible store pick up details
            iacLocalLinearLayout.setVisibility(View.VISIBLE);
            iacOnlineLinearLayout.setVisibility(View.GONE);
        } else {
            // Online branch: only the header changes, and the pickup section is hidden.
            storeHeaderTextView.setText(R.string.merchant_details);
            // This is an online store, so show that header and make not visible store pickup details
            iacLocalLinearLayout.setVisibility(View.GONE);
            iacOnlineLinearLayout.setVisibility(View.VISIBLE);
        }

        // Submitting the order sends finish_purchase using the same token from the cart response.
        mSubmitOrderBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hiding the button at once prevents a second tap from queuing another finish
                // request; FinishPurchaseTask restores it on a null result or an error reply.
                mSubmitOrderBtn.setVisibility(View.GONE);
                mCheckingPaypalBtn.setVisibility(View.VISIBLE);

                // Track this event
                TrackingUtils trackingUtils = new TrackingUtils(that);
                TrackingUtils.TrackingEvent trackEvent = trackingUtils.new TrackingEvent();
                trackEvent.eventType = "ANDR.IAC_COMPLETE_ORDER_PRESSED";
                trackEvent.addEventData("barcode", mAddToCartResponse.getBarcode());
                trackEvent.addEventData("merch_name", mAddToCartResponse.getStoreName());
                // Result type mirrors the online flag computed from the cart response, so the
                // tracking matches the section shown on screen.
                if (online) {
                    trackEvent.addEventData("resulttype", "online");
                } else {
                    trackEvent.addEventData("resulttype", "local");
                }

                TrackingService.trackEvent(trackEvent);

                try {
                    List<SerializedNVP> parameters = new ArrayList<SerializedNVP>();
                    parameters.add(new SerializedNVP("token", mAddToCartResponse.getToken()));
                    parameters.add(new SerializedNVP("api_key", "API_KEY_PLACEHOLDER"));

                    NetworkTaskParameters params = new NetworkTaskParameters();
                    params.doShowNetworkError = true;
                    params.doFinishOnDismissError = true;
                    params.doHttpPost = true;
                    // Same base URL rule as the confirm request: the path is appended with no
                    // slash added.
                    params.url = new URL(Util.getMochaURL(that) + "finish_purchase");
                    params.isRLService = true;
                    params.httpPostParams = parameters;

                    FinishPurchaseTask mFinishPurchaseAsync = new FinishPurchaseTask(that);
                    final AsyncTaskObject asyncTaskObj = new AsyncTaskObject(params, mFinishPurchaseAsync);
                    // Runs on the executor created in onCreate; if onPause has already destroyed
                    // it, behaviour depends on APITaskExecutor.
                    mTaskExecutor.addAPICall(asyncTaskObj);
                    mTaskExecutor.executeAPICalls();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        // Registers this window with ViewServer; onResume marks it focused and onDestroy removes
        // it, keeping the registration balanced.
        ViewServer.get(this).addWindow(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The executor is released on every pause, not only on destroy, and onResume does not
        // create a new one.
        mTaskExecutor.destroyTaskExecutor();
    }

    /**
     * Handles the confirm_purchase reply: it parses the body as JSON, merges shipping and cost
     * details into mAddToCartResponse, and then refreshes the review views.
     */
    private class ConfirmPurchaseTask extends AbstractNetworkAsyncTask {

        public ConfirmPurchaseTask(Activity act) {
            super(act);
        }

        @Override
        protected Object parseResponse(Object response) throws ParseException, JSONException, IOException {
            HttpResponse httpResponse = (HttpResponse) response;

            BasicResponseHandler responseHandler = new BasicResponseHandler();
            // BasicResponseHandler returns the body as a string and throws HttpResponseException
            // for status codes of 300 or above.
            String responseBody = responseHandler.handleResponse(httpResponse);
            // The body must be a single JSON object; any other text makes the JSONObject
            // constructor throw JSONException.
            JSONObject json = new JSONObject(responseBody);
            return json;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A null result returns before any view is touched and before the base class
            // onPostExecute runs.
            if (result == null) {
                return;
            }
            try {
                JSONObject purchaseResponse = (JSONObject) result;
                if (purchaseResponse.has("error")) {
                    final String error = purchaseResponse.getString("error");
                    // The error dialog's OK button closes this activity, so a failed confirm never
                    // leaves the user on a half-filled review screen.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            new AlertDialog.Builder(IACSubmitOrderActivity.this)
                                    .setTitle(R.string.error)
                                    .setMessage(R.string.error_iac)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    }).show();
                            Log.e(TAG, "Error with confirmpurchase call: " + error);
                        }

                    });
                    // Returns without calling super.onPostExecute; the dialog alone handles the
                    // error path.
                    return;
                } else if (purchaseResponse.has("confirmation_details")) {
                    JSONObject confirmationDetails = purchaseResponse.getJSONObject("confirmation_details");

                    if (confirmationDetails.has("shipping_address")) {
                        JSONObject shippingAddr = confirmationDetails.getJSONObject("shipping_address");
                        // Address fields are copied only when address1 is present; any other
                        // missing key makes getString throw JSONException, which skips every view
                        // update below.
                        if (shippingAddr.has("address1")) {
                            mAddToCartResponse.setShippingAddress1(shippingAddr.getString("address1"));
                            mAddToCartResponse.setShippingAddress2(shippingAddr.getString("address2"));
                            mAddToCartResponse.setShippingCity(shippingAddr.getString("city"));
                            mAddToCartResponse.setShippingEmail(shippingAddr.getString("email"));
                            mAddToCartResponse.setShippingFirstName(shippingAddr.getString("firstname"));
                            mAddToCartResponse.setShippingLastName(shippingAddr.getString("lastname"));
                            mAddToCartResponse.setShippingMiddleName(shippingAddr.getString("middlename"));
                            mAddToCartResponse.setShippingPhone(shippingAddr.getString("phone"));
                            mAddToCartResponse.setShippingState(shippingAddr.getString("state"));
                            mAddToCartResponse.setShippingZipcode(shippingAddr.getString("zip_code"));
                        }
                    }

                    if (confirmationDetails.has("transaction_cost")) {
                        JSONObject transactionCost = confirmationDetails.getJSONObject("transaction_cost");
                        String orderTotal = transactionCost.getString("order_total");
                        // Adds a dollar sign if the server omitted it: "12.99" becomes "$12.99",
                        // while "$12.99" stays unchanged; the same rule applies to each cost
                        // below.
                        if (!orderTotal.startsWith("$")) {
                            orderTotal = "$" + orderTotal;
                        }
                        String itemCost = transactionCost.getString("item_cost");
                        if (!itemCost.startsWith("$")) {
                            itemCost = "$" + itemCost;
                        }
                        // Default used when the reply has no shipping_cost, so the shipping row
                        // never stays blank for a reply that carries transaction_cost.
                        String shippingCost = "$0.00";

                        if (transactionCost.has("shipping_cost")) {
                            shippingCost = transactionCost.getString("shipping_cost");
                            if (!shippingCost.startsWith("$")) {
                                shippingCost = "$" + shippingCost;
                            }
                        }
                        String salesTax = transactionCost.getString("sales_tax");
                        if (!salesTax.startsWith("$")) {
                            salesTax = "$" + salesTax;
                        }

                        // The shipping schedule is optional and defaults to an empty string; it is
                        // shown nowhere on this screen and is only stored in the purchase history.
                        String shippingSchedule = "";
                        if (transactionCost.has("shipping_schedule")) {
                            shippingSchedule = transactionCost.getString("shipping_schedule");
                        }
                        mAddToCartResponse.setOrderTotal(orderTotal);
                        mAddToCartResponse.setItemCost(itemCost);
                        mAddToCartResponse.setShippingCost(shippingCost);
                        mAddToCartResponse.setShippingSchedule(shippingSchedule);
                        mAddToCartResponse.setSalesTax(salesTax);
                    }
                }

                // Update UI with shipping cost details

                TextView priceTextView = (TextView) findViewById(R.id.iacPriceTextView);
                // Views are filled even when the reply had no confirmation_details; the values
                // then come from the AddToCartResponse passed in the intent.
                Log.d(TAG, "price = " + mAddToCartResponse.getItemCost());
                priceTextView.setText(mAddToCartResponse.getItemCost());

                TextView salesTaxTextView = (TextView) findViewById(R.id.iacSalesTaxTextView);
                Log.d(TAG, "sales tax = " + mAddToCartResponse.getSalesTax());
                salesTaxTextView.setText(mAddToCartResponse.getSalesTax());

                TextView shippingTextView = (TextView) findViewById(R.id.iacShippingTextView);
                Log.d(TAG, "shipping = " + mAddToCartResponse.getShippingCost());
                shippingTextView.setText(mAddToCartResponse.getShippingCost());

                TextView orderTotalTextView = (TextView) findViewById(R.id.iacOrderTotalTextView);
                Log.d(TAG, "order total = " + mAddToCartResponse.getOrderTotal());
                orderTotalTextView.setText(mAddToCartResponse.getOrderTotal());

                // Set shipping details
                TextView shippingNameTextView = (TextView) findViewById(R.id.shippingNameTextView);
                shippingNameTextView.setText(mAddToCartResponse.getShippingFirstName() + " "
                        + mAddToCartResponse.getShippingLastName());

                TextView shippingAddrTextView = (TextView) findViewById(R.id.shippingAddrTextView);
                String shippingAddr = mAddToCartResponse.getShippingAddress1();
                // org.json returns the text "null" for a JSON null, so both a real null and that
                // text are skipped; for example "12 Oak St" with "Apt 4" gives "12 Oak St, Apt 4".
                if (mAddToCartResponse.getShippingAddress2() != null
                        && !mAddToCartResponse.getShippingAddress2().equals("null")) {
                    shippingAddr += ", " + mAddToCartResponse.getShippingAddress2();
                }
                shippingAddrTextView.setText(shippingAddr);

                TextView shippingCityTextView = (TextView) findViewById(R.id.shippingCityTextView);
                // Formats the city line as "City, ST 12345": a comma after the city and a space
                // before the zip code.
                shippingCityTextView.setText(mAddToCartResponse.getShippingCity() + ", "
                        + mAddToCartResponse.getShippingState() + " " + mAddToCartResponse.getShippingZipcode());

                // The submit button is only re-enabled after the review data is shown, so an order
                // cannot be finished before confirm details arrive.
                mSubmitOrderBtn.setVisibility(View.VISIBLE);
                mCheckingPaypalBtn.setVisibility(View.GONE);
            } catch (JSONException e) {
                // A JSON error is only logged; the views filled so far keep their values, and
                // super.onPostExecute still runs.
                Log.d(TAG, e.getMessage());
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Handles the finish_purchase reply: on success it records the order and opens the
     * confirmation screen; otherwise it restores the submit button.
     */
    private class FinishPurchaseTask extends AbstractNetworkAsyncTask {

        public FinishPurchaseTask(Activity act) {
            super(act);
        }

        @Override
        protected Object parseResponse(Object response) throws ParseException, JSONException, IOException {
            HttpResponse httpResponse = (HttpResponse) response;

            BasicResponseHandler responseHandler = new BasicResponseHandler();
            // Same parsing as the confirm task: a non-success HTTP status or a non-JSON body
            // raises an exception instead of returning a value.
            String responseBody = responseHandler.handleResponse(httpResponse);
            JSONObject json = new JSONObject(responseBody);
            return json;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A null result restores the submit button so the user can try the order again.
            if (result == null) {
                mSubmitOrderBtn.setVisibility(View.VISIBLE);
                mCheckingPaypalBtn.setVisibility(View.GONE);
                return;
            }

            try {
                JSONObject purchaseResponse = (JSONObject) result;
                if (purchaseResponse.has("error")) {
                    String error = purchaseResponse.getString("error");
                    // Unlike the confirm error, this dialog's OK button only dismisses it, so the
                    // activity stays open for a retry.
                    new AlertDialog.Builder(IACSubmitOrderActivity.this).setTitle(R.string.error)
                            .setMessage(R.string.error_iac)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            }).show();

                    Log.e(TAG, "Error with finishpurchase call: " + error);

                    mSubmitOrderBtn.setVisibility(View.VISIBLE);
                    mCheckingPaypalBtn.setVisibility(View.GONE);
                    return;
                } else if (purchaseResponse.has("confirmation_details")) {
                    JSONObject confirmationDetails = purchaseResponse.getJSONObject("confirmation_details");
                    // An order number is required: it is stored on the cart response before
                    // addPurchaseToDB so that the history row and the confirmation screen both
                    // carry it.
                    if (confirmationDetails.has("confirmation_number")) {
                        mAddToCartResponse.setOrderNum(confirmationDetails.getString("confirmation_number"));
                        addPurchaseToDB();
                        Intent confirmIntent = new Intent(IACSubmitOrderActivity.this, IACOrderConfirmActivity.class);
                        confirmIntent.putExtra("addtocart_response", mAddToCartResponse);
                        // The confirmation screen is started without finishing this one, so back
                        // navigation returns here.
                        startActivity(confirmIntent);
                    } else {
                        // A reply without a confirmation number returns before
                        // super.onPostExecute, and the checking view stays visible.
                        return;
                    }
                } else {
                    return;
                }
            } catch (JSONException e) {
                Log.d(TAG, e.getMessage());
            }

            super.onPostExecute(result);
        }

        /**
         * A helper function that is used to add the purchase to user's purchase history
         */
        private void addPurchaseToDB() {
            // Builds one purchase-history row from the cart response; the column names must match
            // those expected by insertPurchaseHistory.
            ContentValues cv = new ContentValues();
            // Stores seconds since the epoch: 1,700,000,000,000 ms becomes 1,700,000,000 s, which
            // still fits the int cast below because it is under 2,147,483,647.
            mAddToCartResponse.setOrderDate(System.currentTimeMillis() / (long) 1000);
            cv.put("barcode", mAddToCartResponse.getOrderNum());
            cv.put("order_num", mAddToCartResponse.getOrderNum());
            cv.put("added", (int) mAddToCartResponse.getOrderDate());
            // The raw online string from the response is stored, not the parsed boolean computed
            // in onCreate.
            cv.put("purchase_type", mAddToCartResponse.getOnline());
            cv.put("title", mAddToCartResponse.getProductTitle());
            // Subtitle joins the item cost and the store name, e.g. "$12.99, Corner Shop".
            cv.put("subtitle", mAddToCartResponse.getItemCost() + ", "
                    + mAddToCartResponse.getStoreName());
            cv.put("imageurl", mAddToCartResponse.getProductImageUrl());
            cv.put("store_name", mAddToCartResponse.getStoreName());
            cv.put("shipping", mAddToCartResponse.getShippingSchedule());
            cv.put("sales_tax", mAddToCartResponse.getSalesTax());
            cv.put("shipping_cost", mAddToCartResponse.getShippingCost());
            cv.put("order_total", mAddToCartResponse.getOrderTotal());
            cv.put("shipping_first_name", mAddToCartResponse.getShippingFirstName());
            cv.put("shipping_last_name", mAddToCartResponse.getShippingLastName());
            cv.put("shipping_address1", mAddToCartResponse.getShippingAddress1());
            cv.put("shipping_address2", mAddToCartResponse.getShippingAddress2());
            cv.put("shipping_city", mAddToCartResponse.getShippingCity());
            cv.put("shipping_state", mAddToCartResponse.getShippingState());
            cv.put("shipping_zip", mAddToCartResponse.getShippingZipcode());
            cv.put("store_address", mAddToCartResponse.getStoreAddress());
            cv.put("store_city", mAddToCartResponse.getStoreCity());
            cv.put("store_state", mAddToCartResponse.getStoreState());
            cv.put("store_postal", mAddToCartResponse.getStorePostal());
            cv.put("store_distance", mAddToCartResponse.getStoreDistance());
            cv.put("store_phone", mAddToCartResponse.getStorePhone());
            cv.put("store_product_url", mAddToCartResponse.getStoreProductUrl());

            // The insert goes through the DatabaseHelper singleton, on the same thread that runs
            // onPostExecute.
            DatabaseHelper.getInstance(IACSubmitOrderActivity.this).insertPurchaseHistory(cv);
        }
    }

    /**
     * Left empty: results for this screen are handled in each task's onPostExecute rather than
     * through this callback.
     */
    @Override
    public void onResponseReceived(Object result) {
    }

    /**
     * Left empty because this screen makes no location requests.
     */
    @Override
    public void onLocationFailed() {
    }

    /**
     * Reports the inherited isActive field to the executor through the IAPITaskExecutor interface.
     */
    @Override
    public boolean isActive() {
        return this.isActive;
    }

    /**
     * Returning false means no options menu is shown for this screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks this window as focused for ViewServer, paired with the addWindow call made in
        // onCreate.
        ViewServer.get(this).setFocusedWindow(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters the window added in onCreate so ViewServer does not keep a reference to the
        // destroyed activity.
        ViewServer.get(this).removeWindow(this);
    }
}
