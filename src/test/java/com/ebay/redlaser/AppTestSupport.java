package com.ebay.redlaser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ebay.redlaser.home.HomeActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * What the job tests share: the back-end replacement, the app's start from its launcher through the
 * EULA dialog, and waiting for the network answers to reach the main looper.
 */
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestSupport {

	@Before
	public void startBackend() {
		BackendServer.start();
		BackendServer.clearReceived();
		BackendServer.setPaid(false);
	}

	/** Starts the launcher activity as the launcher does, with the EULA dialog not yet answered. */
	public static ActivityController<HomeActivity> launch(Intent extras) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		if (extras != null) {
			intent.putExtras(extras);
		}
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
		idle();
		return controller;
	}

	/** Starts the app and accepts the EULA through its dialog, as a user would. */
	public static HomeActivity launchAccepted() {
		HomeActivity home = launch(null).get();
		answerEula(DialogInterface.BUTTON_POSITIVE);
		return home;
	}

	public static void answerEula(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, as network answers arrive from the tasks' threads. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The text of every visible TextView under the activity's window. */
	public static String screenText(Activity activity) {
		StringBuilder sb = new StringBuilder();
		collectText(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collectText(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectText(group.getChildAt(i), sb);
			}
		}
	}
}
