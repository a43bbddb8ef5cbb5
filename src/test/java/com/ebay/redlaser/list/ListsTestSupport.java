package com.ebay.redlaser.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.ebay.redlaser.AppTestSupport;
import com.ebay.redlaser.R;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.home.HomeActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What the history, lists and loyalty card tests share: the app's start with the sample offer
 * answered, history made as scans make it, and taps on rows, menus and dialogs by their text.
 */
public abstract class ListsTestSupport extends AppTestSupport {

	public static DatabaseHelper db() {
		return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Puts a product into history as a scan does; returns its history row id. */
	public static long scan(String barcode, String title, int type) {
		ContentValues cv = new ContentValues();
		cv.put("barcode", barcode);
		cv.put("title", title);
		cv.put("type", type);
		cv.put("action", "scanned");
		return db().insertHistory(cv, true, true);
	}

	/** Moves an item's place in every list back by some days, as if it had been added then. */
	public static void daysAgo(long historyId, int days) {
		long seconds = System.currentTimeMillis() / 1000L - days * 24L * 60 * 60;
		db().getWritableDatabase().execSQL("UPDATE list_mapping SET added = ? WHERE fk_historyid = ?",
				new Object[] { seconds, historyId });
	}

	/** Creates a list and puts history items into it. */
	public static void makeList(String name, int type, long... historyIds) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("type", type);
		db().insertList(cv);
		db().addItemsToList(null, historyIds, name, true);
	}

	/** The app behind the EULA, with the sample-data offer answered (yes or no button). */
	public static HomeActivity start(int sampleAnswer) {
		HomeActivity home = launchAccepted();
		press(sampleAnswer);
		return home;
	}

	public static HomeActivity start() {
		return start(DialogInterface.BUTTON_NEGATIVE);
	}

	/** Taps the shown view with that text in the activity, e.g. a tab or an action-mode item. */
	public static void tap(Activity activity, String text) {
		View v = findText(activity.getWindow().getDecorView(), text);
		assertNotNull(text, v);
		while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
			v = (View) v.getParent(); // the cell, button or action view around the text
		}
		v.performClick();
		idle();
	}

	/** The texts of a list's rows, one line each, headers included. */
	public static String rows(ListView list) {
		idle();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			String t = screenText(list.getChildAt(i)).trim();
			if (t.length() > 0) {
				sb.append(t.replace('\n', ' ')).append('\n');
			}
		}
		return sb.toString();
	}

	/** The list row showing that title. */
	public static View row(ListView list, String title) {
		idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (findText(list.getChildAt(i), title) != null) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + title + " in\n" + rows(list));
	}

	/** Taps a row as a user does. */
	public static void click(ListView list, String title) {
		View row = row(list, title);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		idle();
	}

	/** Long-presses a row and returns the items of the context menu that opens. */
	public static String longPress(ListView list, String title) {
		row(list, title).performLongClick();
		idle();
		return items(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** The item texts of a list dialog (context menu or choice dialog). */
	public static String items(AlertDialog dialog) {
		StringBuilder sb = new StringBuilder();
		ListView list = dialog.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			sb.append(item(list, i)).append('\n');
		}
		return sb.toString();
	}

	private static String item(ListView list, int i) {
		return screenText(list.getAdapter().getView(i, null, list)).trim();
	}

	/** Picks an item of the latest list dialog by its text. */
	public static void choose(String item) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (item.equals(item(list, i))) {
				shadowOf(list).performItemClick(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no item " + item + " in\n" + items(dialog));
	}

	/** Waits for the activity to start another one and returns its intent. */
	public static Intent started(final Activity from) {
		final Intent[] intent = new Intent[1];
		waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
		return intent[0];
	}

	/** The date header of items added some days ago. */
	public static String header(int daysAgo) {
		long ms = System.currentTimeMillis() - daysAgo * DateUtils.DAY_IN_MILLIS;
		return DateUtils.formatDateTime(null, ms,
				DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR).toUpperCase();
	}

	/** The share intent that the chooser the activity started offers. */
	public static Intent share(Activity from) {
		Intent chooser = started(from);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** The lists screen as the History tab's menu opens it. */
	public static ListsActivity openLists(HomeActivity home) {
		tap(home, "HISTORY");
		shadowOf(home).clickMenuItem(R.id.menu_lists);
		return follow(home, ListsActivity.class).get();
	}

	/** A list opened by tapping it on the lists screen. */
	public static ListActivity openList(HomeActivity home, String name) {
		ListsActivity lists = openLists(home);
		click((ListView) lists.findViewById(R.id.list), name);
		return follow(lists, ListActivity.class).get();
	}

	/** The titles of a list's items, sorted, comma separated. */
	public static String titlesIn(String list) {
		Cursor c = db().getReadableDatabase().rawQuery("SELECT h.title FROM history h JOIN list_mapping m ON m.fk_historyid = h._id"
				+ " JOIN lists l ON l._id = m.fk_listid WHERE l.name = ? ORDER BY h.title", new String[] { list });
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			sb.append(sb.length() > 0 ? "," : "").append(c.getString(0));
		}
		c.close();
		return sb.toString();
	}

	/** Types a list title into the latest dialog (the title step) and presses OK. */
	public static void enterTitle(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.list_title)).setText(title);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** Taps an icon of the latest dialog's icon grid by its title and presses OK. */
	public static void pickIcon(String title) {
		GridView grid = (GridView) firstView(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), false, GridView.class::isInstance);
		for (int i = 0; i < grid.getCount(); i++) {
			View cell = grid.getChildAt(i - grid.getFirstVisiblePosition());
			if (cell == null) {
				cell = grid.getAdapter().getView(i, null, grid);
			}
			if (findText(cell, title) != null || screenText(cell).trim().equals(title)) {
				grid.performItemClick(cell, i, 0);
				press(DialogInterface.BUTTON_POSITIVE);
				return;
			}
		}
		throw new AssertionError("no icon " + title);
	}

	/** The text of the latest dialog. */
	public static String dialogText() {
		return screenText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
	}
}
