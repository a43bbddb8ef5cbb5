/*
 * Checks the home screen's startup and navigation. Refusing the EULA closes the app, while
 * accepting it shows the tabs, loads the sample UPCs and sends an install ping to the back end.
 * One tutorial overlay appears per launch, in a fixed order of five texts and none after the last,
 * and a tap dismisses each. Tabs switch from the tab strip or from the tab-number extra, and every
 * tested item of the options menu starts its screen.
 */
package com.ebay.redlaser.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ebay.redlaser.AppTestSupport;
import com.ebay.redlaser.R;
import com.ebay.redlaser.ScanActivity;
import com.ebay.redlaser.list.ListsActivity;
import com.ebay.redlaser.loyaltycards.LoyaltyCardsHomeActivity;
import com.ebay.redlaser.qrcode.QRCodesActivity;
import com.ebay.redlaser.search.SearchHistoryActivity;
import com.ebay.redlaser.settings.SettingsActivity;
import com.ebay.redlaser.settings.StoreAlertsSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends AppTestSupport {

	@Test
	public void refusingTheEulaClosesTheApp() {
		// A launch with no intent shows the EULA dialog first.
		HomeActivity home = launch(null).get();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		answerEula(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(home.isFinishing());
	}

	@Test
	public void acceptingTheEulaShowsTheTabsAndCallsTheBackEnd() {
		final HomeActivity home = launchAccepted();
		waitFor(() -> home.getSampleUPCs() != null);
		// The exact three UPCs must match, order included.
		assertArrayEquals(new String[] {"047875840041", "070847811268", "885909397945"}, home.getSampleUPCs());
		waitFor(() -> BackendServer.getInstallPings().stream().anyMatch(u -> u.contains("installping")));
		String text = screenText(home);
		assertTrue(text, text.contains("HOME") && text.contains("HISTORY") && text.contains("DEALS"));
	}

	/** Screens of 480 px or less get no tutorial, hence the taller screen. */
	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void oneTutorialOverlayALaunchInTheCodesOrderGoneOnATap() {
		HomeActivity home = launchAccepted();
		// answering the sample-data offer of the first start brings the first overlay
		press(DialogInterface.BUTTON_NEGATIVE);
		// The expected texts, one per launch, in this order.
		int[] order = {R.string.tutorial_startup_text, R.string.tutorial_second_load_text,
				R.string.tutorial_loyalty_text, R.string.tutorial_lists_text, R.string.tutorial_instore_alerts_text};
		for (int i = 0; i < order.length; i++) {
			// The dialog count taken before each launch proves that each launch adds exactly one
			// overlay.
			int shown = ShadowDialog.getShownDialogs().size();
			if (i > 0) {
				launch(null);
				assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
			}
			Dialog overlay = ShadowDialog.getLatestDialog();
			// The overlay's text is the first child of its content view; a tap on it dismisses the
			// dialog.
			TextView page = (TextView) ((ViewGroup) overlay.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals(home.getString(order[i]), page.getText().toString());
			page.performClick();
			idle();
			assertFalse(overlay.isShowing());
		}
		int shown = ShadowDialog.getShownDialogs().size();
		launch(null);
		// A sixth launch shows no new dialog.
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void tabsSwitchByTheTabStripAndTheTabNumExtraOpensItsTab() {
		HomeActivity home = launchAccepted();
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		assertEquals(0, pager.getCurrentItem());
		// The tab strip is the indicator's first child, and its children are the tabs in pager
		// order.
		ViewGroup strip = (ViewGroup) ((ViewGroup) home.findViewById(R.id.indicator)).getChildAt(0);
		// Going 2, 1, 0 from page 0 changes the page on every click.
		for (int tab : new int[] {2, 1, 0}) {
			strip.getChildAt(tab).performClick();
			idle();
			assertEquals(tab, pager.getCurrentItem());
		}

		// A relaunch with the tab extra set to 1 opens on page 1.
		HomeActivity again = launch(new Intent().putExtra(HomeActivity.INTENT_TAB_NUMBER, 1)).get();
		assertEquals(1, ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void eachItemOfTheSharedMenuOpensItsScreen() {
		HomeActivity home = launchAccepted();
		// The menu ids and the screens they start pair up by index.
		int[] items = {R.id.menu_search, R.id.menu_scan, R.id.menu_settings, R.id.menu_lists,
				R.id.menu_loyalty_cards, R.id.menu_create_qr, R.id.menu_store_alerts};
		Class<?>[] screens = {SearchHistoryActivity.class, ScanActivity.class, SettingsActivity.class, ListsActivity.class,
				LoyaltyCardsHomeActivity.class, QRCodesActivity.class, StoreAlertsSettingsActivity.class};
		for (int i = 0; i < items.length; i++) {
			shadowOf(home).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
			// Each menu item starts exactly one activity.
			assertNull(shadowOf(home).getNextStartedActivity());
		}
		shadowOf(home).clickMenuItem(R.id.menu_rate);
		// The rate item starts the store listing by URI rather than by a component.
		assertEquals("market://details?id=com.ebay.redlaser", shadowOf(home).getNextStartedActivity().getDataString());
	}
}
