/*
 * Collects a buyer's contact details for an in-app checkout and exchanges them for a payment
 * redirect. The IAC value and online flag of the AddToCartResponse passed in the launching intent
 * pick one of two forms: email only, or email plus shipping address. Saved values from the
 * redlaser_prefs preferences prefill the form. On Done the input is validated, optionally saved
 * back, and posted with the cart token to get_paypal_redirect through the task executor. A
 * paypal_redirect in the JSON reply opens IACPaypalActivity for result code 6, and a successful
 * result forwards the merchant redirect URL to IACSubmitOrderActivity. The same mAddToCartResponse
 * travels through every step, and mDoneButton and mPleaseWait swap visibility while a request is
 * pending.
 */
package com.ebay.redlaser.product.mocha;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.ebay.redlaser.R;
import com.ebay.redlaser.ViewServer;
import com.ebay.redlaser.common.BaseActionBarActivity;
import com.ebay.redlaser.common.Constants;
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

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own IAPITaskExecutor callback so that the APITaskExecutor built in onCreate can
 * report back to this screen.
 */
public class IACContactDetailsActivity extends BaseActionBarActivity implements IAPITaskExecutor {

    private static final String TAG = IACContactDetailsActivity.class.getSimpleName();

    /**
     * mEmail belongs to the email-only layout and mEmailAddress2Text to the address layout; which
     * one is read depends on the same IAC test used to pick the layout.
     */
    private EditText mEmail;
    private EditText mEmailAddress2Text;
    private EditText mFirstNameText;
    private EditText mLastNameText;
    private EditText mAddr1Text;
    private EditText mAddr2Text;
    private EditText mCityText;
    private EditText mStateText;
    private EditText mZipcodeText;
    private EditText mPhoneText;
    /**
     * Created once in onCreate and torn down in onPause; each Done tap queues one request on it
     * and runs it.
     */
    private APITaskExecutor           mTaskExecutor;

    /**
     * mDoneButton and mPleaseWait are shown in turn: the button while input is editable, the wait
     * panel while a request is pending.
     */
    private LinearLayout mDoneButton;
    private LinearLayout mPleaseWait;

    /**
     * Read from the launching intent and passed on unchanged to the payment and submit screens,
     * with the redirect URL set on it once the server returns one.
     */
    private AddToCartResponse mAddToCartResponse;

    /**
     * Attached only to the email-only field, so the Done button is enabled exactly while that
     * field holds an address accepted by Constants.checkEmail.
     */
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The length test runs first, so an empty field disables the button without calling
            // checkEmail.
            if (s.length() > 0 && Constants.checkEmail(s.toString())) {
                mDoneButton.setEnabled(true);
                mDoneButton.setBackgroundResource(R.drawable.paypal_button_background);
            } else {
                mDoneButton.setEnabled(false);
                mDoneButton.setBackgroundColor(getResources().getColor(R.color.disabled_gray));
            }
        }
        public void afterTextChanged(Editable s) { }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 6 matches the startActivityForResult call in GetPaypalRedirectTask; other
        // codes and cancelled results are ignored.
        if (requestCode == 6 && resultCode == Activity.RESULT_OK) {
            String merchantRedirectUrl = data.getStringExtra("merchant_redirect_url");
            Log.d(TAG, "Merchant Redirect URL: " + merchantRedirectUrl);

            Intent intent = new Intent(this, IACSubmitOrderActivity.class);
            intent.putExtra("merchant_redirect_url", merchantRedirectUrl);
            // The same response object goes on so the submit screen has the token, barcode and
            // store data.
            intent.putExtra("addtocart_response", mAddToCartResponse);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mTaskExecutor = new APITaskExecutor(this, this);

        setContentView(R.layout.product_details_iac_contact_details);

        // The launching intent must carry extras with the addtocart_response key, since
        // getExtras() returns null when an intent has none and this line would then throw.
        mAddToCartResponse = (AddToCartResponse) getIntent().getExtras().get("addtocart_response");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.qr_code_contact);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // These keys are the ones written by the Done handler when a save checkbox is ticked; a
        // null value means the field was never saved.
        SharedPreferences sp = getSharedPreferences("redlaser_prefs", Context.MODE_PRIVATE);
        final String emailAddress = sp.getString("pref_email_address", null);
        final String firstName    = sp.getString("pref_first_name", null);
        final String lastName     = sp.getString("pref_last_name", null);
        final String addr1        = sp.getString("pref_address1", null);
        final String addr2        = sp.getString("pref_address2", null);
        final String city         = sp.getString("pref_city", null);
        final String state        = sp.getString("pref_state", null);
        final String zipCode      = sp.getString("pref_zipcode", null);
        final String phone        = sp.getString("pref_phone", null);

        mDoneButton        = (LinearLayout) findViewById(R.id.create_button);
        mPleaseWait        = (LinearLayout) findViewById(R.id.checkingPaypalLinearLayout);
        mEmail             = (EditText) findViewById(R.id.iacEmailAddressTextView);
        mFirstNameText     = (EditText) findViewById(R.id.iacFirstNameTextView);
        mLastNameText      = (EditText) findViewById(R.id.iacLastNameTextView);
        mEmailAddress2Text             = (EditText) findViewById(R.id.iacEmailAddress2TextView);
        mAddr1Text         = (EditText) findViewById(R.id.iacAddress1TextView);
        mAddr2Text         = (EditText) findViewById(R.id.iacAddress2TextView);
        mCityText          = (EditText) findViewById(R.id.iacCityTextView);
        mStateText         = (EditText) findViewById(R.id.iacStateTextView);
        mZipcodeText       = (EditText) findViewById(R.id.iacZipCodeTextView);
        mPhoneText         = (EditText) findViewById(R.id.iacPhoneTextView);

        // The online flag together with the IAC value decides which of the two forms is shown and
        // which branch the Done handler takes.
        boolean online = Boolean.valueOf(mAddToCartResponse.getOnline());
        // Email only
        if (!online && mAddToCartResponse.getIAC() == IAC.TWO.index() || mAddToCartResponse.getIAC() == IAC.THREE.index()) {
            // Since && binds tighter than ||, this branch runs for IAC THREE whatever the online
            // flag, and for IAC TWO only when offline.
            findViewById(R.id.iacContactDetails1LinearLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.iacContactDetails2LinearLayout).setVisibility(View.GONE);

            // With no saved email the button starts disabled and stays so until the watcher sees a
            // valid address.
            if (emailAddress != null)
                mEmail.setText(emailAddress);
            else {
                mDoneButton.setEnabled(false);
                mDoneButton.setBackgroundColor(getResources().getColor(R.color.disabled_gray));
            }

            mEmail.requestFocus();
            // The watcher is attached after setText, so filling in the saved email does not
            // trigger it.
            mEmail.addTextChangedListener(mTextEditorWatcher);
        }
        // Email + Shipping Address
        else if (online && mAddToCartResponse.getIAC() == IAC.TWO.index() || mAddToCartResponse.getIAC() == IAC.FOUR.index()) {
            // Again && binds first: this branch runs for IAC FOUR whatever the online flag, and
            // for IAC TWO only when online.
            findViewById(R.id.iacContactDetails1LinearLayout).setVisibility(View.GONE);
            findViewById(R.id.iacContactDetails2LinearLayout).setVisibility(View.VISIBLE);

            // Only saved values replace the layout's defaults; fields never saved keep whatever
            // the layout provides.
            if (firstName != null)
                mFirstNameText.setText(firstName);
            if (lastName != null)
                mLastNameText.setText(lastName);
            if (emailAddress != null)
                mEmailAddress2Text.setText(emailAddress);
            if (addr1 != null)
                mAddr1Text.setText(addr1);
            if (addr2 != null)
                mAddr2Text.setText(addr2);
            if (city != null)
                mCityText.setText(city);
            if (state != null)
                mStateText.setText(state);
            if (zipCode != null)
                mZipcodeText.setText(zipCode);
            if (phone != null)
                mPhoneText.setText(phone);

            // Focus goes to the first name, the first field the Done handler checks.
            mFirstNameText.requestFocus();
        }

        // Validates the visible form, optionally saves it, then sends one get_paypal_redirect
        // request and shows the wait panel.
        mDoneButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                // Any view in the activity's window gives the same window token, so mEmail works
                // even when the address form is showing.
                imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);

                // Email only
                if (!online && mAddToCartResponse.getIAC() == IAC.TWO.index() || mAddToCartResponse.getIAC() == IAC.THREE.index()) {
                    // Same test as in onCreate, so the branch read here always matches the form
                    // that was made visible.
                    String emailAddress = mEmail.getText().toString();
                    // Checked again here because the watcher only controls the button's state; an
                    // empty or malformed address stops the submit with a toast.
                    if (emailAddress.equals("") || !Constants.checkEmail(emailAddress)) {
                        Toast toast = Toast.makeText(IACContactDetailsActivity.this, "Please enter valid email address", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    // Only the email is stored in this branch; the address preferences are left as
                    // they were.
                    CheckBox saveEmailAddrCheckBox = (CheckBox)findViewById(R.id.saveEmailCheckBox);
                    if (saveEmailAddrCheckBox.isChecked()) {
                        SharedPreferences.Editor ed = getSharedPreferences("redlaser_prefs", Context.MODE_PRIVATE).edit();
                        ed.putString("pref_email_address", emailAddress);
                        // commit writes the preferences synchronously before the request is built.
                        ed.commit();
                    }

                    try {
                        // Only the email is entered here; the remaining fields are placeholders
                        String userInfoStr = "{" +
                            constructSingleUserInfo("email", emailAddress) + "," +
                            constructSingleUserInfo("firstname", "F") + "," +
                            constructSingleUserInfo("middlename", "") + "," +
                            constructSingleUserInfo("lastname", "L") + "," +
                            constructSingleUserInfo("address1", "1 Example Way") + "," +
                            constructSingleUserInfo("address2", "") + "," +
                            constructSingleUserInfo("city", "Exampleville") + "," +
                            constructSingleUserInfo("state", "CA") + "," +
                            constructSingleUserInfo("zip_code", "00000") + "," +
                            constructSingleUserInfo("phone", "5550100000") +
                            "}";
                        
                        // The request carries three form fields: the cart token, a fixed API key
                        // and the user_info JSON text.
                        List<SerializedNVP> nvps = new ArrayList<SerializedNVP>();
                        nvps.add(new SerializedNVP("token", mAddToCartResponse.getToken()));
                        nvps.add(new SerializedNVP("api_key", "RL_ANDROID"));
                        nvps.add(new SerializedNVP("user_info", userInfoStr));

                        NetworkTaskParameters ntp = new NetworkTaskParameters();
                        ntp.doHttpPost = true;
                        ntp.doShowNetworkError = true;
                        ntp.doFinishOnDismissError = true;
                        // The endpoint name is appended straight onto the base string returned by
                        // Util.getMochaURL.
                        ntp.url = new URL(Util.getMochaURL(IACContactDetailsActivity.this) + "get_paypal_redirect");
                        ntp.isRLService = true;
                        ntp.httpPostParams = nvps;

                        GetPaypalRedirectTask task = new GetPaypalRedirectTask(IACContactDetailsActivity.this);
                        AsyncTaskObject ato = new AsyncTaskObject(ntp, task);
                        // The call is queued and then run at once; its result comes back through
                        // GetPaypalRedirectTask.onPostExecute.
                        mTaskExecutor.addAPICall(ato);
                        mTaskExecutor.executeAPICalls();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else { // Email + Shipping Address
                    // Fields are checked in order and the first empty one shows a toast and
                    // returns, so each tap reports at most one problem and sends nothing.
                    String firstName = mFirstNameText.getText().toString();
                    if (firstName.equals("")) {
                        Toast toast = Toast.makeText(IACContactDetailsActivity.this, "Please enter your first name", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    String lastName = mLastNameText.getText().toString();
                    if (lastName.equals("")) {
                        Toast toast = Toast.makeText(IACContactDetailsActivity.this, "Please enter your last name", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    String addr1 = mAddr1Text.getText().toString();
                    String addr2 = mAddr2Text.getText().toString();
                    if (addr1.equals("")) {
                        Toast toast = Toast.makeText(IACContactDetailsActivity.this, "Please enter your address", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    String city = mCityText.getText().toString();
                    if (city.equals("")) {
                        Toast toast = Toast.makeText(IACContactDetailsActivity.this, "Please enter your city", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    String state = mStateText.getText().toString();
                    if (state.equals("")) {
                        Toast toast = Toast.makeText(IACContactDetailsActivity.this, "Please enter your state", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    String zipCode = mZipcodeText.getText().toString();
                    if (zipCode.equals("")) {
                        Toast toast = Toast.makeText(IACContactDetailsActivity.this, "Please enter your zip code", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    String phone = mPhoneText.getText().toString();
                    if (phone.equals("")) {
                        Toast toast = Toast.makeText(IACContactDetailsActivity.this, "Please enter your phone", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    String emailAddress = mEmailAddress2Text.getText().toString();
                    // Email is checked last and, unlike the other fields, also has to pass
                    // Constants.checkEmail.
                    if (emailAddress.equals("")|| !Constants.checkEmail(emailAddress)) {
                        Toast toast = Toast.makeText(IACContactDetailsActivity.this, "Please enter a valid email address", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    // With the box ticked all nine fields are saved, which is what prefills this
                    // form next time.
                    CheckBox saveAddrCheckBox = (CheckBox)findViewById(R.id.saveAddressCheckBox);
                    if (saveAddrCheckBox.isChecked()) {
                        SharedPreferences.Editor ed = getSharedPreferences("redlaser_prefs", Context.MODE_PRIVATE).edit();
                        ed.putString("pref_first_name", firstName);
                        ed.putString("pref_last_name", lastName);
                        ed.putString("pref_email_address", emailAddress);
                        ed.putString("pref_address1", addr1);
                        ed.putString("pref_address2", addr2);
                        ed.putString("pref_city", city);
                        ed.putString("pref_state", state);
                        ed.putString("pref_zipcode", zipCode);
                        ed.putString("pref_phone", phone);
                        ed.commit();
                    }

                    try {
                        // Each member is escaped by constructSingleUserInfo; for example firstname
                        // Ann and city Austin give "firstname" : "Ann" and "city" : "Austin"
                        // within one brace-wrapped object.
                        String userInfoStr = "{" +
                            constructSingleUserInfo("email", emailAddress) + "," +
                            constructSingleUserInfo("firstname", firstName) + "," +
                            constructSingleUserInfo("middlename", "") + "," +
                            constructSingleUserInfo("lastname", lastName) + "," +
                            constructSingleUserInfo("address1", addr1) + "," +
                            constructSingleUserInfo("address2", addr2) + "," +
                            constructSingleUserInfo("city", city) + "," +
                            constructSingleUserInfo("state", state) + "," +
                            constructSingleUserInfo("zip_code", zipCode) + "," +
                            constructSingleUserInfo("phone", phone) +
                        "}";
                        
                        List<SerializedNVP> nvps = new ArrayList<SerializedNVP>();
                        nvps.add(new SerializedNVP("token", mAddToCartResponse.getToken()));
                        nvps.add(new SerializedNVP("api_key", "RL_ANDROID"));
                        nvps.add(new SerializedNVP("user_info", userInfoStr));

                        NetworkTaskParameters ntp = new NetworkTaskParameters();
                        ntp.doHttpPost = true;
                        ntp.doShowNetworkError = true;
                        // Same endpoint and parameters as the email-only branch, only with the
                        // user's real address fields.
                        ntp.url = new URL(Util.getMochaURL(IACContactDetailsActivity.this) + "get_paypal_redirect");
                        ntp.isRLService = true;
                        ntp.httpPostParams = nvps;

                        GetPaypalRedirectTask task = new GetPaypalRedirectTask(IACContactDetailsActivity.this);
                        AsyncTaskObject ato = new AsyncTaskObject(ntp, task);
                        mTaskExecutor.addAPICall(ato);
                        mTaskExecutor.executeAPICalls();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Reached only after a branch passed validation, because every failed check
                // returns before this point.
                mDoneButton.setVisibility(View.GONE);
                mPleaseWait.setVisibility(View.VISIBLE);
            }
        });

        ViewServer.get(this).addWindow(this);
    }

    // Builds one "key" : "value" JSON member, escaping both parts
    private String constructSingleUserInfo(String key, String val) {
        // JSONObject.quote adds surrounding quotes and escapes quotes, backslashes and control
        // characters, so a value like O"Hara stays one valid JSON string; with key state and value
        // CA the result is "state" : "CA".
        return JSONObject.quote(key) + " : " + JSONObject.quote(val);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Brings the Done button back whenever the screen returns to the front, such as after
        // coming back from IACPaypalActivity, so a new submit is possible.
        mDoneButton.setVisibility(View.VISIBLE);
        mPleaseWait.setVisibility(View.GONE);

        // Pairs with addWindow in onCreate and removeWindow in onDestroy.
        ViewServer.get(this).setFocusedWindow(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause, including when IACPaypalActivity is opened over this screen.
        mTaskExecutor.destroyTaskExecutor();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps any options menu from being shown for this screen.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ViewServer.get(this).removeWindow(this);
    }

    /**
     * Posts the contact details and turns the reply into the next step: an error dialog, or the
     * payment screen.
     */
    private class GetPaypalRedirectTask extends AbstractNetworkAsyncTask {

        public GetPaypalRedirectTask(Activity activity) {
            super(activity);
        }

        @Override
        protected Object parseResponse(final Object response) throws ParseException, JSONException, IOException {
            HttpResponse httpResponse = (HttpResponse) response;
            BasicResponseHandler handler = new BasicResponseHandler();
            // BasicResponseHandler returns the body as text and throws HttpResponseException for a
            // status of 300 or higher, so only success bodies reach the JSON parser.
            String responseMessage = handler.handleResponse(httpResponse);

            // A body that is not a JSON object makes this throw JSONException instead of
            // returning.
            JSONObject json = new JSONObject(responseMessage);

            return json;
        }

        @Override
        protected void onPostExecute(final Object result) {
            // With no result the wait panel is hidden again so the user can retry.
            if (result == null) {
                mDoneButton.setVisibility(View.VISIBLE);
                mPleaseWait.setVisibility(View.GONE);
            } else {
                try {
                    JSONObject jObj = ((JSONObject) result);

                    // An error key takes precedence: the redirect key is not looked at when both
                    // are present.
                    if (jObj.has("error")) {
                        final String errorTitle = jObj.getString("error");
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                new AlertDialog.Builder(IACContactDetailsActivity.this)
                                .setTitle(R.string.error)
                                .setMessage(R.string.error_iac)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                                // The server's error text goes only to the log; the dialog shows
                                // the fixed R.string.error_iac message.
                                Log.e(TAG, "Error with getpaypalredirect call: " + errorTitle);
                            }

                        });

                        mDoneButton.setVisibility(View.VISIBLE);
                        mPleaseWait.setVisibility(View.GONE);
                        // Records the failure with the barcode, store name and the server's error
                        // text under event type ANDR.IAC_PP_RDRCT_ERROR.
                        TrackingUtils tu = new TrackingUtils(IACContactDetailsActivity.this);
                        TrackingUtils.TrackingEvent te = tu.new TrackingEvent();
                        te.eventType = "ANDR.IAC_PP_RDRCT_ERROR";
                        te.addEventData("barcode", mAddToCartResponse.getBarcode());
                        te.addEventData("merch_name", mAddToCartResponse.getStoreName());
                        te.addEventData("error", errorTitle);
                        TrackingService.trackEvent(te);
                        // Returning here skips super.onPostExecute for error replies.
                        return;
                    }

                    // A reply with neither key changes nothing here, so the wait panel stays up
                    // until onResume runs.
                    if (jObj.has("paypal_redirect")) {
                        String paypalRedirect = jObj.getString("paypal_redirect");

                        // The redirect is stored on the shared response object, which is how
                        // IACPaypalActivity receives it.
                        mAddToCartResponse.setPaypalRedirect(paypalRedirect);
                        Intent intent = new Intent(IACContactDetailsActivity.this, IACPaypalActivity.class);
                        intent.putExtra("addtocart_response", mAddToCartResponse);
                        // Code 6 is the value onActivityResult checks before moving on to
                        // IACSubmitOrderActivity.
                        startActivityForResult(intent, 6);
                    }
                } catch (JSONException e) {
                    // A JSON failure is only logged, and super.onPostExecute still runs below.
                    Log.d(TAG, e.getMessage());
                }
                // Reached for a successful reply and for a JSON failure, but not for the error
                // branch, which returned earlier.
                super.onPostExecute(result);
            }
        }
    }

    // Interface methods
    @Override
    public void onResponseReceived(final Object result) {
    }

    /**
     * Left empty: this screen does nothing when location lookup fails.
     */
    @Override
    public void onLocationFailed() {
    }

    /**
     * Reports the isActive field inherited from BaseActionBarActivity, which this class never sets
     * itself.
     */
    @Override
    public boolean isActive() {
        return isActive;
    }

}
