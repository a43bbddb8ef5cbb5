package com.ebay.redlaser.search;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.ebay.redlaser.AppTestSupport;
import com.ebay.redlaser.R;
import com.ebay.redlaser.home.HomeActivity;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Ways into the search and QR screens as the app takes them, and what a user does there. */
public abstract class SearchTestSupport extends AppTestSupport {

	/** Starts the app, accepts the EULA and picks Search from the options menu. */
	public static ActivityController<SearchHistoryActivity> openSearch() {
		HomeActivity home = launchAccepted();
		shadowOf(home).clickMenuItem(R.id.menu_search);
		return follow(home, SearchHistoryActivity.class);
	}

	/** Types the text into the search bar of the screen and presses Enter. */
	public static void typeAndEnter(Activity screen, String text) {
		EditText box = (EditText) screen.findViewById(R.id.keyword_entry_edittext);
		box.setText(text);
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		idle();
	}

	/** Waits for the next second: search history and created_qr keep their times in seconds. */
	public static void nextSecond() {
		long now = System.currentTimeMillis() / 1000;
		while (System.currentTimeMillis() / 1000 == now) {
			Thread.yield();
		}
	}

	/** Long-presses the row at the position and picks the context menu entry with the title. */
	public static void longPress(ListView list, int position, int titleId) {
		idle();
		list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
		idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		String title = list.getContext().getString(titleId);
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			if (title.equals(String.valueOf(menu.getListView().getItemAtPosition(i)))) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no context menu entry " + title);
	}
}
