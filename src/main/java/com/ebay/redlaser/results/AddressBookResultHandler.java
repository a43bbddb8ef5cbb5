/*
 * The add-contact button is always offered; the dial button appears only when the card has at
 * least one phone number, so index 1 exists only when there is a number to dial.
 */
package com.ebay.redlaser.results;

import android.app.Activity;

import com.ebay.redlaser.R;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.ParsedResult;

/**
 * A contact card (MECARD or vCard): add it to the address book, or dial its first number.
 */
public final class AddressBookResultHandler extends ResultHandler {

  public AddressBookResultHandler(Activity activity, ParsedResult result) {
    super(activity, result);
  }

  @Override
  public int getButtonCount() {
    return first(((AddressBookParsedResult) getResult()).getPhoneNumbers()) != null ? 2 : 1;
  }

  @Override
  public int getButtonText(int index) {
    return index == 0 ? R.string.button_add_contact : R.string.button_dial;
  }

  @Override
  public void handleButtonPress(int index) {
    AddressBookParsedResult contact = (AddressBookParsedResult) getResult();
    if (index == 0) {
      // Each list may be null or empty; first() turns that into null, and addContact then leaves
      // the field out of the form.
      addContact(first(contact.getNames()), first(contact.getPhoneNumbers()), first(contact.getEmails()),
          first(contact.getAddresses()), contact.getOrg(), contact.getTitle(), contact.getNote());
    } else {
      dialPhone(first(contact.getPhoneNumbers()));
    }
  }
}
