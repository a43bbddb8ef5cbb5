/*
 * Opens the settings screen from the home menu before each test and checks that each switch or row
 * changes what later code does. The areas covered are scanning with sound and auto search, scan on
 * start, rewards in the offers call, deal expiry notifications, the country locale, the about and
 * help pages, and store alerts. Several checks run through other screens: scans go through
 * ScanActivityTest, and beeps, alarms, notifications and broadcasts are read back from what was
 * recorded.
 */
package com.ebay.redlaser.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ebay.redlaser.AppTestSupport;
import com.ebay.redlaser.R;
import com.ebay.redlaser.location.FusedLocationService;
import com.ebay.redlaser.ScanActivity;
import com.ebay.redlaser.ScanActivityTest;
import com.ebay.redlaser.home.HomeActivity;
import com.ebay.redlaser.product.ProductDetailsActivity;
import com.ebay.redlaser.utils.Util;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends AppTestSupport {

	/**
	 * The home screen stays in use after setup, since scans and relaunches go through it.
	 */
	private HomeActivity mHome;
	private SettingsActivity mSettings;

	/** Past the EULA with a database of this test's own, then the settings from the menu. */
	@Before
	public void openSettings() throws ReflectiveOperationException {
		mHome = launchAccepted();
		shadowOf(mHome).clickMenuItem(R.id.menu_settings);
		mSettings = follow(mHome, SettingsActivity.class).get();
	}

	/**
	 * Check rows flip their setting on each click, so tapping a row twice restores it.
	 */
	private void tap(int id) {
		mSettings.findViewById(id).performClick();
	}

	/** Scans the code from the home screen's menu; gives what the scanner started, or null. */
	private Intent scan(String code) throws Exception {
		return shadowOf(ScanActivityTest.scanFromTheMenu(mHome, code)).getNextStartedActivity();
	}

	@Test
	public void soundAndAutoSearchSwitchOffAndOnAndTheNextScanFollows() throws Exception {
		// Both switches start on, so these taps turn them off: the scan then starts no screen and
		// plays no beep.
		tap(R.id.chkEnableSound);
		tap(R.id.chkEnableAutoSearch);
		assertNull(scan("0842290000618"));
		assertEquals(0, beeps.size());

		tap(R.id.chkEnableSound);
		tap(R.id.chkEnableAutoSearch);
		Intent details = scan("0842290000618");
		assertEquals(ProductDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("0842290000618", details.getStringExtra("barcode"));
		assertEquals(1, details.getIntExtra("barcode_type", 0));
		// With sound back on, the one scan adds exactly one beep to the empty record.
		assertEquals(1, beeps.size());
	}

	@Test
	public void scanOnStartSwitchOpensTheScannerWhenTheAppStarts() {
		tap(R.id.chkEnableSOS);
		// launch(null) builds a new home screen, which starts the scanner at once while scan on
		// start is on.
		launch(null);
		assertEquals(ScanActivity.class.getName(), shadowOf(mHome).getNextStartedActivity().getComponent().getClassName());
		tap(R.id.chkEnableSOS);
		launch(null);
		// With the switch off again, the new home screen starts nothing.
		assertNull(shadowOf(mHome).getNextStartedActivity());
	}

	@Test
	public void rewardsSwitchPutsTheRewardsIntoTheOffersCall() throws Exception {
		tap(R.id.chkEnableAmex);
		// The details screen built from the scan's intent makes the offers call, and the test
		// polls the server's recorded requests for one carrying the rewards parameter.
		Robolectric.buildActivity(ProductDetailsActivity.class, scan("0842290000618")).setup();
		waitFor(() -> BackendServer.getRequests().stream().anyMatch(u -> u.contains("/offers?") && u.contains("&rewards=amex")));
	}

	@Test
	public void dealExpiryAlertsSwitchSilencesTheSavedDealsReminder() throws Exception {
		saveDealFromTheHomeTab(mHome, "20% off classics");
		// Saving the deal schedules the reminder, and the first scheduled alarm is taken to be it.
		ShadowAlarmManager.ScheduledAlarm reminder = shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.AlarmManager.class))
				.getScheduledAlarms().get(0);
		NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

		tap(R.id.chkDealExpNotifications);
		// Sending the alarm's PendingIntent by hand does what the alarm going off would do; with
		// alerts off, nothing is posted.
		reminder.operation.send();
		idle();
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
		tap(R.id.chkDealExpNotifications);
		reminder.operation.send();
		idle();
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
	}

	@Test
	public void countryPickerSetsTheLocaleOfTheCallsAndTheTabs() {
		tap(R.id.settingsCountryRow);
		// Item 2 of the country dialog is the United Kingdom, as the next check shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(mHome.getString(R.string.united_kingdom), ((TextView) mSettings.findViewById(R.id.settingsCountry)).getText().toString());
		// The locale parameter of the calls follows the chosen country.
		assertTrue(Util.getAPICommonParams("prodinfo", mHome).contains("&locale=en_GB&"));
		String tabs = screenText(launch(null).get());
		// A new home screen is built so its tabs reflect the country: with the UK there is a lists
		// tab but no deals tab.
		assertTrue(tabs, tabs.contains("LISTS") && !tabs.contains("DEALS"));
	}

	@Test
	public void aboutShowsTheVersionAndOpensNewsAttributionAndPrivacyPolicyAndSettingsOpenHelp() {
		tap(R.id.settingsAboutRow);
		SettingsAboutActivity about = follow(mSettings, SettingsAboutActivity.class).get();
		assertEquals("1.0", ((TextView) about.findViewById(R.id.buildnumber_text)).getText().toString());
		int[] rows = {R.id.newsRow, R.id.attrRow, R.id.ppRow};
		int[] texts = {R.string.news_text, R.string.attribution_text, R.string.privacy_policy_text};
		Class<?>[] pages = {NewsActivity.class, AttributionActivity.class, PrivacyPolicyActivity.class};
		// The three arrays run in parallel: a row, the text its page must show, and that page's
		// class.
		for (int i = 0; i < rows.length; i++) {
			about.findViewById(rows[i]).performClick();
			// asSubclass gives follow a Class of an Activity from the Class<?> array.
			Activity page = follow(about, pages[i].asSubclass(Activity.class)).get();
			assertTrue(screenText(page).contains(page.getString(texts[i])));
		}
		tap(R.id.settingsHelpRow);
		Activity help = follow(mSettings, SettingsHelpActivity.class).get();
		assertTrue(screenText(help).contains(help.getString(R.string.help_text)));
	}

	@Test
	public void storeAlertsSwitchOnAndOffAndTellsTheStoreAlerts() {
		// the location service the screens bind (Robolectric creates no bound service)
		Robolectric.buildService(FusedLocationService.class).create().bind();
		tap(R.id.settingsStoreAlerts);
		StoreAlertsSettingsActivity alerts = follow(mSettings, StoreAlertsSettingsActivity.class).get();
		CheckBox box = (CheckBox) alerts.findViewById(R.id.checkbox);
		// Two clicks on the row turn alerts on and then off; each change is stored and broadcast,
		// and only the latest broadcast's action is checked.
		for (boolean on : new boolean[] {true, false}) {
			alerts.findViewById(R.id.checkbox_layout).performClick();
			assertEquals(on, box.isChecked());
			assertEquals(on, SettingsActivity.getBooleanPref(alerts, SettingsActivity.PREF_STORE_ALERTS_ENABLED));
			List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
			assertEquals("com.ebay.redlaser.intent_geofenct_settings_changed", sent.get(sent.size() - 1).getAction());
		}
	}
}
