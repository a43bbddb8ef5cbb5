/*
 * Drives the manual barcode entry screen, reached through the search screen's toggle. It checks
 * that the checkmark follows the check digit as each text is set, and that Go opens product
 * details only for a valid code.
 */
package com.ebay.redlaser.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ebay.redlaser.R;
import com.ebay.redlaser.product.ProductDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManualEntryActivityTest extends SearchTestSupport {

	@Test
	public void checkDigitIsCheckedAsYouTypeAndGoOpensDetailsOfTheValidEan() {
		SearchHistoryActivity search = openSearch().get();
		search.findViewById(R.id.searchBarToggleImageView).performClick();
		ManualEntryActivity manual = follow(search, ManualEntryActivity.class).get();
		EditText box = (EditText) manual.findViewById(R.id.manual_entry_edittext);
		View check = manual.findViewById(R.id.checkmark);

		// Eleven digits are one short of a UPC-A, so the checkmark stays hidden.
		box.setText("04787584004");
		assertEquals(View.INVISIBLE, check.getVisibility());
		// For 04787584004 the standard check digit is 1: odd positions 0+7+7+8+0+4=26, times 3 is
		// 78, even positions 4+8+5+4+0=21, total 99, and 100 is the next multiple of ten. So 1 is
		// accepted and 2 is not.
		box.setText("047875840041");
		assertEquals(View.VISIBLE, check.getVisibility());
		box.setText("047875840042");
		assertEquals(View.INVISIBLE, check.getVisibility());
		// With the wrong digit, Go starts nothing and the help text is shown instead.
		box.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertNull(shadowOf(manual).getNextStartedActivity());
		String text = screenText(manual);
		assertTrue(text, text.contains(manual.getString(R.string.search_help_text1)));

		box.setText("047875840041");
		box.onEditorAction(EditorInfo.IME_ACTION_GO);
		Intent details = shadowOf(manual).getNextStartedActivity();
		assertEquals(ProductDetailsActivity.class.getName(), details.getComponent().getClassName());
		// The twelve digits reach the details screen padded to thirteen with a leading zero.
		assertEquals("0047875840041", details.getStringExtra("barcode"));
	}
}
