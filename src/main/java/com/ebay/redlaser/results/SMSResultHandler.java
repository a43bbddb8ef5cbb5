/*
 * Offers one button that opens a message editor addressed to the message's first number, with the
 * parsed body already filled in.
 */
package com.ebay.redlaser.results;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ebay.redlaser.R;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.SMSParsedResult;

/**
 * A text message (sms:, smsto:, SMSTO:): write it to its first number.
 */
public final class SMSResultHandler extends ResultHandler {

  public SMSResultHandler(Activity activity, ParsedResult result) {
    super(activity, result);
  }

  @Override
  public int getButtonCount() {
    return 1;
  }

  @Override
  public int getButtonText(int index) {
    return R.string.button_sms;
  }

  @Override
  public void handleButtonPress(int index) {
    SMSParsedResult sms = (SMSParsedResult) getResult();
    // Only the first number is used, even when the code lists several.
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + first(sms.getNumbers())));
    // "sms_body" is the extra that messaging apps read as the text to fill in.
    intent.putExtra("sms_body", sms.getBody());
    launchIntent(intent);
  }
}
