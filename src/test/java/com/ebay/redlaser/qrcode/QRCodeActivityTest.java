/*
 * Tests of the QR result screen. open builds it directly from a QR string extra, as the scan
 * screen does. shown flattens what it displays into one string of the form "Type|text|buttons ->
 * action data". The first test goes through a real scan and checks the scan history too. The
 * second covers each kind of QR content, plus the short links that finish the screen at once.
 */
package com.ebay.redlaser.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ebay.redlaser.AppTestSupport;
import com.ebay.redlaser.R;
import com.ebay.redlaser.ScanActivity;
import com.ebay.redlaser.ScanActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QRCodeActivityTest extends AppTestSupport {

	/** Opens the QR screen as the scan screen does, for the given QR text. */
	static QRCodeActivity open(String qr) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), QRCodeActivity.class).putExtra(QRCodeActivity.QRString, qr);
		return Robolectric.buildActivity(QRCodeActivity.class, intent).setup().get();
	}

	/** The screen's type, text and visible button labels, and the intent that button 1 sends. */
	static String shown(Activity qr) {
		StringBuilder sb = new StringBuilder();
		sb.append(((TextView) qr.findViewById(R.id.qr_code_result_type_label)).getText()).append('|');
		// Newlines become spaces so multi-line results compare as one line.
		sb.append(((TextView) qr.findViewById(R.id.qr_code_result_text_view)).getText().toString().replace('\n', ' '));
		for (int id : new int[] {R.id.qr_result_button_1, R.id.qr_result_button_2}) {
			Button b = (Button) qr.findViewById(id);
			// Hidden buttons are left out, so a link shows a single label.
			if (b.getVisibility() == View.VISIBLE) {
				sb.append('|').append(b.getText());
			}
		}
		// shown is not read-only: clicking button 1 takes its intent off the queue, and for a
		// Wi-Fi code it adds the network.
		qr.findViewById(R.id.qr_result_button_1).performClick();
		Intent sent = shadowOf(qr).getNextStartedActivity();
		// When button 1 starts nothing, the part after the arrow reads "null".
		return sb.append(" -> ").append(sent == null ? null : sent.getAction() + " " + sent.getData()).toString();
	}

	@Test
	public void scannedContactShowsTypeTextAndButtonsSendsTheirIntentsAndIsKeptInHistory() throws Exception {
		String mecard = "MECARD:N:Doe,Jane;TEL:5551234;EMAIL:jane@mail.example;;";
		ScanActivity scan = ScanActivityTest.scanFromTheMenu(launchAccepted(), mecard);
		QRCodeActivity qr = follow(scan, QRCodeActivity.class).get();
		assertEquals("Contact|Jane Doe 5551234 jane@mail.example|Add Contact|Call -> "
				+ ContactsContract.Intents.Insert.ACTION + " " + ContactsContract.Contacts.CONTENT_URI, shown(qr));
		qr.findViewById(R.id.qr_result_button_2).performClick();
		Intent dial = shadowOf(qr).getNextStartedActivity();
		// Button 2 of a contact dials its number.
		assertEquals(Intent.ACTION_DIAL + " tel:5551234", dial.getAction() + " " + dial.getData());
		assertEquals("Jane Doe 5551234 jane@mail.example|Contact|16",
				ScanActivityTest.history(mecard).replace('\n', ' '));
	}

	@Test
	public void eachQrTypeGetsItsLabelButtonsAndIntent() {
		launchAccepted();
		assertEquals("Link|http://www.qr.example/a|Open Link -> android.intent.action.VIEW http://www.qr.example/a",
				shown(open("http://www.qr.example/a")));
		assertEquals("Phone|5551234|Call|Add Contact -> android.intent.action.DIAL tel:5551234", shown(open("tel:5551234")));
		assertEquals("SMS|5551234 Hi|Send SMS -> android.intent.action.SENDTO smsto:5551234", shown(open("smsto:5551234:Hi")));
		assertEquals("Email|a@mail.example|Send Email|Add Contact -> android.intent.action.SENDTO mailto:a@mail.example",
				shown(open("mailto:a@mail.example")));
		assertEquals("Location|37.33, -121.89|Show Map -> android.intent.action.VIEW geo:37.33,-121.89",
				shown(open("geo:37.33,-121.89")));
		// Plain text gets a web search whose intent has no data, so it prints as null.
		assertEquals("Text|hello there|Web Search -> android.intent.action.WEB_SEARCH null", shown(open("hello there")));
		assertEquals("Event|Party Jul 4, 2026|Add to Calendar -> android.intent.action.EDIT null",
				shown(open("BEGIN:VEVENT\nSUMMARY:Party\nDTSTART:20260704\nEND:VEVENT")));
		// A Wi-Fi code is shown under the Text label. Joining starts no activity but adds a
		// configured network whose SSID is stored in quotes.
		assertEquals("Text|Home WPA secret false|Join Network -> null", shown(open("WIFI:T:WPA;S:Home;P:secret;;")));
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE);
		assertEquals("\"Home\"", wifi.getConfiguredNetworks().get(0).SSID);
		// the two short links in QRCodeActivity's table open their page in the browser instead
		QRCodeActivity shortLink = open("http://rdl.sr/xshqur");
		// A short link finishes the QR screen instead of showing a result.
		assertTrue(shortLink.isFinishing());
		assertEquals("http://www.event-menu.example/order=2", shadowOf(shortLink).getNextStartedActivity().getDataString());
	}
}
