/*
 * Drives the Bluetooth panel through adapter states using Robolectric's Bluetooth shadows. It
 * checks the empty-list message for a disabled adapter, for an adapter with no bonded devices and
 * for a device with no Bluetooth. It also checks that a bonded device is listed, retitled when its
 * name changes, and removed together with the disguise entry once the bonded set is empty. Changes
 * reach the panel only through the broadcasts the test sends, which idle delivers on the main
 * looper.
 */
package bellator.tablet;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.app.Service;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Collections;

import static bellator.tablet.PanelHost.app;
import static bellator.tablet.PanelHost.idle;
import static bellator.tablet.PanelHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPanelTest {
	/**
	 * The panel puts its explanation in the list's empty view, which is visible only while no
	 * devices are listed.
	 */
	private static String empty(PreferenceFragment panel) {
		return ((TextView) panel.getView().findViewById(android.R.id.empty)).getText().toString();
	}

	@Test
	public void listsBondedDevicesOrSaysWhyNone() {
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// With the adapter off, the panel lists nothing and asks for Bluetooth to be enabled.
		shadowOf(adapter).setEnabled(false);
		final PreferenceFragment panel = (PreferenceFragment) PanelHost.show(BluetoothPanel.class, BluetoothEngine.class, new Service[1]);
		assertEquals(text(R.string.enable_bluetooth), empty(panel));
		assertEquals(0, panel.getPreferenceScreen().getPreferenceCount());

		shadowOf(adapter).setEnabled(true);
		final BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(
				BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		idle();
		// The disguise entry is present only while there is at least one bonded device; the last
		// block asserts that it goes away.
		assertNotNull(panel.findPreference("disguise"));
		final Preference listed = ((PreferenceGroup) panel.findPreference("devices")).getPreference(0);
		// The device has no name yet, so BluetoothDevicePreference titles it with its address.
		assertEquals("00:11:22:33:44:55", listed.getTitle());

		shadowOf(device).setName("Phone");
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_NAME_CHANGED).putExtra(
				BluetoothDevice.EXTRA_DEVICE, device));
		idle();
		// The same Preference object is retitled in place, not replaced.
		assertEquals("Phone", listed.getTitle());

		// The adapter stays on, but with an empty bonded set the panel falls back to the
		// no-devices message.
		shadowOf(adapter).setBondedDevices(Collections.emptySet());
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(
				BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		idle();
		assertEquals(text(R.string.no_bluetooth_devices), empty(panel));
		assertNull(panel.findPreference("disguise"));
	}

	@Test
	public void saysWhenThereIsNoBluetooth() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		final PreferenceFragment panel = (PreferenceFragment) PanelHost.show(BluetoothPanel.class, BluetoothEngine.class, new Service[1]);
		assertEquals(text(R.string.no_bluetooth_support), empty(panel));
	}
}
