/*
 * Test helpers that show Manager opened straight to one panel fragment, with both startup dialogs
 * already marked accepted, and an optional engine service wired up to the panel's bindService. The
 * other helpers drive the main looper: tapping list rows, picking recorded service starts, polling
 * a condition with a deadline, and reading the entry summaries and latest alert that the tunnel
 * tests wait on.
 */
package bellator.tablet;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shows a panel in Manager, as the Bluetooth, USB and About headers do, past the dialogs. */
final class PanelHost {
	static final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Creates the panel's engine, which bindService hands the panel as Android does, and shows the
	 * panel; the engine comes back in engine[0].
	 */
	static Fragment show(Class<? extends Fragment> panel, Class<? extends Service> engineClass,
			Service[] engine) {
		// A null engineClass is for panels without an engine, such as About; engine is not touched
		// then.
		if (engineClass != null) {
			final Service service = Robolectric.buildService(engineClass).create().get();
			final String action = engineClass.getName() + ".BIND";
			// Registers the binder for the BIND action, with the engine class set, so that the
			// panel's bindService connects to this same service instance; the intent the panel
			// uses has to match this one.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action)
					.setClass(app, engineClass), new ComponentName(app, engineClass), service
					.onBind(new Intent(action)));
			engine[0] = service;
		}
		// These are the values ManagerTest shows accepting stores, so neither dialog covers the
		// panel.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("welcome", -1)
				.putInt("upgrade", 35).commit();
		// EXTRA_SHOW_FRAGMENT makes the PreferenceActivity open directly on the named panel.
		final Manager manager = Robolectric.buildActivity(Manager.class,
				new Intent(app, Manager.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
						panel.getName())).setup().get();
		idle();
		return manager.getFragmentManager().getFragments().get(0);
	}

	static void tap(Fragment panel, Preference preference) {
		final ListView list = panel.getView().findViewById(android.R.id.list);
		// Matches the row by identity and clicks every row that holds this exact preference; if
		// none does, nothing is clicked and no error is raised.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) == preference)
				list.performItemClick(null, i, 0);
		idle();
	}

	/** The next service start with that action, past the binds. */
	static Intent started(String action) {
		Intent intent;
		// Skips recorded starts with other actions; returns null once the record is used up.
		while ((intent = shadowOf(app).getNextStartedService()) != null
				&& !action.equals(intent.getAction()))
			;
		return intent;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		final long end = System.currentTimeMillis() + 10000;
		// Each round idles the main looper, which runs work that background threads have posted,
		// then sleeps so those threads can progress. The loop ends on success or at the deadline,
		// and the assert reports a timeout.
		while (idleAnd(condition) && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Idles first, so the condition sees the latest main-thread state; returns true while the test
	 * must keep waiting.
	 */
	private static boolean idleAnd(BooleanSupplier condition) {
		idle();
		return !condition.getAsBoolean();
	}

	static boolean shows(Preference listed, int summary) {
		// The summary is a CharSequence, hence contentEquals rather than equals.
		return listed.getSummary() != null && text(summary).contentEquals(listed.getSummary());
	}

	static boolean alerts(int message) {
		final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Only the latest dialog is checked, so an earlier alert with the same message still
		// counts until ShadowAlertDialog is reset.
		return dialog != null && text(message).equals(shadowOf(dialog).getMessage().toString());
	}

	static String text(int id) {
		return app.getString(id);
	}
}
