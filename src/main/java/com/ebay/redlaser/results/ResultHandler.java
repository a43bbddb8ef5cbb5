package com.ebay.redlaser.results;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import com.ebay.redlaser.product.ProductDetailsActivity;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

/**
 * A way of handling one type of decoded QR contents: gives the parsed type, the text to show and
 * the action buttons (a string resource and an intent each) that the QR result screen offers.
 * Built by ResultHandlerFactory.
 */
public abstract class ResultHandler {

  private final Activity activity;
  private final ParsedResult result;
  private final Result rawResult;

  ResultHandler(Activity activity, ParsedResult result) {
    this(activity, result, null);
  }

  ResultHandler(Activity activity, ParsedResult result, Result rawResult) {
    this.activity = activity;
    this.result = result;
    this.rawResult = rawResult;
  }

  public final ParsedResult getResult() {
    return result;
  }

  public final ParsedResultType getType() {
    return result.getType();
  }

  /**
   * The text shown on the result screen and stored as the history title.
   */
  public CharSequence getDisplayContents() {
    return result.getDisplayResult().replace("\r", "");
  }

  /**
   * The number of action buttons; the result screen shows at most two.
   */
  public abstract int getButtonCount();

  /**
   * The string resource of the button at index.
   */
  public abstract int getButtonText(int index);

  public abstract void handleButtonPress(int index);

  final Activity getActivity() {
    return activity;
  }

  final Result getRawResult() {
    return rawResult;
  }

  final void launchIntent(Intent intent) {
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    activity.startActivity(intent);
  }

  /**
   * Opens the address book's new-contact form filled with the given fields (each may be null).
   */
  final void addContact(String name, String phone, String email, String address, String org,
      String title, String note) {
    Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);
    putExtra(intent, ContactsContract.Intents.Insert.NAME, name);
    putExtra(intent, ContactsContract.Intents.Insert.PHONE, phone);
    putExtra(intent, ContactsContract.Intents.Insert.EMAIL, email);
    putExtra(intent, ContactsContract.Intents.Insert.POSTAL, address);
    putExtra(intent, ContactsContract.Intents.Insert.COMPANY, org);
    putExtra(intent, ContactsContract.Intents.Insert.JOB_TITLE, title);
    putExtra(intent, ContactsContract.Intents.Insert.NOTES, note);
    launchIntent(intent);
  }

  final void dialPhone(String number) {
    launchIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
  }

  final void webSearch(String query) {
    Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
    intent.putExtra(SearchManager.QUERY, query);
    launchIntent(intent);
  }

  /**
   * Looks the code up as a product, the same way a typed barcode is (type 1 = EAN-13).
   */
  final void openProductDetails(String barcode) {
    Intent intent = new Intent(activity, ProductDetailsActivity.class);
    intent.setAction(barcode);
    intent.putExtra("barcode", barcode);
    intent.putExtra("barcode_type", 1);
    intent.putExtra("do_update_date", true);
    activity.startActivity(intent);
  }

  /**
   * First entry of an array that may be null or empty.
   */
  static String first(String[] values) {
    return values == null || values.length == 0 ? null : values[0];
  }

  private static void putExtra(Intent intent, String key, String value) {
    if (value != null && value.length() > 0) {
      intent.putExtra(key, value);
    }
  }
}
