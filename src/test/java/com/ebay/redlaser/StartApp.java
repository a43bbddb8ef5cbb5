package com.ebay.redlaser;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ebay.redlaser.home.HomeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app from its launcher in Robolectric, with the back-end stand-in running: accepts the
 * EULA through its dialog as a user would, runs the main looper until the network answers have
 * come, prints the text on the screen and saves a picture of it to the file named by the system
 * property start.screenshot. Run with `mvn -B test-compile exec:exec@start` (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestSupport {

	/** How long the main looper must stay without work before the network counts as answered */
	private static final long QUIET_MS = 2000;

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(StartApp.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws IOException, InterruptedException {
		final HomeActivity home = launchAccepted();
		waitFor(() -> home.getSampleUPCs() != null);
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < QUIET_MS) {
			if (!ShadowLooper.shadowMainLooper().isIdle()) {
				quietSince = System.currentTimeMillis();
			}
			idle();
			Thread.sleep(50);
		}

		System.out.println("---- screen text ----");
		printText(home.getWindow().getDecorView());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("---- dialog over it ----");
			System.out.println(shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
		}

		View screen = home.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File file = new File(System.getProperty("start.screenshot", "start-screen.png")).getAbsoluteFile();
		OutputStream out = new FileOutputStream(file);
		try {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println("---- screenshot: " + file + " ----");
	}

	/** Prints the text of the views that are on the screen (not those of the pager's other pages). */
	private static void printText(View view) {
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printText(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
