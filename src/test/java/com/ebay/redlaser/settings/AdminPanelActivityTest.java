/*
 * Opens the admin panel directly after launching past the EULA and checks that its controls change
 * shared settings read elsewhere. These are the API endpoint and SSL switch that Util builds URLs
 * from, the geofence notification preference, a test store whose location is appended to calls,
 * and sample codes added to scan history.
 */
package com.ebay.redlaser.settings;

import static com.ebay.redlaser.ScanActivityTest.history;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.internal.view.menu.ActionMenuItemView;
import com.ebay.redlaser.AppTestSupport;
import com.ebay.redlaser.R;
import com.ebay.redlaser.utils.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The admin panel, opened as the scanner opens it on its code. */
@RunWith(RobolectricTestRunner.class)
public class AdminPanelActivityTest extends AppTestSupport {

	/**
	 * Built fresh before each test by openAdminPanel.
	 */
	private AdminPanelActivity mAdmin;

	@Before
	public void openAdminPanel() throws ReflectiveOperationException {
		launchAccepted();
		// The intent names the component by package and class; setup runs the activity through
		// create, start and resume.
		mAdmin = Robolectric.buildActivity(AdminPanelActivity.class, new Intent().setClassName("com.ebay.redlaser",
				AdminPanelActivity.class.getName())).setup().get();
		idle();
	}

	private void select(int spinner, int position) {
		((Spinner) mAdmin.findViewById(spinner)).setSelection(position);
		// Idling lets the spinner's selection listener run before the next assertion reads the
		// settings.
		idle();
	}

	@Test
	public void endpointAndSslChangeWhereCallsGoAndTheGeofenceNotificationSwitchIsKept() {
		Spinner endpoints = (Spinner) mAdmin.findViewById(R.id.api_endpoint_spinner);
		// The spinner starts on whichever endpoint Util reports as current.
		assertEquals(Util.getApiEndpoint(mAdmin), endpoints.getSelectedItem());
		select(R.id.api_endpoint_spinner, 1);
		assertTrue(Util.getAPICommonParams("prodinfo", mAdmin).startsWith("https://dev1.redlaser.com/prodinfo?"));
		select(R.id.api_endpoint_spinner, 0);
		mAdmin.findViewById(R.id.ssl_toggle).performClick();
		// Back on position 0 with SSL turned off, the scheme becomes http, and the mocha URL
		// switches to its test host as well.
		assertTrue(Util.getAPICommonParams("prodinfo", mAdmin).startsWith("http://api.staging.redlaser.com/prodinfo?"));
		assertTrue(Util.getMochaURL(mAdmin).startsWith("http://mochatestapi.ebay.com/"));

		// Two clicks give on and then off, so the preference starts off.
		for (boolean on : new boolean[] {true, false}) {
			mAdmin.findViewById(R.id.active_instore_toggle).performClick();
			assertEquals(on, SettingsActivity.getBooleanPref(mAdmin, SettingsActivity.PREF_ENABLE_GEOFENCE_ACTIVE_NOTIFICATIONS));
		}
	}

	@Test
	public void aTestStoreFromTheTestLocationsHostBecomesTheLocationOfTheCalls() {
		final Spinner merchants = (Spinner) mAdmin.findViewById(R.id.test_location_name_spinner);
		// The merchant names arrive asynchronously, so the test waits until all four are listed.
		waitFor(() -> merchants.getCount() == 4);
		assertEquals("Bay Electronics", merchants.getItemAtPosition(0));
		Spinner stores = (Spinner) mAdmin.findViewById(R.id.test_location_id_spinner);
		assertEquals("Coleman Ave", stores.getItemAtPosition(1));
		select(R.id.test_location_id_spinner, 1);
		mAdmin.findViewById(R.id.test_location_toggle).performClick();
		// Once the toggle is on, the chosen store's coordinates end every query as
		// loc=latitude,longitude, and the store's name is saved as the test store preference.
		assertTrue(Util.getAPICommonParams("prodinfo", mAdmin).endsWith("&loc=37.3525,-121.9068"));
		assertEquals("Coleman Ave", SettingsActivity.getStringPref(mAdmin, SettingsActivity.PREF_TEST_STORE_ID));
	}

	@Test
	public void samplesPickedFromTheListGoIntoHistory() {
		mAdmin.findViewById(R.id.test_upc).performClick();
		SampleUpcsActivity samples = follow(mAdmin, SampleUpcsActivity.class).get();
		ListView list = (ListView) samples.findViewById(R.id.list);
		// the food header is at 13: Kashi Go Lean at 14, Froot Loops at 16
		list.performItemClick(null, 14, 14);
		list.performItemClick(null, 16, 16);
		idle();
		// Picking rows starts an action mode, whose add button is searched for from the decor view
		// because it lies outside the activity's content.
		actionItem(samples.getWindow().getDecorView()).performClick();
		// The samples are added asynchronously, so the test polls history for both codes, then
		// checks that each entry begins with its title and a bar.
		waitFor(() -> history("0018627740001") != null && history("0038000391200") != null);
		assertTrue(history("0018627740001").startsWith("Kashi Go Lean|"));
		assertTrue(history("0038000391200").startsWith("Froot Loops|"));
	}

	/** The action mode's button that adds the selected samples */
	private static View actionItem(View view) {
		// The match is on the menu item id, so the button is found whatever its label.
		return firstView(view, false, v -> v instanceof ActionMenuItemView
				&& ((ActionMenuItemView) v).getItemData().getItemId() == R.id.menu_action_mode_action);
	}
}
