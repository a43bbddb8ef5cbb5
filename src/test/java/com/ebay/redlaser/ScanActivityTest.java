/*
 * Tests of the scan screen under Robolectric with its main looper paused. frames writes barcode
 * images to a fresh temporary folder and names it in a system property for the scanner; run then
 * steps the looper 0.2 s at a time so camera frames and back-end answers arrive. The tests check
 * the history table through history, along with the result intent, the beeps and the activities
 * started. scanFromTheMenu chains frames, the home menu's scan item, follow and run.
 */
package com.ebay.redlaser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.TextView;

import com.ebay.redlaser.common.Constants;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.history.HistoryFragment;
import com.ebay.redlaser.home.HomeActivity;
import com.ebay.redlaser.list.ListActivity;
import com.ebay.redlaser.search.ManualEntryActivity;
import com.ebay.redlaser.settings.AdminPanelActivity;
import com.ebay.redlaser.settings.SettingsActivity;
import com.ebay.redlaser.settings.SettingsHelpActivity;
import com.ebay.redlasersdk.BarcodeScanActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest extends AppTestSupport {

	/** Puts one camera frame a code in the scanner's frame folder: EAN-13 for digits, else QR. */
	public static void frames(String... codes) throws Exception {
		// Each call makes a new folder, so frames from an earlier call are not mixed into this
		// scan.
		File dir = Files.createTempDirectory("frames").toFile();
		for (int i = 0; i < codes.length; i++) {
			boolean digits = codes[i].matches("\\d{13}");
			BitMatrix m = new MultiFormatWriter().encode(codes[i], digits ? BarcodeFormat.EAN_13 : BarcodeFormat.QR_CODE,
					digits ? 400 : 300, digits ? 160 : 300);
			// Each true cell of the matrix becomes a black pixel (0) and each false cell a white
			// one (0xFFFFFF).
			BufferedImage image = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < m.getWidth(); x++) {
				for (int y = 0; y < m.getHeight(); y++) {
					image.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
				}
			}
			// Files are named frame0.png, frame1.png and so on, in the order the codes were given.
			ImageIO.write(image, "png", new File(dir, "frame" + i + ".png"));
		}
		System.setProperty(BarcodeScanActivity.FRAMES_DIR_PROPERTY, dir.getPath());
	}

	/** Lets the camera's frames come (0.2 s each) and the network answer until the condition holds. */
	public static void run(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			// idleFor moves the paused looper's clock 200 ms ahead and runs what falls due; the
			// sleep below lets worker threads post their answers. The condition is tested before
			// the first step, so one that already holds returns at once.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			// Fails once the 60 s deadline set above has passed.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Scans the codes from the home screen's menu; gives the scan screen once it has finished. */
	public static ScanActivity scanFromTheMenu(HomeActivity home, String... codes) throws Exception {
		frames(codes);
		// The menu click is made directly, so the main looper is not idled before follow waits for
		// the started activity.
		shadowOf(home).clickMenuItem(R.id.menu_scan);
		final ScanActivity scan = follow(home, ScanActivity.class).get();
		run(() -> scan.isFinishing());
		return scan;
	}

	/** The history row of a barcode: title, imageurl and type, or null. */
	public static String history(String barcode) {
		// The barcode is bound to the ? placeholder, so QR texts with quotes or slashes need no
		// escaping.
		Cursor c = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery("SELECT title, imageurl, type FROM history WHERE barcode=?", new String[] {barcode});
		try {
			// Only the first matching row is read, as "title|imageurl|type", e.g. "High Speed HDMI
			// Cable 6 ft|…|1".
			return c.moveToFirst() ? c.getString(0) + "|" + c.getString(1) + "|" + c.getInt(2) : null;
		} finally {
			c.close();
		}
	}

	@Test
	public void productScanWithoutAutoSearchKeepsItInHistoryAndAnswersTheCaller() throws Exception {
		HomeActivity home = launchAccepted();
		// Auto search at 0 is the case in which the test expects no further activity and only a
		// result for the caller.
		SettingsActivity.changePrefs(home, SettingsActivity.PREF_AUTO_SEARCH, 0);
		frames("0842290000618");
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
		fragment(home, HistoryFragment.class).getView().findViewById(R.id.empty_scan_view).performClick();
		// Peeking keeps the request in the queue for follow, while the intent is saved so the
		// result can be handed back to home at the end.
		Intent started = shadowOf(home).peekNextStartedActivityForResult().intent;
		final ScanActivity scan = follow(home, ScanActivity.class).get();
		// The title comes from the back end after the frame is read, so finishing alone is not
		// enough to wait for.
		run(() -> scan.isFinishing() && history("0842290000618").startsWith("High Speed HDMI"));
		assertEquals("High Speed HDMI Cable 6 ft|http://images.example/products/0842290000618.png|1", history("0842290000618"));
		assertEquals(null, shadowOf(scan).getNextStartedActivity());
		assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
		Intent result = shadowOf(scan).getResultIntent();
		// The result intent carries the barcode as its action and its format in the "barcode_type"
		// extra.
		assertEquals("0842290000618", result.getAction());
		assertEquals("EAN-13", result.getStringExtra("barcode_type"));
		shadowOf(home).receiveResult(started, Activity.RESULT_OK, result);
	}

	@Test
	public void multiScanBeepsForEachNewCodeKeepsThemAndDoneOpensHistory() throws Exception {
		ActivityController<HomeActivity> home = launch(null);
		answerEula(DialogInterface.BUTTON_POSITIVE);
		frames("0041333102450", "9780743273565", "http://www.qr.example/hello");
		shadowOf(home.get()).clickMenuItem(R.id.menu_scan);
		final ScanActivity scan = follow(home.get(), ScanActivity.class).get();
		final Button multi = (Button) scan.findViewById(R.id.button_multi_scan);
		multi.performClick();
		final TextView counter = (TextView) scan.findViewById(R.id.multiscanCountTextView);
		// String.valueOf turns a missing row into "null", so the condition stays false instead of
		// throwing until both rows are written.
		run(() -> "3".contentEquals(counter.getText()) && String.valueOf(history("9780743273565")).startsWith("The Great")
				&& String.valueOf(history("0041333102450")).startsWith("AA Alkaline"));
		assertEquals("http://www.qr.example/hello|Link|16", history("http://www.qr.example/hello"));
		// Three new codes give three media players, one for each beep.
		assertEquals(3, beeps.size());
		// The second click ends multi scan; the intent it starts is delivered to home, which then
		// shows pager page 1.
		multi.performClick();
		assertTrue(scan.isFinishing());
		Intent done = shadowOf(scan).getNextStartedActivity();
		home.newIntent(done);
		assertEquals(1, ((ViewPager) home.get().findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void scanIntoAListPutsTheCodeInThatListSilentlyWithSoundOff() throws Exception {
		HomeActivity home = launchAccepted();
		// With sound set to 0, the check at the end expects no media player to have been made.
		SettingsActivity.changePrefs(home, SettingsActivity.PREF_SOUND, 0);
		frames("0070847811268");
		final ListActivity list = openNewList("Party");
		list.findViewById(R.id.add_list_layout).performClick();
		idle();
		// The test picks the add dialog's first item and then expects it to start the scan screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent started = shadowOf(list).peekNextStartedActivityForResult().intent;
		final ScanActivity scan = follow(list, ScanActivity.class).get();
		run(() -> scan.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
		shadowOf(list).receiveResult(started, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
		run(() -> screenText(list).contains("Monster Energy Lo-Carb"));
		// The joins go from the history row through list_mapping to the list named 'Party',
		// proving the scanned product was added to that list.
		Cursor c = DatabaseHelper.getInstance(home).getReadableDatabase().rawQuery("SELECT h.title FROM history h"
				+ " JOIN list_mapping m ON m.fk_historyid = h._id JOIN lists l ON l._id = m.fk_listid WHERE l.name = 'Party'", null);
		assertTrue(c.moveToFirst());
		assertEquals("Monster Energy Lo-Carb", c.getString(0));
		c.close();
		assertEquals(0, beeps.size());
	}

	@Test
	public void scanScreenButtonsOpenManualEntryAndHelpSwitchTheTorchAndGoHome() throws Exception {
		HomeActivity home = launchAccepted();
		shadowOf(home).clickMenuItem(R.id.menu_scan);
		ScanActivity scan = follow(home, ScanActivity.class).get();
		scan.findViewById(R.id.button_manual_search).performClick();
		assertEquals(ManualEntryActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
		scan.findViewById(R.id.button_help).performClick();
		assertEquals(SettingsHelpActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
		Button light = (Button) scan.findViewById(R.id.button_light);
		light.performClick();
		// Each click flips the torch and swaps the button's left icon between lighton and light.
		assertTrue(scan.getTorch());
		assertEquals(R.drawable.lighton, shadowOf(light.getCompoundDrawables()[0]).getCreatedFromResId());
		light.performClick();
		assertFalse(scan.getTorch());
		assertEquals(R.drawable.light, shadowOf(light.getCompoundDrawables()[0]).getCreatedFromResId());
		scan.findViewById(R.id.scanHomeBtn).performClick();
		assertTrue(scan.isFinishing());
	}

	@Test
	public void scanningTheAdminPanelCodeOpensTheAdminPanel() throws Exception {
		// The admin panel code goes through frames like any other, as EAN-13 or QR depending on
		// its form.
		ScanActivity scan = scanFromTheMenu(launchAccepted(), Constants.ADMIN_PANEL_CODE);
		assertEquals(AdminPanelActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
	}
}
