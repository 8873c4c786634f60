/*
 * Checks that the About panel's version entry opens a web page through an ACTION_VIEW intent. It
 * also tests a round trip through PrivateKeyManager: generate a pair into the default shared
 * preferences, reload it in a fresh instance, sign, verify against the key decoded from
 * encodePublicKey, and then fail to load once the stored private key is corrupted.
 */
package bellator.tablet;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import bellator.stubs.AdbPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.MessageDigest;
import java.security.Signature;

import static bellator.tablet.PanelHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutAndKeysTest {
	@Test
	public void theVersionEntryOpensTheHomepage() {
		final PreferenceFragment panel = (PreferenceFragment) PanelHost.show(AboutPanel.class,
				null, null);
		final Preference version = panel.findPreference("version");
		assertEquals("0.9.8", version.getTitle());
		// The tap goes through the list view, so the preference's own click handling runs; the
		// shadow application records the activity it starts.
		PanelHost.tap(panel, version);
		final Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://www.vendor.example/bellator/android.html", opened.getDataString());
	}

	@Test
	public void signaturesVerifyWithTheEncodedPublicKeyAndKeysAreKept() throws Exception {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		final PrivateKeyManager keys = new PrivateKeyManager(prefs);
		// Robolectric gives each test empty preferences, so there is nothing to load yet.
		assertFalse(keys.loadKeys());
		keys.generateKeyPair();

		final PrivateKeyManager reloaded = new PrivateKeyManager(prefs);
		assertTrue(reloaded.loadKeys());
		// A token that is the SHA-1 digest of no bytes, signed as ADB signs it, is what
		// SHA1withRSA signs for an empty message.
		final byte[] token = MessageDigest.getInstance("SHA-1").digest();
		final Signature verifier = Signature.getInstance("SHA1withRSA");
		// The public key comes from the first instance and the signature from the reloaded one, so
		// the check passes only if the stored pair matches the generated one.
		verifier.initVerify(AdbPhone.decodeKey(keys.encodePublicKey()));
		assertTrue(verifier.verify(reloaded.sign(token)));

		// Only the private key is replaced, so this load fails on decoding it; commit makes the
		// change visible before the next instance reads it.
		prefs.edit().putString("adb_private_key", "not a key").commit();
		assertFalse(new PrivateKeyManager(prefs).loadKeys());
	}
}
