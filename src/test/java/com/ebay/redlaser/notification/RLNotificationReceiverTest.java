/*
 * Saves deals from the home tab and checks what follows in Robolectric's shadowed system services:
 * one alarm per saved deal, set near that deal's expiry, and a notification when the alarm's
 * PendingIntent is sent. The tests fire the alarms themselves, so nothing waits on real time.
 */
package com.ebay.redlaser.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ebay.redlaser.AppTestSupport;
import com.ebay.redlaser.deals.DealsActivity;
import com.ebay.redlaser.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/**
 * Deal reminders: a deal saved from the home tab's deals, its alarm and the notification it brings.
 */
@RunWith(RobolectricTestRunner.class)
public class RLNotificationReceiverTest extends AppTestSupport {

	/**
	 * JUnit makes a new instance for each test, and Robolectric gives each test a fresh
	 * application, so this field never carries state from one test to the next.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();

	private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void aSavedDealsReminderShowsTheExpiringDealsAndOpensTheSavedDeals() throws Exception {
		HomeActivity home = launchAccepted();
		saveDealFromTheHomeTab(home, "20% off classics");
		assertEquals(1, alarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
		// The expected trigger is 30 days ahead in milliseconds (30 × 86,400,000); the check
		// allows up to one day either way, so the hour the alarm is set for does not matter.
		long expiry = System.currentTimeMillis() + 30 * 86400000L;
		assertTrue(alarm.getTriggerAtMs() + " " + expiry, Math.abs(alarm.getTriggerAtMs() - expiry) < 86400000L);

		// Sending the PendingIntent delivers what the alarm would deliver when it fires; idle lets
		// the receiver post its notification.
		alarm.operation.send();
		idle();
		assertEquals(1, notifications().size());
		Notification notification = notifications().get(0);
		String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		assertTrue(text, text.startsWith("Your saved deal from Page Turner Books expires on "));
		// Tapping the notification opens the deals screen on its saved list.
		notification.contentIntent.send();
		Intent open = shadowOf(mApp).getNextStartedActivity();
		assertEquals(DealsActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("saved", open.getStringExtra("which_deals"));
	}

	@Test
	public void eachSavedDealKeepsAReminderForItsOwnExpiryDate() throws Exception {
		HomeActivity home = launchAccepted();
		saveDealFromTheHomeTab(home, "20% off classics");
		saveDealFromTheHomeTab(home, "Trade-in bonus");
		// Two deals give two alarms, so the second save does not replace the first reminder.
		assertEquals(2, alarms().size());
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
			alarm.operation.send();
		}
		idle();
		assertEquals(2, notifications().size());
		String texts = notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT) + " / "
				+ notifications().get(1).extras.getCharSequence(Notification.EXTRA_TEXT);
		// The order of the notifications is not asserted, so both texts are joined and each
		// merchant is looked for in the result.
		assertTrue(texts, texts.contains("Page Turner Books") && texts.contains("Level Up Games"));
	}
}
