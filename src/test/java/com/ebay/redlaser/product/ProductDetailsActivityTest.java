/*
 * Exercises the product details screen for several barcodes against the fake back end: online and
 * local prices, the store map, the info tiles and their popups, reviews, related products, offer
 * taps, the menu, the empty state and the cache. Each test calls start, launches the screen with
 * the extras that manual entry sends, and waits for the subtitle to settle before it reads any
 * tab. Tabs are found by their fragment class, and results are read as screen text or straight
 * from the history and list tables through query.
 */
package com.ebay.redlaser.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.ebay.redlaser.AppTestSupport;
import com.ebay.redlaser.R;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.common.DensityMetricAccessor;
import com.ebay.redlaser.history.cache.Utils;
import com.ebay.redlaser.utils.CacheUtils;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailsActivityTest extends AppTestSupport {

	/** Past the EULA, with a fresh database and a fix near the test stores. */
	public static void start() {
		launchAccepted();
		// The distances asserted later, 0.11 and 1.79 miles, are measured from this fix.
		setLocation(37.3305, -121.8895);
	}

	/** Starts the product screen with the extras manual entry puts. */
	static ActivityController<ProductDetailsActivity> show(String ean) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class);
		// Intents compare equal on their action and not on their extras, so using the barcode as
		// the action keeps the intents of two products apart.
		intent.setAction(ean);
		intent.putExtra("barcode", ean);
		intent.putExtra("barcode_type", 1);
		intent.putExtra("do_update_date", true);
		ActivityController<ProductDetailsActivity> controller = Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup();
		// The controller is returned only once the first answer has arrived, so callers can read
		// the tabs right away.
		loaded(controller.get());
		return controller;
	}

	public static ProductDetailsActivity open(String ean) {
		start();
		return show(ean).get();
	}

	/** Waits until the network answer replaced the "refreshing" subtitle. */
	static ProductDetailsActivity loaded(final ProductDetailsActivity a) {
		// An empty subtitle and the refreshing text both count as not loaded; any other text ends
		// the wait, including the no-results text.
		waitFor(() -> subtitle(a).length() > 0 && !subtitle(a).equals(a.getString(R.string.refreshing)));
		return a;
	}

	static String subtitle(Activity a) {
		return ((TextView) a.findViewById(R.id.product_subtitle)).getText().toString();
	}

	/** The view of the product screen's tab with that fragment. */
	public static View tab(ProductDetailsActivity a, Class<? extends Fragment> type) {
		return fragment(a, type).getView();
	}

	/** Taps the list row whose item's text (toString or OffersPrice fields) holds the words. */
	public static void tapRow(ListView list, String words) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Offer rows are matched on their name followed by their price, such as a merchant
			// name and a dollar amount; any other row is matched on its toString.
			String s = item instanceof OffersPrice ? ((OffersPrice) item).name + " " + ((OffersPrice) item).priceDisplay : String.valueOf(item);
			if (s.contains(words)) {
				// The row view is built fresh from the adapter, so a row scrolled out of view can
				// still be tapped; position and id are both i.
				list.performItemClick(adapter.getView(i, null, list), i, i);
				idle();
				return;
			}
		}
		// Fails the test when no row's text contains the words.
		throw new AssertionError("no row " + words);
	}

	static String latestDialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Checking isShowing keeps an already dismissed dialog from passing for a new popup.
		assertTrue(dialog.isShowing());
		return screenText(dialog.getWindow().getDecorView());
	}

	static String query(String sql) {
		Cursor c = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, null);
		try {
			// Returns only the first column of the first row, as a string; an empty result gives
			// null.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	@Test
	public void onlinePricesShowOffersUnderHeadersLowPriceAndViewedHistory() {
		ProductDetailsActivity a = open("0885909397945");
		String online = screenText(tab(a, ProductDetailsOnlinePricesFragment.class));
		// Offers are listed under a section header, and each offer row gives merchant, price and
		// condition on separate lines.
		assertTrue(online, online.contains("ONLINE\n") && online.contains("ShopDirect\n$449.00\nUsed"));
		assertEquals("iPad 64GB 3G + WiFi", ((TextView) a.findViewById(R.id.product_title)).getText().toString());
		// The subtitle combines the lowest online price with the lowest local price.
		assertEquals("Online from $449.00 / Local from $589.99", subtitle(a));
		// The query joins title, subtitle and action with pipes and counts the rows, so a second
		// history row for the barcode would show as 2.
		assertEquals("iPad 64GB 3G + WiFi|Online from $449.00 / Local from $589.99|viewed|1", query(
				"select title || '|' || subtitle || '|' || action || '|' || count(*) from history where barcode = '0885909397945'"));
	}

	@Test
	public void localPricesShowDistanceAndTheMapHasAPinPerStore() {
		ProductDetailsActivity a = open("0885909397945");
		String local = screenText(tab(a, ProductDetailsLocalPricesFragment.class));
		// Each store's distance from the fix set in start is shown in miles, followed by its
		// price.
		assertTrue(local, local.contains("NEARBY STORES\nBay Electronics\n0.11 miles\n$599.00"));
		assertTrue(local, local.contains("1.79 miles\n$589.99"));
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
		assertTrue(clickMenuItem(a, R.id.menu_map));
		ProductDetailsMapActivity map = follow(a, ProductDetailsMapActivity.class).get();
		List<String> pins = pins(map);
		// One pin per store with a price: two, the same as the local tab shows.
		assertEquals(2, pins.size());
		assertTrue(pins.toString(), pins.get(0).startsWith("Bay Electronics 37.33"));
	}

	static List<String> pins(ProductDetailsMapActivity map) {
		List<String> pins = new ArrayList<String>();
		// Markers are looked for among the children of the map fragment's first child view.
		ViewGroup mapView = (ViewGroup) ((ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.mapview).getView()).getChildAt(0);
		for (int i = 0; i < mapView.getChildCount(); i++) {
			// Only views tagged with a Marker count, and ViewGroups carrying the tag are skipped,
			// so each marker is counted once.
			if (mapView.getChildAt(i).getTag() instanceof Marker && !(mapView.getChildAt(i) instanceof ViewGroup)) {
				Marker m = (Marker) mapView.getChildAt(i).getTag();
				// Title and latitude are joined with a space, so a pin reads as the store name
				// followed by 37.33 and the rest of the latitude.
				pins.add(m.getTitle() + " " + m.getPosition().latitude);
			}
		}
		return pins;
	}

	@Test
	public void infoTilesShowTheOffersDataAndOpenTheirPopups() {
		ProductDetailsActivity a = open("0070847811268");
		View info = tab(a, ProductDetailsInfoFragment.class);
		String text = screenText(info);
		assertTrue(text, text.contains("0070847811268") && text.contains("Low-calorie energy drink"));
		// tiles and shown are parallel arrays: tapping tiles[i] must open a popup that contains
		// shown[i].
		int[] tiles = { R.id.prodDetailsDescLinearLayout, R.id.goodGuideLinearLayout, R.id.fooducateLinearLayout,
				R.id.nutritionLinearLayout, R.id.foodEssentialsLinearLayout };
		String[] shown = { "Low-calorie energy drink, 16 fl oz can.", "Recyclable aluminium can.", "About 80 mg of caffeine",
				"Sodium", "Milk" };
		for (int i = 0; i < tiles.length; i++) {
			info.findViewById(tiles[i]).performClick();
			idle();
			String popup = latestDialogText();
			// The index prefixes the message, so a failure names the tile.
			assertTrue(i + ": " + popup, popup.contains(shown[i]));
			if (tiles[i] == R.id.goodGuideLinearLayout) {
				// Caffeine's first concern is a medium one
				ImageView icon = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.ggIngredientIimageView);
				assertEquals(View.VISIBLE, icon.getVisibility());
				// getCreatedFromResId gives the drawable resource that set the icon, here the
				// poor-rating dot.
				assertEquals(R.drawable.goodguide_dot_poor, shadowOf(icon.getDrawable()).getCreatedFromResId());
			}
			// Dismissed before the next tile, so latestDialogText's isShowing check only passes
			// for the new popup.
			ShadowDialog.getLatestDialog().dismiss();
		}
	}

	@Test
	public void infoShowsBookDetailsAndTheirPopup() {
		ProductDetailsActivity a = open("9780743273565");
		View info = tab(a, ProductDetailsInfoFragment.class);
		String text = screenText(info);
		assertTrue(text, text.contains("F. Scott Fitzgerald") && text.contains("180"));
		// A book's description opens from the alternative description tile.
		info.findViewById(R.id.prodDetailsDescAltLinearLayout).performClick();
		idle();
		String popup = latestDialogText();
		assertTrue(popup, popup.contains("A classic of American literature."));
	}

	@Test
	public void reviewsShowStarsCountAndATapOpensTheReview() {
		ProductDetailsActivity a = open("0885909397945");
		final ListView list = (ListView) tab(a, ProductDetailsReviewsFragment.class).findViewById(R.id.reviews_list);
		// Reviews load on their own after the first answer, so the test waits until the adapter
		// holds five rows.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
		String reviews = screenText(tab(a, ProductDetailsReviewsFragment.class));
		assertTrue(reviews, reviews.contains("(3)") && reviews.contains("Great screen"));
		// A null view is passed, so the list's click handling has to work from the position alone.
		list.performItemClick(null, 2, 2);
		idle();
		String popup = latestDialogText();
		assertTrue(popup, popup.contains("Solid tablet") && popup.contains("3G option is handy"));
	}

	@Test
	public void relatedProductsOpenTheirDetailsAndShare() {
		ProductDetailsActivity a = open("0885909397945");
		final ListView list = (ListView) tab(a, ProductDetailsRelatedFragment.class).findViewById(R.id.related_list);
		// Related products arrive after the page has loaded; the price line appears once their
		// data is bound.
		waitFor(() -> screenText(list).contains("From $12.99"));
		String related = screenText(list);
		assertTrue(related, related.contains("High Speed HDMI Cable 6 ft\nFrom $12.99"));
		// Row 1 is the related product whose barcode and title are checked next.
		list.performItemClick(list.getChildAt(1), 1, 1);
		idle();
		ProductDetailsActivity other = loaded(follow(a, ProductDetailsActivity.class).get());
		assertEquals("0842290000618", other.getIntent().getStringExtra("barcode"));
		assertEquals("High Speed HDMI Cable 6 ft", ((TextView) other.findViewById(R.id.product_title)).getText().toString());

		// Long-presses row 1 again and picks item 1 of its menu.
		longPressPick(list, 1, 1); // share
		// The share intent is started later, so the test waits until one is queued.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		// The chooser's EXTRA_INTENT holds the send intent.
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("High Speed HDMI Cable 6 ft"));
	}

	@Test
	public void offersOpenInTheBrowserOrThePricePageAndVideoPlays() {
		ProductDetailsActivity a = open("0842290000618");
		ListView list = (ListView) tab(a, ProductDetailsOnlinePricesFragment.class).findViewById(android.R.id.list);
		// This offer opens the merchant's item page outside the app, with ACTION_VIEW and the
		// item's address as data.
		tapRow(list, "ShopDirect $7.95");
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.shopdirect.example/item/842290000618", browser.getDataString());

		// This offer opens the in-app price page instead; the intent it started is reused below to
		// build that page.
		tapRow(list, "Page Turner Books $8.49");
		Intent page = shadowOf(a).getNextStartedActivity();
		PriceDetailsActivity details = Robolectric.buildActivity(PriceDetailsActivity.class, page).setup().get();
		// The price page loads inline HTML as a data: URL rather than fetching a page.
		assertTrue(shadowOf((WebView) details.findViewById(R.id.webview)).getLastLoadedUrl().startsWith("data:text/html,"));

		// A takeover page (the intent the offer tap builds for one) hands a video link to the player.
		page.putExtra(PriceDetailsActivity.INTENT_EXTRA_TAKEOVER, true).putExtra(PriceDetailsActivity.INTENT_EXTRA_TAKEOVER_TEXT, "Loading");
		PriceDetailsActivity takeover = Robolectric.buildActivity(PriceDetailsActivity.class, page).setup().get();
		WebView web = (WebView) takeover.findViewById(R.id.webview);
		// Calls the page's WebViewClient as if the page had navigated to a video address; the
		// client hands it to the video player.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://images.example/video/hdmi.mp4");
		VideoViewActivity player = follow(takeover, VideoViewActivity.class).get();
		VideoView view = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
		// The player starts playback by itself, with the URI taken from that address.
		assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
		assertEquals("http://images.example/video/hdmi.mp4", shadowOf(view).getVideoURIString());
	}

	@Test
	public void menuAddsToAListSharesAndRefreshes() {
		ProductDetailsActivity a = open("0041333102450");
		// The list is inserted straight into the database so that the add-to-list dialog offers
		// it.
		ContentValues list = new ContentValues();
		list.put("name", "Gifts");
		list.put("type", 0);
		DatabaseHelper.getInstance(a).insertList(list);
		assertTrue(clickMenuItem(a, R.id.menu_addtolist));
		// Item 1 of the first dialog, then item 0 of the second, picks the list inserted above.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		// Adding ends by opening the list screen named by list_name.
		assertEquals("Gifts", shadowOf(a).getNextStartedActivity().getStringExtra("list_name"));
		// The join through list_mapping ties the named list to the history row of the product
		// shown.
		assertEquals("AA Alkaline Batteries, 8 Pack", query("select h.title from list_mapping m, lists l, history h"
				+ " where m.fk_listid = l._id and m.fk_historyid = h._id and l.name = 'Gifts'"));

		assertTrue(clickMenuItem(a, R.id.menu_share));
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("AA Alkaline Batteries, 8 Pack"));

		assertTrue(shadowOf(a).clickMenuItem(R.id.menu_refresh));
		// Refresh shows the refreshing subtitle straight away, and loaded then waits for the new
		// answer.
		assertEquals(a.getString(R.string.refreshing), subtitle(a));
		loaded(a);
		assertEquals("Online from $8.99 / Local from $8.49", subtitle(a));
	}

	@Test
	public void unknownBarcodeShowsTheNoOffersState() {
		// A barcode the back end has no offers for.
		ProductDetailsActivity a = open("0012345678905");
		View online = tab(a, ProductDetailsOnlinePricesFragment.class);
		assertEquals(a.getString(R.string.no_results_found), subtitle(a));
		assertEquals(View.VISIBLE, online.findViewById(R.id.offers_empty_view).getVisibility());
		// screenText puts a newline after each text, so the empty view reads as title, newline,
		// description, newline.
		assertEquals(a.getString(R.string.emptyOffersInfoTitle) + "\n" + a.getString(R.string.emptyOffersInfoDesc) + "\n",
				screenText(online.findViewById(R.id.offers_empty_view)));
	}

	static void cache(String name, String json) throws IOException {
		// The files go to the directory the app reads its cache from, and mkdirs creates it if it
		// does not exist yet.
		File dir = Utils.getExternalCacheDir(RuntimeEnvironment.getApplication());
		dir.mkdirs();
		// Writes the JSON as UTF-8, replacing any earlier file of that name.
		Files.write(new File(dir, name).toPath(), json.getBytes(StandardCharsets.UTF_8));
	}

	static String items(ListView list) {
		StringBuilder sb = new StringBuilder();
		// A null adapter gives an empty string, and rows are built from the adapter, so rows off
		// screen are included too.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			sb.append(screenText(list.getAdapter().getView(i, null, list)));
		}
		return sb.toString();
	}

	@Test
	public void freshAnswersReplaceWhatTheCacheShowedFirst() throws IOException {
		start();
		String ean = "0885909397945";
		// The cache file names depend on the screen density, so the dpi the app uses is read
		// first.
		int dpi = DensityMetricAccessor.getInstance().getDensityDpi(RuntimeEnvironment.getApplication());
		// The cached offers name a merchant that the live answer lacks, so its absence later shows
		// that fresh data replaced the cache.
		cache(new CacheUtils().getOffersCacheFileName(ean, dpi), "{\"title\": \"iPad\", \"offers\": [{\"header\": \"Online\","
				+ " \"section_type\": \"online\", \"offers\": [{\"merchant\": \"Closed Store\", \"price\": {\"value\": \"999.00\", \"currency\": \"USD\"}}]}]}");
		cache(new CacheUtils().getReviewsCacheFileName(ean, dpi), "{\"ean\": \"" + ean + "\", \"numreviews\": 1, \"combinedscore\": 1.0,"
				+ " \"reviewsets\": [{\"source\": \"Old\", \"maxscore\": 5, \"reviews\": [{\"score\": 1.0, \"reviewid\": \"old\","
				+ " \"locale\": \"en_US\", \"date\": \"2010-01-01T00:00:00.000Z\", \"title\": \"Old review\", \"text\": \"Gone.\"}]}]}");
		cache(new CacheUtils().getRelatedCacheFileName(ean, dpi), "{\"products\": [{\"ean\": \"0012345678905\", \"title\": \"Old gadget\","
				+ " \"imgurl\": \"http://images.example/old.png\", \"market_price\": {\"value\": 1.0, \"currency\": \"USD\"}}]}");
		ProductDetailsActivity a = show(ean).get();
		final ListView reviews = (ListView) tab(a, ProductDetailsReviewsFragment.class).findViewById(R.id.reviews_list);
		final ListView related = (ListView) tab(a, ProductDetailsRelatedFragment.class).findViewById(R.id.related_list);
		// Waits for the live reviews and related products, whose text differs from the cached
		// entries.
		waitFor(() -> items(reviews).contains("Great screen") && items(related).contains("HDMI"));
		String online = items((ListView) tab(a, ProductDetailsOnlinePricesFragment.class).findViewById(android.R.id.list));
		assertTrue(online, online.contains("ShopDirect") && !online.contains("Closed Store"));
		assertTrue(items(reviews), !items(reviews).contains("Old review"));
		// The tap is checked against the fresh text, so the click handler reads the replaced data
		// and not the cached reviews.
		reviews.performItemClick(null, 1, 1);
		idle();
		assertTrue(latestDialogText().contains("Great screen"));
		assertTrue(items(related), !items(related).contains("Old gadget"));
	}

	@Test
	public void theMapStillPinsTheProductsStoresAfterARelatedProductWasOpened() {
		// The first screen is stopped while a related product's screen runs and is destroyed, then
		// restarted; its map must still pin this product's two stores.
		start();
		ActivityController<ProductDetailsActivity> first = show("0885909397945");
		final ListView list = (ListView) tab(first.get(), ProductDetailsRelatedFragment.class).findViewById(R.id.related_list);
		waitFor(() -> screenText(list).contains("From $12.99"));
		list.performItemClick(list.getChildAt(1), 1, 1);
		idle();
		// Paused and stopped, as the system does when another screen covers this one.
		first.pause().stop();
		ActivityController<ProductDetailsActivity> related = follow(first.get(), ProductDetailsActivity.class);
		loaded(related.get());
		// The related screen is torn down fully before the first screen comes back.
		related.pause().stop().destroy();
		first.restart().start().resume();
		idle();
		((ViewPager) first.get().findViewById(R.id.pager)).setCurrentItem(1);
		assertTrue(clickMenuItem(first.get(), R.id.menu_map));
		ProductDetailsMapActivity map = follow(first.get(), ProductDetailsMapActivity.class).get();
		assertEquals(2, pins(map).size());
	}
}
