/*
 * Tests the in-store map screen reached from the home tab's map shortcut. Before each test,
 * checkInAt sets a location, launches the app, taps the shortcut and keeps the map intent it
 * started in mMapIntent. openMap builds the screen from that intent and waits until the map bundle
 * is loaded and both progress indicators are gone. The tests check the floors and the cached
 * archive, a store with a ZIP+4 postal code, cancelling the download, and search suggestions that
 * pin a section.
 */
package com.ebay.redlaser.instore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import com.ebay.redlaser.AppTestSupport;
import com.ebay.redlaser.R;
import com.ebay.redlaser.home.HomeActivity;
import com.lornelix.mapsdk.map.ItemizedOverlay;
import com.lornelix.mapsdk.map.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The in-store map, opened from the home tab's in-store module at the store the app checked in
 * to (Bay Electronics, 150 S First St, whose map the back end serves as store 5001).
 */
@RunWith(RobolectricTestRunner.class)
public class Aisle411MapActivityTest extends AppTestSupport {

	/**
	 * Set by checkInAt; a test that checks in at another place replaces it before opening the map.
	 */
	private Intent mMapIntent;

	@Before
	public void checkInAtTheStore() throws Exception {
		checkInAt(37.33, -121.89);
	}

	private void checkInAt(double latitude, double longitude) {
		setLocation(latitude, longitude);
		final HomeActivity home = launchAccepted();
		waitFor(() -> home.findViewById(R.id.map_shortcut) != null && home.findViewById(R.id.map_shortcut).getVisibility() == View.VISIBLE);
		home.findViewById(R.id.map_shortcut).performClick();
		// Drains the queue of started activities, skipping any screen other than the map. If the
		// map was never started, the null intent ends the loop with an exception.
		do {
			mMapIntent = shadowOf(home).getNextStartedActivity();
		} while (!mMapIntent.getComponent().getClassName().equals(Aisle411MapActivity.class.getName()));
	}

	private Aisle411MapActivity openMap() {
		final Aisle411MapActivity map = Robolectric.buildActivity(Aisle411MapActivity.class, mMapIntent).setup().get();
		final MapView mapView = (MapView) map.findViewById(R.id.mapview);
		// Loading is done only when the bundle is set, the parse bar is hidden and the progress
		// dialog is closed.
		waitFor(() -> mapView.getBundle() != null && map.findViewById(R.id.parse_progressbar).getVisibility() != View.VISIBLE
				&& !((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
		return map;
	}

	@Test
	public void opensTheStoreMapWithItsFloorsAndUsesTheCacheTheSecondTime() {
		Aisle411MapActivity map = openMap();
		// store list, map and product database each fill a third of the bar
		assertEquals(99, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
		MapView mapView = (MapView) map.findViewById(R.id.mapview);
		// Store 5001 has a single floor, and that floor is the current one.
		assertEquals(1, mapView.getMapContoller().getLevelCount());
		assertEquals(1, mapView.getMapContoller().getCurrentLevel());
		assertEquals(5001, mapView.getBundle().getId());

		// Setting a fixed modification time marks the downloaded archive; if the time is the same
		// after reopening, the file was not written again.
		File archive = new File(Aisle411MapActivity.getAisle411ImapFile(map));
		archive.setLastModified(1000000L);
		map.finish();
		map = openMap();
		assertEquals(1000000L, archive.lastModified());
		assertEquals(5001, ((MapView) map.findViewById(R.id.mapview)).getBundle().getId());
	}

	@Test
	public void aStoreWhosePostalCodeHasAPlusFourSuffixGetsItsMap() {
		// These coordinates check in at a different store, whose postal code carries a plus-four
		// suffix.
		checkInAt(37.7793, -122.4193);
		assertEquals(5002, ((MapView) openMap().findViewById(R.id.mapview)).getBundle().getId());
	}

	@Test
	public void cancellingTheDownloadClosesTheMap() {
		// Built without waiting, so the download's progress dialog is still showing.
		ActivityController<Aisle411MapActivity> controller = Robolectric.buildActivity(Aisle411MapActivity.class, mMapIntent).setup();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void searchSuggestsFromTheStoreDatabaseAndAPickPinsItsSection() {
		Aisle411MapActivity map = openMap();
		final AutoCompleteTextView search = (AutoCompleteTextView) map.findViewById(R.id.search_text);
		assertEquals(View.VISIBLE, search.getVisibility());
		// Two store products match this partial text.
		search.setText("cabl");
		idle();
		ListAdapter suggestions = search.getAdapter();
		assertEquals(2, suggestions.getCount());
		search.showDropDown();
		idle();
		search.setListSelection(0);
		// Completing with the first suggestion fills in its full name and starts the search that
		// places the pin.
		search.performCompletion();
		assertEquals("HDMI cable", search.getText().toString());
		final MapView mapView = (MapView) map.findViewById(R.id.mapview);
		waitFor(() -> mapView.getOverlayCount() == 1);
		ItemizedOverlay<?> pins = (ItemizedOverlay<?>) mapView.getOverlay(0);
		assertEquals(1, pins.size());
		// The single pin marks the matched product's section point.
		assertEquals(7, pins.get(0).getPoint().getId());
		assertFalse(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
	}
}
