package com.ebay.redlaser.settings;

import static com.ebay.redlaser.ScanActivityTest.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ebay.redlaser.AppTestSupport;
import com.ebay.redlaser.R;
import com.ebay.redlaser.location.FusedLocationService;
import com.ebay.redlaser.ScanActivity;
import com.ebay.redlaser.ScanActivityTest;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.deals.DealActivity;
import com.ebay.redlaser.home.HomeActivity;
import com.ebay.redlaser.product.ProductDetailsActivity;
import com.ebay.redlaser.utils.Util;
import com.ebay.redlasersdk.BarcodeScanActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends AppTestSupport {

	/** The beeps played: the media players the app made. */
	private final List<ShadowMediaPlayer> mBeeps = new ArrayList<ShadowMediaPlayer>();
	private HomeActivity mHome;
	private SettingsActivity mSettings;

	/** Past the EULA with a database of this test's own, then the settings from the menu. */
	@Before
	public void openSettings() throws ReflectiveOperationException {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mBeeps.add(shadow));
		mHome = launchAccepted();
		shadowOf(mHome).clickMenuItem(R.id.menu_settings);
		mSettings = follow(mHome, SettingsActivity.class);
	}

	private void tap(int id) {
		mSettings.findViewById(id).performClick();
	}

	/** Scans the code from the home screen's menu; gives what the scanner started, or null. */
	private Intent scan(String code) throws Exception {
		ScanActivityTest.frames(code);
		shadowOf(mHome).clickMenuItem(R.id.menu_scan);
		final ScanActivity scan = follow(mHome, ScanActivity.class);
		ScanActivityTest.run(() -> scan.isFinishing());
		return shadowOf(scan).getNextStartedActivity();
	}

	@Test
	public void soundAndAutoSearchSwitchOffAndOnAndTheNextScanFollows() throws Exception {
		tap(R.id.chkEnableSound);
		tap(R.id.chkEnableAutoSearch);
		assertNull(scan("0842290000618"));
		assertEquals(0, mBeeps.size());

		tap(R.id.chkEnableSound);
		tap(R.id.chkEnableAutoSearch);
		assertEquals(ProductDetailsActivity.class.getName(), scan("0842290000618").getComponent().getClassName());
		assertEquals(1, mBeeps.size());
	}

	@Test
	public void scanOnStartSwitchOpensTheScannerWhenTheAppStarts() {
		tap(R.id.chkEnableSOS);
		launch(null);
		assertEquals(ScanActivity.class.getName(), shadowOf(mHome).getNextStartedActivity().getComponent().getClassName());
		tap(R.id.chkEnableSOS);
		launch(null);
		assertNull(shadowOf(mHome).getNextStartedActivity());
	}

	@Test
	public void rewardsSwitchPutsTheRewardsIntoTheOffersCall() throws Exception {
		tap(R.id.chkEnableAmex);
		Robolectric.buildActivity(ProductDetailsActivity.class, scan("0842290000618")).setup();
		waitFor(() -> BackendServer.getRequests().stream().anyMatch(u -> u.contains("/offers?") && u.contains("&rewards=amex")));
	}

	@Test
	public void dealExpiryAlertsSwitchSilencesTheSavedDealsReminder() throws Exception {
		waitFor(() -> withText(mHome.getWindow().getDecorView(), "20% off classics") != null);
		((View) withText(mHome.getWindow().getDecorView(), "20% off classics").getParent()).performClick();
		DealActivity deal = Robolectric.buildActivity(DealActivity.class, shadowOf(mHome).getNextStartedActivity()).setup().get();
		shadowOf(deal).clickMenuItem(R.id.menu_save_deal);
		idle();
		ShadowAlarmManager.ScheduledAlarm reminder = shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.AlarmManager.class))
				.getScheduledAlarms().get(0);
		NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

		tap(R.id.chkDealExpNotifications);
		reminder.operation.send();
		idle();
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
		tap(R.id.chkDealExpNotifications);
		reminder.operation.send();
		idle();
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
	}

	private static View withText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void countryPickerSetsTheLocaleOfTheCallsAndTheTabs() {
		tap(R.id.settingsCountryRow);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(mHome.getString(R.string.united_kingdom), ((TextView) mSettings.findViewById(R.id.settingsCountry)).getText().toString());
		assertTrue(Util.getAPICommonParams("prodinfo", mHome).contains("&locale=en_GB&"));
		String tabs = screenText(launch(null).get());
		assertTrue(tabs, tabs.contains("LISTS") && !tabs.contains("DEALS"));
	}

	@Test
	public void aboutShowsTheVersionAndOpensNewsAttributionAndPrivacyPolicyAndSettingsOpenHelp() {
		tap(R.id.settingsAboutRow);
		SettingsAboutActivity about = follow(mSettings, SettingsAboutActivity.class);
		assertEquals("1.0", ((TextView) about.findViewById(R.id.buildnumber_text)).getText().toString());
		int[] rows = {R.id.newsRow, R.id.attrRow, R.id.ppRow};
		int[] texts = {R.string.news_text, R.string.attribution_text, R.string.privacy_policy_text};
		Class<?>[] pages = {NewsActivity.class, AttributionActivity.class, PrivacyPolicyActivity.class};
		for (int i = 0; i < rows.length; i++) {
			about.findViewById(rows[i]).performClick();
			Activity page = follow(about, pages[i].asSubclass(Activity.class));
			assertTrue(screenText(page).contains(page.getString(texts[i])));
		}
		tap(R.id.settingsHelpRow);
		Activity help = follow(mSettings, SettingsHelpActivity.class);
		assertTrue(screenText(help).contains(help.getString(R.string.help_text)));
	}

	@Test
	public void storeAlertsSwitchOnAndOffAndTellsTheStoreAlerts() {
		// the location service the screens bind (Robolectric creates no bound service)
		Robolectric.buildService(FusedLocationService.class).create().bind();
		tap(R.id.settingsStoreAlerts);
		StoreAlertsSettingsActivity alerts = follow(mSettings, StoreAlertsSettingsActivity.class);
		CheckBox box = (CheckBox) alerts.findViewById(R.id.checkbox);
		for (boolean on : new boolean[] {true, false}) {
			alerts.findViewById(R.id.checkbox_layout).performClick();
			assertEquals(on, box.isChecked());
			assertEquals(on, SettingsActivity.getBooleanPref(alerts, SettingsActivity.PREF_STORE_ALERTS_ENABLED));
			List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
			assertEquals("com.ebay.redlaser.intent_geofenct_settings_changed", sent.get(sent.size() - 1).getAction());
		}
	}
}
