/*
 * Walks the rating prompt through successive launches, reading and setting the launch count and
 * install time kept in the RateMyApp preferences. The prompt appears on the launch that brings the
 * count to seven, or when the install time lies 36 hours back. Declining or cancelling clears both
 * keys, so counting starts over. Accepting opens the app's store page, and the next launch shows
 * no new prompt. Each button action is followed by idling the main looper, so posted work runs
 * before the preferences are checked.
 */
package com.selrelia.rateapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.selrelia.lts.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RateMyAppTest {

	@Test
	public void promptShowsOnSeventhLaunchOrAfter36HoursUntilAccepted() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences("RateMyApp", 0);
		StartApp.launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, prefs.getInt("launch_times", 0));
		assertTrue(prefs.getLong("install_date", 0) > 0);

		// A count of 5 makes the next launch the sixth, with no prompt; the launch after that is
		// the seventh and shows the dialog.
		prefs.edit().putInt("launch_times", 5).commit();
		StartApp.launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		StartApp.launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(com.selrelia.lts.R.string.dialog_title), shadowOf(dialog).getTitle().toString());
		assertEquals(app.getString(com.selrelia.lts.R.string.dialog_message), shadowOf(dialog).getMessage().toString());
		assertEquals(app.getString(com.selrelia.lts.R.string.dialog_ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(app.getString(com.selrelia.lts.R.string.dialog_cancel), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prefs.contains("launch_times") || prefs.contains("install_date"));

		// After the reset only the install time is set, 36 × 3600 × 1000 = 129,600,000 ms back, so
		// this launch prompts on age alone with the count just restarted.
		prefs.edit().putLong("install_date", System.currentTimeMillis() - 36 * 3600 * 1000L).commit();
		StartApp.launch();
		// Cancelling the dialog, not only pressing the negative button, clears both keys as well.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prefs.contains("launch_times") || prefs.contains("install_date"));

		prefs.edit().putInt("launch_times", 6).commit();
		StartApp.launch();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Accepting starts a view intent for the app's store page, named by the package.
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.selrelia.lts", store.getDataString());
		StartApp.launch();
		// The latest dialog is still the one accepted above, so the launch after accepting showed
		// no new prompt.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}
}
