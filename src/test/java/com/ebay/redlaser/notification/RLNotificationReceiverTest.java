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
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ebay.redlaser.AppTestSupport;
import com.ebay.redlaser.R;
import com.ebay.redlaser.deals.DealActivity;
import com.ebay.redlaser.deals.DealsActivity;
import com.ebay.redlaser.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/**
 * Deal reminders: a deal saved from the home tab's deals, its alarm and the notification it brings.
 */
@RunWith(RobolectricTestRunner.class)
public class RLNotificationReceiverTest extends AppTestSupport {

	private final Application mApp = RuntimeEnvironment.getApplication();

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

	/** Opens the deal of that title from the home tab and saves it with the deal screen's menu. */
	private void saveDeal(final HomeActivity home, String title) {
		waitFor(() -> withText(home.getWindow().getDecorView(), title) != null);
		((View) withText(home.getWindow().getDecorView(), title).getParent()).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		DealActivity deal = Robolectric.buildActivity(DealActivity.class, intent).setup().get();
		shadowOf(deal).clickMenuItem(R.id.menu_save_deal);
		idle();
	}

	private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void aSavedDealsReminderShowsTheExpiringDealsAndOpensTheSavedDeals() throws Exception {
		HomeActivity home = launchAccepted();
		saveDeal(home, "20% off classics");
		assertEquals(1, alarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
		long expiry = System.currentTimeMillis() + 30 * 86400000L;
		assertTrue(alarm.getTriggerAtMs() + " " + expiry, Math.abs(alarm.getTriggerAtMs() - expiry) < 86400000L);

		alarm.operation.send();
		idle();
		assertEquals(1, notifications().size());
		Notification notification = notifications().get(0);
		String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		assertTrue(text, text.startsWith("Your saved deal from Page Turner Books expires on "));
		notification.contentIntent.send();
		Intent open = shadowOf(mApp).getNextStartedActivity();
		assertEquals(DealsActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("saved", open.getStringExtra("which_deals"));
	}

	@Test
	public void eachSavedDealKeepsAReminderForItsOwnExpiryDate() throws Exception {
		HomeActivity home = launchAccepted();
		saveDeal(home, "20% off classics");
		saveDeal(home, "Trade-in bonus");
		assertEquals(2, alarms().size());
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
			alarm.operation.send();
		}
		idle();
		assertEquals(2, notifications().size());
		String texts = notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT) + " / "
				+ notifications().get(1).extras.getCharSequence(Notification.EXTRA_TEXT);
		assertTrue(texts, texts.contains("Page Turner Books") && texts.contains("Level Up Games"));
	}

	@Test
	public void noNotificationWhileRemindersAreOff() throws Exception {
		HomeActivity home = launchAccepted();
		saveDeal(home, "20% off classics");
		shadowOf(home).clickMenuItem(R.id.menu_settings);
		Intent settings = shadowOf(home).getNextStartedActivity();
		Robolectric.buildActivity(Class.forName(settings.getComponent().getClassName()).asSubclass(android.app.Activity.class), settings)
				.setup().get().findViewById(R.id.chkDealExpNotifications).performClick();
		alarms().get(0).operation.send();
		idle();
		assertEquals(0, notifications().size());
	}
}
