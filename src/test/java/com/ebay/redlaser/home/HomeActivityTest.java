package com.ebay.redlaser.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.ebay.redlaser.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends AppTestSupport {

	@Test
	public void refusingTheEulaClosesTheApp() {
		HomeActivity home = launch(null).get();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		answerEula(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(home.isFinishing());
	}

	@Test
	public void acceptingTheEulaShowsTheTabsAndCallsTheBackEnd() {
		final HomeActivity home = launchAccepted();
		waitFor(() -> home.getSampleUPCs() != null);
		assertArrayEquals(new String[] {"047875840041", "070847811268", "885909397945"}, home.getSampleUPCs());
		waitFor(() -> BackendServer.getInstallPings().stream().anyMatch(u -> u.contains("installping")));
		String text = screenText(home);
		assertTrue(text, text.contains("HOME") && text.contains("HISTORY") && text.contains("DEALS"));
	}
}
