/*
 * Fills the about screen from its XML resource and makes the version entry open the homepage in a
 * viewer when tapped, with the entry's title set in code.
 */
package bellator.tablet;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

public final class AboutPanel extends PreferenceFragment {
	private static final Uri homepageUri = Uri
			.parse("http://www.vendor.example/bellator/android.html");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.about_panel);
		final Preference version = findPreference("version");
		version.setIntent(new Intent(Intent.ACTION_VIEW, homepageUri)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		// Set in code, so this replaces any title the XML gives the entry.
		version.setTitle("0.9.8");
	}
}
