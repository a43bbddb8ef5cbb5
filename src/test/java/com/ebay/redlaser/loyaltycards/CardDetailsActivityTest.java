/*
 * Drives the loyalty card details screen under Robolectric. Each test first stores a card with the
 * inherited loyaltyCard helper, then reaches the screen either by tapping the first row of the
 * cards list or by launching it directly with a row id. The assertions read back the grouped card
 * number, the barcode bitmap decoded again with ZXing, the edit, share and delete menu items, and
 * the merchant deals list. Deal paging is checked by counting the merchantdeals requests that the
 * fake back end recorded, so those assertions rest on its canned answers.
 */
package com.ebay.redlaser.loyaltycards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ebay.redlaser.R;
import com.ebay.redlaser.data.DealObject;
import com.ebay.redlaser.deals.DealActivity;
import com.ebay.redlaser.list.ListsTestSupport;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CardDetailsActivityTest extends ListsTestSupport {

	/** The details of the first card of the cards screen, opened by tapping it. */
	static CardDetailsActivity openFirstCard() {
		// Uses the app's own navigation: openCards goes from the home screen that start returns to
		// the cards screen and waits for the merchant info call, so the list is filled before its
		// first row is clicked.
		LoyaltyCardsHomeActivity cards = LoyaltyCardsHomeActivityTest.openCards(start()).get();
		ListView list = LoyaltyCardsHomeActivityTest.list(cards);
		// Clicks position 0 with id 0, the first stored card in the order the cards screen lists
		// them.
		list.performItemClick(list.getChildAt(0), 0, 0);
		// follow is given the cards screen and the expected class, and yields the details screen
		// that the click launched.
		return follow(cards, CardDetailsActivity.class).get();
	}

	/** The details screen as the cards screen opens it for a card. */
	static CardDetailsActivity details(long rowId) {
		// Only the rowId extra is set, as a long; the barcode-format loop gets that value from
		// loyaltyCard's return.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardDetailsActivity.class).putExtra("rowId", rowId);
		CardDetailsActivity details = Robolectric.buildActivity(CardDetailsActivity.class, intent).setup().get();
		// Lets queued main-looper work run before any caller reads the views.
		idle();
		return details;
	}

	/** What a scanner reads from the screen's barcode image. */
	static Result scanBarcode(CardDetailsActivity details, BarcodeFormat format) throws Exception {
		// Assumes the ImageView holds a BitmapDrawable. When no barcode could be drawn the
		// drawable is null and this chain throws, which is why the no-barcode test checks
		// getDrawable directly.
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) details.findViewById(R.id.barcode_image)).getDrawable()).getBitmap();
		// One int per pixel in row-major order; for a 400 × 200 bitmap that is 80,000 entries.
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		// Offset 0 and a stride equal to the width pack the rows back to back, the layout
		// RGBLuminanceSource expects.
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// Limiting the reader to the expected format means a symbol of another type is not found,
		// so a pass proves the type as well as the text.
		hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(format));
		// TRY_HARDER makes the reader search more thoroughly, trading speed for accuracy.
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		// decode throws NotFoundException rather than returning null, so a failed scan fails the
		// test with an exception.
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))), hints);
	}

	static String number(CardDetailsActivity details) {
		// Returns the number as displayed, including the spacing the screen puts between groups.
		return ((TextView) details.findViewById(R.id.card_number)).getText().toString();
	}

	@Test
	public void detailsShowTheNumberInGroupsAndABarcodeOfTheCardsTypeThatScansBack() throws Exception {
		loyaltyCard("Fresh Market", "1002", "4006381333931", 1);
		CardDetailsActivity details = openFirstCard();
		// Thirteen digits are shown as three groups of four, each followed by two spaces, and then
		// the one digit left over.
		assertEquals("4006  3813  3393  1", number(details));
		Result read = scanBarcode(details, BarcodeFormat.EAN_13);
		assertEquals("4006381333931", read.getText());

		// Each row pairs a stored barcode type with a number valid for it and the ZXing format
		// expected back: 4 with EAN-8, 32 with Code 128, 64 with Code 39 and 256 with ITF.
		Object[][] others = { { 4, "96385074", BarcodeFormat.EAN_8 }, { 32, "CARD-2024-77", BarcodeFormat.CODE_128 },
				{ 64, "CP7781", BarcodeFormat.CODE_39 }, { 256, "12345678", BarcodeFormat.ITF } };
		for (Object[] c : others) {
			// Each card is opened through details with its new row id, not through openFirstCard,
			// whose first row need not be the new card.
			details = details(loyaltyCard("Fresh Market", "1002", (String) c[1], (Integer) c[0]));
			assertEquals(c[1], scanBarcode(details, (BarcodeFormat) c[2]).getText());
		}
	}

	@Test
	public void aNumberTheTypeCannotEncodeShowsNoBarcode() {
		loyaltyCard("Fresh Market", "1002", "12AB-34", 1); // letters as EAN-13
		CardDetailsActivity details = openFirstCard();
		// Grouping counts characters, not digits, so letters and the hyphen are grouped as well:
		// the first four characters, then the remaining three.
		assertEquals("12AB  -34", number(details));
		assertNull(((ImageView) details.findViewById(R.id.barcode_image)).getDrawable());
	}

	@Test
	public void menuEditsSharesAndDeletesTheCard() {
		loyaltyCard("Fresh Market", "1002", "600123456789", 1);
		CardDetailsActivity details = openFirstCard();
		shadowOf(details).clickMenuItem(R.id.menu_edit_loyalty_card);
		Intent edit = started(details);
		assertEquals(EditCardActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("600123456789", edit.getStringExtra("card_number"));
		assertEquals("Fresh Market", edit.getStringExtra("merchant"));

		shadowOf(details).clickMenuItem(R.id.menu_share);
		// Sharing goes through a chooser, so the actual send intent is nested in its EXTRA_INTENT.
		Intent share = (Intent) started(details).getParcelableExtra(Intent.EXTRA_INTENT);
		// Only the end of the text is checked, so the wording before the link can change; the link
		// carries merchant, number and type as query values.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://cardshare.example/loyalty/?m=Fresh+Market&b=600123456789&t=1"));

		clickMenuItem(details, R.id.menu_delete);
		// Delete asks for confirmation, and the positive button both finishes the screen and
		// removes the row.
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(details.isFinishing());
		// cardsOf gives an empty string once no row for the merchant is left in loyalty_cards.
		assertEquals("", LoyaltyCardsHomeActivityTest.cardsOf("Fresh Market"));
	}

	/** The page numbers of the merchant deals requests that reached the back end, in order. */
	static List<String> dealPages() {
		List<String> pages = new ArrayList<String>();
		for (String url : BackendServer.getRequests()) {
			// The pattern needs merchantdeals somewhere before a pagenum query value, so no other
			// request is counted.
			Matcher m = Pattern.compile("merchantdeals.*[?&]pagenum=(\\d+)").matcher(url);
			if (m.find()) {
				// Group 1 holds only the digits; pages are kept as strings in request order, so a
				// page fetched twice shows up twice.
				pages.add(m.group(1));
			}
		}
		return pages;
	}

	@Test
	public void merchantDealsArePagedAsTheListScrollsAndOpen() {
		loyaltyCard("ShopDirect", "1005", "600123456789", 1); // twelve deals: two pages of ten
		CardDetailsActivity details = openFirstCard();
		final ListView deals = (ListView) details.findViewById(R.id.list);
		waitFor(() -> deals.getCount() == 12); // the card header, the first ten deals and the footer
		assertTrue(details.findViewById(R.id.deals_view).isShown());
		// A single request so far: the first page is loaded once and not fetched again.
		assertEquals(Arrays.asList("1"), dealPages());

		// scrolling to the end loads page 2; at the end of that no page past the total is asked for
		deals.setSelection(11);
		// The second page adds the two remaining deals: 12 rows plus 2 gives 14, with the header
		// and footer still counted once.
		waitFor(() -> deals.getCount() == 14);
		deals.setSelection(13);
		// Twenty idle passes give any further page request time to reach the back end before the
		// count and the page list are checked.
		for (int i = 0; i < 20; i++) {
			idle();
		}
		assertEquals(14, deals.getCount());
		assertEquals(Arrays.asList("1", "2"), dealPages());
		assertTrue(rows(deals).contains("20% off smart watches"));

		// Scrolls back to the top so the first deals' rows are in view again before one is clicked
		// by its text.
		deals.setSelection(0);
		click(deals, "15% off electronics");
		Intent deal = started(details);
		assertEquals(DealActivity.class.getName(), deal.getComponent().getClassName());
		// The deal travels as a parcelable DealObject, so its id can be checked on the receiving
		// side.
		assertEquals("d501", ((DealObject) deal.getParcelableExtra("deal_info")).getId());
		assertEquals("ANDR_LC", deal.getStringExtra("partnerRef"));
	}

	@Test
	public void tappingTheFooterOpensNothing() {
		loyaltyCard("Fresh Market", "1002", "600123456789", 1); // two deals
		CardDetailsActivity details = openFirstCard();
		final ListView deals = (ListView) details.findViewById(R.id.list);
		// Two deals plus the header and footer make four rows, so the footer is at adapter
		// position 3.
		waitFor(() -> deals.getCount() == 4); // the card header, the two deals and the footer
		// getChildAt takes an index among the visible children, so adapter position 3 is shifted
		// by the first visible position; the id is the adapter's own id for that row.
		deals.performItemClick(deals.getChildAt(3 - deals.getFirstVisiblePosition()), 3, deals.getItemIdAtPosition(3));
		idle();
		// No activity was started, so the footer row is not handled as a deal.
		assertNull(shadowOf(details).getNextStartedActivity());
	}
}
