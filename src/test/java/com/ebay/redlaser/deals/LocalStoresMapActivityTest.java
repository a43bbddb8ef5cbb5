/*
 * Checks the full-screen store map. It opens at a given position, shows a pin for each nearby
 * store, shows an info window when a pin is tapped, and opens that store from the window. Moving
 * the camera triggers a new nearby-stores request around the new centre, and the store found there
 * is added as a pin. The pin helper finds markers among the map view's children by their snippet
 * of merchant and location id.
 */
package com.ebay.redlaser.deals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.ebay.redlaser.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LocalStoresMapActivityTest extends DealsTestSupport {

	/** The pin of the store with the given "merchantId,locationId" snippet. */
	static View pin(ViewGroup map, String snippet) {
		// Walks the map view's children and returns the first one whose tag is a Marker with
		// exactly this snippet. If none matches, it throws, so the failure names the missing
		// snippet.
		for (int i = 0; i < map.getChildCount(); i++) {
			if (map.getChildAt(i).getTag() instanceof Marker && snippet.equals(((Marker) map.getChildAt(i).getTag()).getSnippet())) {
				return map.getChildAt(i);
			}
		}
		throw new AssertionError("no pin " + snippet);
	}

	@Test
	public void theFullMapShowsTheStoresNearTheCameraAndOpensOneFromItsInfoWindow() {
		setLocation();
		// As a tap on the small map of the nearby stores opens it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalStoresMapActivity.class)
				.putExtra("lat", 37.33).putExtra("lon", -121.89).putExtra("zoom", 13f);
		LocalStoresMapActivity full = start(LocalStoresMapActivity.class, intent);
		SupportMapFragment fragment = (SupportMapFragment) full.getSupportFragmentManager().findFragmentById(R.id.map);
		// Five pins appear once the first nearby-stores answer arrives.
		waitFor(() -> mapView(full, R.id.map).getChildCount() == 5);

		ViewGroup map = mapView(full, R.id.map);
		pin(map, "1001,1").performClick();
		// The info window is added after the pins, so it is the map view's last child.
		View window = map.getChildAt(map.getChildCount() - 1);
		assertEquals("Bay Electronics\n150 S First St\nSan Jose, CA. 95113\n6 deals\n", screenText(window));
		window.performClick();
		Intent store = started(full);
		assertEquals(LocalStoreDetailsActivity.class.getName(), store.getComponent().getClassName());
		// The store opened is the one at location 1, the pin that was tapped.
		assertEquals("1", ((LocationObject) store.getParcelableExtra("localstore")).getLocationId());

		// Panning to San Francisco fetches the store there
		fragment.getMap().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(37.78, -122.42)));
		waitFor(() -> mapView(full, R.id.map).getChildCount() >= 6 + 1);
		pin(mapView(full, R.id.map), "1002,2");
		// This request is centred on the new camera position and asks for pages of 30, not the 20
		// the nearby list uses.
		assertTrue(BackendServer.getRequests().stream().anyMatch(u -> u.contains("/nearbystores?") && u.contains("&searchLoc=37.78,-122.42&pagesize=30")));
		full.findViewById(R.id.close).performClick();
		// The close button finishes the activity.
		assertTrue(full.isFinishing());
	}
}
