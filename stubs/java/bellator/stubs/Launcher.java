/*
 * The host's part of the start, as Android's launcher would do it: Robolectric, this machine's
 * stand-in for an Android tablet, creates Manager, the launcher activity, and this prints what
 * the screen shows, the dialog on top and the headers below it. Run by the README's start command.
 */
package bellator.stubs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;

import bellator.tablet.Manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() {
		final Activity manager = Robolectric.buildActivity(Manager.class).setup().get();
		final StringBuilder screen = new StringBuilder("\n== ").append(manager.getTitle())
				.append(" ==\n");
		final ListAdapter headers = ((PreferenceActivity) manager).getListAdapter();
		for (int i = 0; i < headers.getCount(); i++)
			screen.append("  ").append(((PreferenceActivity.Header) headers.getItem(i))
					.getTitle(manager.getResources())).append('\n');
		final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			screen.append("[dialog] ").append(shadowOf(dialog).getMessage()).append("\n  [")
					.append(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText())
					.append("]  [").append(dialog.getButton(DialogInterface.BUTTON_POSITIVE)
							.getText()).append("]\n");
		System.out.println(screen);
	}
}
