/*
 * Tests Manager's two startup dialogs, the welcome and then the upgrade notice. Accepting one
 * stores a value in the default preferences (-1 for welcome, 35 for upgrade) that keeps it from
 * showing again. The negative button opens a web page and stores nothing, and cancelling a dialog
 * finishes the activity. Each helper reads the latest Robolectric dialog, so checking its message
 * also checks which dialog is showing.
 */
package bellator.tablet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ManagerTest {
	/**
	 * Robolectric starts each test with empty preferences, so both dialogs start unaccepted.
	 */
	private final SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	private Manager start() {
		return Robolectric.buildActivity(Manager.class).setup().get();
	}

	/**
	 * Fails the test unless the latest dialog shows that message.
	 */
	private static AlertDialog dialog(int message) {
		final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(message),
				shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	private static void click(int message, int button) {
		dialog(message).getButton(button).performClick();
		// Button handlers may post work to the main thread; idling runs it before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void acceptingTheWelcomeAndTheUpgradeNoticeHidesBoth() {
		start();
		click(R.string.welcome, DialogInterface.BUTTON_POSITIVE);
		assertEquals(-1, prefs.getInt("welcome", 0));
		click(R.string.upgrade, DialogInterface.BUTTON_POSITIVE);
		assertEquals(35, prefs.getInt("upgrade", 0));

		// After the upgrade is accepted, a second Manager must show no new dialog, so the latest
		// dialog is still this one and the activity stays open.
		final AlertDialog upgrade = dialog(R.string.upgrade);
		final Manager manager = start();
		assertSame(upgrade, ShadowAlertDialog.getLatestDialog());
		assertFalse(manager.isFinishing());
	}

	@Test
	public void learnOpensThePagesAndCancelFinishes() {
		Manager manager = start();
		// The negative button on the welcome dialog opens a page and leaves the welcome preference
		// at 0; cancelling that dialog then finishes the activity.
		click(R.string.welcome, DialogInterface.BUTTON_NEGATIVE);
		Intent opened = shadowOf(manager).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://www.vendor.example/bellator/android.html", opened.getDataString());
		assertEquals(0, prefs.getInt("welcome", 0));
		dialog(R.string.welcome).cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(manager.isFinishing());

		// Marks the welcome as accepted, so the upgrade notice is the first dialog shown.
		prefs.edit().putInt("welcome", -1).commit();
		manager = start();
		click(R.string.upgrade, DialogInterface.BUTTON_NEGATIVE);
		opened = shadowOf(manager).getNextStartedActivity();
		assertEquals("http://www.vendor.example/bellator/android_faq.html#redownload",
				opened.getDataString());
		assertEquals(0, prefs.getInt("upgrade", 0));
		dialog(R.string.upgrade).cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(manager.isFinishing());
	}
}
