/*
 * Offers two buttons. Index 0 writes an e-mail to the address with the parsed subject and body
 * filled in; any other index opens the new-contact form with only the e-mail address set.
 */
package com.ebay.redlaser.results;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ebay.redlaser.R;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.ParsedResult;

/**
 * An e-mail address (mailto: or MATMSG): write an e-mail to it, or add it to a contact.
 */
public final class EmailAddressResultHandler extends ResultHandler {

  public EmailAddressResultHandler(Activity activity, ParsedResult result) {
    super(activity, result);
  }

  @Override
  public int getButtonCount() {
    return 2;
  }

  @Override
  public int getButtonText(int index) {
    return index == 0 ? R.string.button_email : R.string.button_add_contact;
  }

  @Override
  public void handleButtonPress(int index) {
    EmailAddressParsedResult email = (EmailAddressParsedResult) getResult();
    if (index == 0) {
      // The address becomes a mailto: URI for ACTION_SENDTO, so only apps that send e-mail answer
      // it.
      Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email.getEmailAddress()));
      intent.putExtra(Intent.EXTRA_SUBJECT, email.getSubject());
      intent.putExtra(Intent.EXTRA_TEXT, email.getBody());
      launchIntent(intent);
    } else {
      // The other fields are null, so addContact puts only the e-mail address into the form.
      addContact(null, null, email.getEmailAddress(), null, null, null, null);
    }
  }
}
