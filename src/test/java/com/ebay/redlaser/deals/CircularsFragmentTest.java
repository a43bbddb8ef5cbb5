/*
 * Checks the weekly ad pages of a store: paging with the forward and back buttons, pinch zoom on a
 * page, and a tap on a hotspot that opens its deal. touch builds one- or two-finger MotionEvents,
 * which are sent straight to the image view and the pager. The image matrix turns page pixels into
 * view coordinates so that the tap lands where the zoom put the hotspot.
 */
package com.ebay.redlaser.deals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ebay.redlaser.R;
import com.ebay.redlaser.data.DealObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w700dp-h1200dp")
public class CircularsFragmentTest extends DealsTestSupport {

	/** A touch event of one or two fingers at the given x,y pairs. */
	static MotionEvent touch(int action, float... xy) {
		// Pointers get ids 0 to n-1 in argument order; an odd trailing value is dropped by the
		// integer division.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now. The remaining arguments set meta and button state
		// to 0, x and y precision to 1, and device, edge flags, source and flags to 0.
		return MotionEvent.obtain(now, now, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void aCircularPagesZoomsWithoutSwipingAndOpensTheDealOfAHotspot() {
		setLocation();
		// As the store details open the weekly ad of Bay Electronics Downtown
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalStoreGraphicalDealsActivity.class)
				.putExtra("merchantName", "Bay Electronics").putExtra("merchantId", "1001").putExtra("locationId", "1")
				.putExtra("setName", "weekly-ad").putExtra("locationName", "Downtown");
		LocalStoreGraphicalDealsActivity circular = start(LocalStoreGraphicalDealsActivity.class, intent);
		waitFor(() -> fragment(circular, CircularsFragment.class) != null && fragment(circular, CircularsFragment.class).getView() != null);
		final View page = fragment(circular, CircularsFragment.class).getView();
		final ImageView image = (ImageView) page.findViewById(R.id.image);
		// Waits for a page image of intrinsic width 600 so that the checks below see a loaded
		// page.
		waitFor(() -> image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() == 600);
		frame();
		String text = screenText(page);
		// The first page reads "1 of 2" and its back button is disabled.
		assertTrue(text, text.startsWith("Valid ") && text.contains(" at Downtown\n") && text.contains("1 of 2"));
		assertFalse(page.findViewById(R.id.back_button).isEnabled());

		page.findViewById(R.id.fwd_button).performClick();
		// Waits for both the counter and the image to be refreshed; on the last page the forward
		// button is disabled.
		waitFor(() -> screenText(page).contains("2 of 2") && image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() == 600);
		assertFalse(page.findViewById(R.id.fwd_button).isEnabled());
		page.findViewById(R.id.back_button).performClick();
		waitFor(() -> screenText(page).contains("1 of 2") && image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() == 600);

		// The page fits the screen, so the pager still swipes; a pinch that doubles it stops that
		View pager = circular.findViewById(R.id.pager);
		// Before zooming, the pager accepts a down event, so it could still be swiped.
		assertTrue(pager.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10)));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 300));
		// A second finger (pointer index 1) comes down 200 pixels to the right of the first.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 300, 400, 300));
		// The fingers spread from 200 apart to 400 apart, at (100,300) and (500,300), which
		// doubles the scale.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 300, 500, 300));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300, 500, 300));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 300));
		// Once zoomed, the pager refuses the down event, so a drag no longer turns the page.
		assertFalse(pager.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10)));
		// mapRadius(1) of the image matrix gives its scale, which is 2 after the pinch.
		assertEquals(2f, image.getImageMatrix().mapRadius(1f), 1e-3);

		// A tap on the middle of the 4K TV hotspot (page pixels 40,120 to 560,420) where the zoom put it
		float[] hotspot = { 300, 270 };
		// The middle of the hotspot is (40+560)/2 = 300 and (120+420)/2 = 270. mapPoints turns
		// that page point into view coordinates under the current zoom and pan.
		image.getImageMatrix().mapPoints(hotspot);
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, hotspot[0], hotspot[1]));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, hotspot[0], hotspot[1]));
		Intent deal = started(circular);
		assertEquals(LocalStoreDealActivity.class.getName(), deal.getComponent().getClassName());
		// The deal passed along is the hotspot's own deal, d101.
		assertEquals("d101", ((DealObject) deal.getParcelableExtra("dealObject")).getId());
	}
}
