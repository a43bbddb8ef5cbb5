/*
 * Offers two buttons. Index 0 puts the number in the dialer without calling it; any other index
 * opens the new-contact form with only the phone number set.
 */
package com.ebay.redlaser.results;

import android.app.Activity;

import com.ebay.redlaser.R;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.TelParsedResult;

/**
 * A phone number (tel:): dial it, or add it to a contact.
 */
public final class TelResultHandler extends ResultHandler {

  public TelResultHandler(Activity activity, ParsedResult result) {
    super(activity, result);
  }

  @Override
  public int getButtonCount() {
    return 2;
  }

  @Override
  public int getButtonText(int index) {
    return index == 0 ? R.string.button_dial : R.string.button_add_contact;
  }

  @Override
  public void handleButtonPress(int index) {
    TelParsedResult tel = (TelParsedResult) getResult();
    if (index == 0) {
      // dialPhone uses ACTION_DIAL, which shows the number for the user to call instead of placing
      // the call.
      dialPhone(tel.getNumber());
    } else {
      addContact(null, tel.getNumber(), null, null, null, null, null);
    }
  }
}
