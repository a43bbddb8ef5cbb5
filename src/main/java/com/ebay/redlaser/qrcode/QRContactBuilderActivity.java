/*
 * Works as a bridge with no screen of its own. onCreate starts the system contact picker, and
 * onActivityResult builds the code from the picked contact and then finishes in every case.
 * createQRCode reads the contact's id and display name, then walks that contact's data rows and
 * keeps the first value of each wanted kind. The MECARD text it assembles is saved to the
 * created-QR table, reported as a tracking event, and handed to QRCodeEncodeActivity. The
 * contact's name is shown as the caption in place of the raw MECARD.
 */
package com.ebay.redlaser.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.ebay.redlaser.R;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;

/**
 * Lets the user pick a contact from the address book, builds a MECARD from its name and first
 * phone number, e-mail, web site, postal address and note the way QRPersonalBuilderActivity does,
 * saves it, then opens the encoder. Shows no screen of its own.
 */
public class QRContactBuilderActivity extends Activity {
	/**
	 * This request code lets onActivityResult tell the picker's answer apart from any other
	 * result.
	 */
	private static final int PICK_CONTACT = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The picker is launched only on a fresh start, so recreating the activity from saved
		// state does not open a second picker.
		if (savedInstanceState == null) {
			startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), PICK_CONTACT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_CONTACT && resultCode == RESULT_OK && data != null) {
			createQRCode(data.getData());
		}
		// Finishing on every result, including cancel or an unknown request, keeps this empty
		// activity from staying on screen.
		finish();
	}

	private void createQRCode(Uri contactUri) {
		String name = null;
		Cursor contact = getContentResolver().query(contactUri,
				new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
		// A null cursor ends the build quietly, with no toast and no code.
		if (contact == null) {
			return;
		}
		String contactId = null;
		// When the query returns no row, the name stays null and the toast below is shown.
		if (contact.moveToFirst()) {
			contactId = contact.getString(0);
			name = contact.getString(1);
		}
		contact.close();

		// user must have a name, as in the personal builder
		if (name == null || name.trim().length() == 0) {
			Toast.makeText(this, getString(R.string.qr_code_builder_please_enter_name), Toast.LENGTH_SHORT).show();
			return;
		}

		// The first entry of each kind; every kind keeps its value in DATA1.
		String phone = null, email = null, url = null, address = null, note = null;
		// Selects every data row of the picked contact by CONTACT_ID. The rows arrive in the
		// provider's order, so "first" means first in that order.
		Cursor details = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1 },
				ContactsContract.Data.CONTACT_ID + " = ?", new String[] { contactId }, null);
		if (details != null) {
			while (details.moveToNext()) {
				String mimeType = details.getString(0);
				String value = details.getString(1);
				// The null check keeps only the first row of each kind. For example, with two
				// phone rows, mobile then work, only the mobile number is used.
				if (phone == null && ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
					phone = value;
				} else if (email == null && ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
					email = value;
				} else if (url == null && ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
					url = value;
				} else if (address == null && ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
					address = value;
				} else if (note == null && ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
					note = value;
				}
			}
			details.close();
		}

		StringBuilder builder = new StringBuilder(100);
		builder.append("MECARD:");
		// Each field goes through the personal builder's helper with its MECARD key, so both
		// builders format fields the same way. Null fields are passed to the helper as they are.
		builder.append(QRPersonalBuilderActivity.preparePersonalInfoForQRCode("N:", name));
		builder.append(QRPersonalBuilderActivity.preparePersonalInfoForQRCode("TEL:", phone));
		builder.append(QRPersonalBuilderActivity.preparePersonalInfoForQRCode("EMAIL:", email));
		builder.append(QRPersonalBuilderActivity.preparePersonalInfoForQRCode("URL:", url));
		builder.append(QRPersonalBuilderActivity.preparePersonalInfoForQRCode("ADR:", address));
		builder.append(QRPersonalBuilderActivity.preparePersonalInfoForQRCode("NOTE:", note));
		// The extra ';' closes the MECARD record after its last field.
		builder.append(';');

		// Save QR Code to local database
		DatabaseHelper.getInstance(this).addCreatedQR(builder.toString(), name, getString(R.string.qr_contact_subtitle));

		// Tracking
		TrackingUtils.TrackingEvent event = (new TrackingUtils(this)).new TrackingEvent();
		// The type "contact" marks this code as built from the address book in the shared
		// QR-generate event.
		event.eventType = "ANDR.QR_CODE_GENERATE";
		event.addEventData("type", "contact"); // type of QR Code
		TrackingService.trackEvent(event);

		// Start generating QR Code
		Intent qrIntent = new Intent(this, QRCodeEncodeActivity.class);
		qrIntent.setAction("com.ebay.redlaser.ENCODE");
		qrIntent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
		// The same string that was saved is the one encoded, so the history entry and the shown
		// code match.
		qrIntent.putExtra("ENCODE_DATA", builder.toString());
		qrIntent.putExtra("ENCODE_DISPLAY_DATA", name);
		startActivity(qrIntent);
	}
}
