package com.ebay.redlaser.tracking;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.view.ViewGroup;

import com.ebay.redlaser.AppTestSupport;
import com.ebay.redlaser.R;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.home.HomeActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest extends AppTestSupport {

	private HomeActivity mHome;
	/** Events of earlier tests may still wait in the service's queue: only later ones count */
	private long mSince;

	/** Starts the app, binds the tracking service as its screen does and taps the History tab. */
	private void tapHistoryTabWhileBound() {
		mHome = launchAccepted();
		// a process of its own on a device: nothing left buffered or stored by earlier tests
		DatabaseHelper.getInstance(mHome).stopPostingTrackingData();
		DatabaseHelper.getInstance(mHome).clearTrackingTable();
		bindTrackingService();
		mSince = System.currentTimeMillis();
		((ViewGroup) ((ViewGroup) mHome.findViewById(R.id.indicator)).getChildAt(0)).getChildAt(1).performClick();
		waitFor(() -> tabEventsStored() == 1);
	}

	private int tabEventsStored() {
		Cursor c = DatabaseHelper.getInstance(mHome).getTrackingCursor();
		int n = 0;
		while (c.moveToNext()) {
			n += "ANDR.TAB_SELECTED".equals(c.getString(c.getColumnIndex("e"))) && c.getLong(c.getColumnIndex("ts")) >= mSince ? 1 : 0;
		}
		c.close();
		return n;
	}

	/** Whether a post's answer is still to be handled: the app sends tracking rows to a buffer until then. */
	private static boolean posting() {
		return ReflectionHelpers.getStaticField(DatabaseHelper.class, "isAccessingTrackingDb");
	}

	private long tabEventsPosted() {
		return BackendServer.getTrackingEvents().stream().filter(e -> e.contains("\"ANDR.TAB_SELECTED\"")
				&& Long.parseLong(e.replaceAll(".*\"ts\":\"(\\d+)\".*", "$1")) >= mSince).count();
	}

	@Test
	public void eventsArePostedOnTheIntervalAFailedPostKeepsThemAndIsRetriedAfterOneThenThreeMinutesUntilA200ClearsThem()
			throws InterruptedException {
		System.setProperty(BackendServer.TRACKING_STATUS, "503");
		tapHistoryTabWhileBound();
		ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES);
		assertEquals(0, tabEventsPosted());
		ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
		waitFor(() -> tabEventsPosted() == 1);
		waitFor(() -> !posting());
		assertEquals(1, tabEventsStored());

		ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
		waitFor(() -> tabEventsPosted() == 2);
		waitFor(() -> !posting());
		assertEquals(1, tabEventsStored());

		System.clearProperty(BackendServer.TRACKING_STATUS);
		ShadowLooper.idleMainLooper(170, TimeUnit.SECONDS);
		Thread.sleep(1000);
		idle();
		assertEquals(2, tabEventsPosted());
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		waitFor(() -> tabEventsPosted() == 3 && tabEventsStored() == 0);
	}
}
