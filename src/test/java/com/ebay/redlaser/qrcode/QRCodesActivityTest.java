/*
 * Tests of the created-QR screen and its builders, reached from the home screen's options menu.
 * builder taps create and picks a builder by its position in the dialog: 0 contact, 1 personal
 * card, 2 text, 3 link. shownCode decodes the encoder's bitmap with ZXing, so each test checks
 * what was really encoded. saved reads the created_qr table directly, and rows reads the list
 * after the screen goes away and comes back. Contacts answers the contact queries made when a
 * contact is picked.
 */
package com.ebay.redlaser.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.ebay.redlaser.R;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.home.HomeActivity;
import com.ebay.redlaser.search.SearchTestSupport;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QRCodesActivityTest extends SearchTestSupport {

	/** Starts the app and picks the create-QR item of the options menu. */
	private static ActivityController<QRCodesActivity> openQRCodes() {
		HomeActivity home = launchAccepted();
		shadowOf(home).clickMenuItem(R.id.menu_create_qr);
		return follow(home, QRCodesActivity.class);
	}

	/** Taps "create" and picks the builder at the index in the dialog. */
	private static <T extends Activity> T builder(QRCodesActivity codes, int item, Class<T> cls) {
		codes.findViewById(R.id.create_qr_layout).performClick();
		// idle lets the create dialog show before its item is clicked.
		idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		return follow(codes, cls).get();
	}

	/** Creates a text code as a user does. */
	private static void createText(QRCodesActivity codes, String text) {
		QRTextBuilderActivity builder = builder(codes, 2, QRTextBuilderActivity.class);
		((EditText) builder.findViewById(R.id.qr_text_builder_text)).setText(text);
		builder.findViewById(R.id.create_button).performClick();
		// Every text made through createText is checked by decoding the code it produced.
		assertEquals(text, shownCode(builder));
	}

	/** Opens the encoder that the screen started and reads the QR code it shows as a scanner does. */
	private static String shownCode(Activity from) {
		Activity encoder = follow(from, QRCodeEncodeActivity.class).get();
		Bitmap bm = ((BitmapDrawable) ((ImageView) encoder.findViewById(R.id.qr_code_image)).getDrawable()).getBitmap();
		// getPixels fills one int per pixel row by row, which is the layout RGBLuminanceSource
		// reads.
		int[] pixels = new int[bm.getWidth() * bm.getHeight()];
		bm.getPixels(pixels, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
		try {
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(bm.getWidth(), bm.getHeight(), pixels)))).getText();
		} catch (Exception e) {
			// A failed decode becomes an AssertionError, so the test fails instead of passing a
			// checked exception on.
			throw new AssertionError(e);
		}
	}

	/** The codes kept in created_qr, newest first, one a line. */
	private static String saved() {
		// ORDER BY added DESC gives newest first; with no rows the result is the empty string.
		Cursor c = DatabaseHelper.getInstance(null).getReadableDatabase()
				.rawQuery("SELECT barcode FROM created_qr ORDER BY added DESC", null);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			sb.append(c.getString(0)).append('\n');
		}
		c.close();
		return sb.toString();
	}

	/** The titles in the list of the QR codes screen, after coming back to it. */
	private static String rows(ActivityController<QRCodesActivity> controller) {
		// Stopping and resuming makes the screen refresh its list, and idle lets that finish
		// before the list is read.
		controller.pause().stop().restart().start().resume();
		idle();
		ListView list = (ListView) controller.get().findViewById(R.id.list);
		StringBuilder sb = new StringBuilder();
		// Only QRListItem children give titles; any other child view in the list is skipped.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i) instanceof QRListItem) {
				sb.append(((QRListItem) list.getChildAt(i)).getTitle()).append('\n');
			}
		}
		return sb.toString();
	}

	@Test
	public void theScreenListsTheCodesMadeNewestFirstAndATapShowsOneAgain() {
		ActivityController<QRCodesActivity> controller = openQRCodes();
		QRCodesActivity codes = controller.get();
		assertTrue(screenText(codes).contains(codes.getString(R.string.get_started)));

		// An empty text is refused with a toast, no encoder starts, and nothing is saved.
		QRTextBuilderActivity empty = builder(codes, 2, QRTextBuilderActivity.class);
		empty.findViewById(R.id.create_button).performClick();
		assertEquals(codes.getString(R.string.qr_code_builder_please_enter_text), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(empty).getNextStartedActivity());
		assertEquals("", saved());

		createText(codes, "Meet at gate 12");
		// The clock moves on so the second code gets a later added value and the newest-first
		// order is settled.
		nextSecond();
		// Non-ASCII text must survive encoding and decoding unchanged.
		createText(codes, "東京駅: gate 5");
		assertEquals("東京駅: gate 5\nMeet at gate 12\n", rows(controller));
		assertEquals("東京駅: gate 5\nMeet at gate 12\n", saved());

		// Position 2 is the older code, which opens in the encoder again.
		shadowOf((ListView) codes.findViewById(R.id.list)).performItemClick(2);
		assertEquals("Meet at gate 12", shownCode(codes));
	}

	@Test
	public void aLinkIsSavedAndShownAsAQrCode() {
		QRCodesActivity codes = openQRCodes().get();
		QRURLBuilderActivity builder = builder(codes, 3, QRURLBuilderActivity.class);
		((EditText) builder.findViewById(R.id.qr_url_builder_text)).append("www.scanapp.example/tea");
		builder.findViewById(R.id.create_button).performClick();
		assertEquals("http://www.scanapp.example/tea", shownCode(builder));
		assertEquals("http://www.scanapp.example/tea\n", saved());
	}

	@Test
	public void aPersonalCardNeedsANameAndIsSavedAndShownAsAQrCode() {
		QRCodesActivity codes = openQRCodes().get();
		QRPersonalBuilderActivity builder = builder(codes, 1, QRPersonalBuilderActivity.class);
		// Without a name the card is refused with a toast and nothing is saved.
		builder.findViewById(R.id.create_button).performClick();
		assertEquals(codes.getString(R.string.qr_code_builder_please_enter_name), ShadowToast.getTextOfLatestToast());
		assertEquals("", saved());

		((EditText) builder.findViewById(R.id.qr_personal_name)).setText("Ann Lee");
		((EditText) builder.findViewById(R.id.qr_personal_number)).setText("408-555-0199");
		((EditText) builder.findViewById(R.id.qr_personal_note)).setText("Ring twice; then wait");
		builder.findViewById(R.id.create_button).performClick();
		// The semicolon in the note is escaped with a backslash, since ; separates MECARD fields
		// and ;; ends the card.
		String card = "MECARD:N:Ann Lee;TEL:408-555-0199;NOTE:Ring twice\\; then wait;;";
		assertEquals(card, shownCode(builder));
		assertEquals(card + "\n", saved());
	}

	@Test
	public void aPickedContactIsSavedAndShownAsAQrCode() {
		// Contacts is registered under the contacts authority, so the builder's contact queries
		// reach it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		QRCodesActivity codes = openQRCodes().get();
		QRContactBuilderActivity builder = builder(codes, 0, QRContactBuilderActivity.class);
		// The contact builder starts a pick at once; the test answers it with the URI of contact
		// 7.
		ShadowActivity.IntentForResult pick = shadowOf(builder).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(builder).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
		// The card holds the first phone and the email; the second phone row, 650-555-0000, is
		// left out.
		String card = "MECARD:N:Bo Chen;TEL:650-555-0142;EMAIL:bo@mail.example;;";
		assertEquals(card, shownCode(builder));
		assertEquals(card + "\n", saved());
	}

	@Test
	public void longPressDeletesOneOrAll() {
		ActivityController<QRCodesActivity> controller = openQRCodes();
		QRCodesActivity codes = controller.get();
		createText(codes, "one");
		nextSecond();
		createText(codes, "two");
		assertEquals("two\none\n", rows(controller));
		ListView list = (ListView) codes.findViewById(R.id.list);

		// Position 1 is the newest code, "two", so deleting it leaves "one".
		longPress(list, 1, R.string.qr_delete_item);
		assertEquals("one\n", saved());
		createText(codes, "three");
		rows(controller);
		// Delete all must empty both the table and the list and bring back the get-started text.
		longPress(list, 1, R.string.qr_delete_all);
		assertEquals("", saved());
		assertEquals("", rows(controller));
		assertTrue(screenText(codes).contains(codes.getString(R.string.get_started)));
	}

	/** The address book with one contact, id 7, as the contacts provider answers. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The cursor takes the caller's projection. Each row below has two values, so only a
			// two-column projection fits them.
			MatrixCursor c = new MatrixCursor(projection);
			// Data rows for contact 7 are matched by the first selection argument and come as
			// mimetype and value. Other URIs are matched by the id at the end of the path and give
			// id and name.
			if (uri.equals(ContactsContract.Data.CONTENT_URI) && "7".equals(args[0])) {
				c.addRow(new Object[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "650-555-0142"});
				c.addRow(new Object[] {ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "bo@mail.example"});
				c.addRow(new Object[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "650-555-0000"});
			} else if (ContentUris.parseId(uri) == 7) {
				c.addRow(new Object[] {"7", "Bo Chen"});
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Writes change nothing: insert returns null, and delete and update report zero rows.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
