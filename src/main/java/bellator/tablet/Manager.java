/*
 * Header-based settings activity over the Bluetooth, USB and about panels. On start it shows a
 * welcome dialog until that is accepted once, then an upgrade notice until that is accepted too;
 * the learn buttons open web pages, and cancelling either dialog closes the activity.
 */
package bellator.tablet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.util.List;

public final class Manager extends PreferenceActivity {
	private static final Uri homepageUri = Uri
			.parse("http://www.vendor.example/bellator/android.html");
	private static final Uri faqUri = Uri
			.parse("http://www.vendor.example/bellator/android_faq.html#redownload");

	private SharedPreferences prefs;

	private final DialogInterface.OnClickListener welcomeListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_NEGATIVE)
				startActivity(new Intent(Intent.ACTION_VIEW, homepageUri)
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			else {
				// Storing -1 marks the welcome as accepted, so later starts of onCreate go
				// straight to the upgrade notice.
				prefs.edit().putInt("welcome", -1).apply();
				showUpgradeNotice();
			}
		}
	};

	private final DialogInterface.OnClickListener upgradeListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The negative button opens the FAQ page and leaves the notice pending; the positive
			// one stores 35, which hides the notice from then on.
			if (which == DialogInterface.BUTTON_NEGATIVE)
				startActivity(new Intent(Intent.ACTION_VIEW, faqUri)
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			else
				prefs.edit()
						.putInt("upgrade", 35)
						.apply();
		}
	};

	private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			finish();
		}
	};

	private void showUpgradeNotice() {
		// Example: a stored 0 shows the notice; after OK stores 35, the check 35 < 35 fails and
		// the notice stays hidden.
		if (prefs.getInt("upgrade", 0) < 35)
			new AlertDialog.Builder(this)
					.setMessage(R.string.upgrade)
					.setPositiveButton(R.string.upgrade_ok, upgradeListener)
					.setNegativeButton(R.string.upgrade_learn, upgradeListener)
					.setOnCancelListener(cancelListener).show();
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Only these three panel classes may be loaded as fragments.
		return BluetoothPanel.class.getName().equals(fragmentName)
				|| UsbPanel.class.getName().equals(fragmentName)
				|| AboutPanel.class.getName().equals(fragmentName);
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.headers, target);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title is set only when the headers are shown beside a panel.
		if (!onIsHidingHeaders() && onIsMultiPane())
			setTitle(R.string.bellator);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Any value of 0 or more, including the default for a missing key, means the welcome has
		// not been accepted.
		if (prefs.getInt("welcome", 0) >= 0)
			new AlertDialog.Builder(this).setMessage(R.string.welcome)
					.setPositiveButton(R.string.welcome_ok, welcomeListener)
					.setNegativeButton(R.string.welcome_learn, welcomeListener)
					.setOnCancelListener(cancelListener).show();
		else
			showUpgradeNotice();
	}
}
