/*
 * One bonded Bluetooth device on the Bluetooth panel, titled with the device's name, or its
 * address while it has none.
 */
package bellator.tablet;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.preference.Preference;

final class BluetoothDevicePreference extends Preference {
	private final BluetoothDevice device;

	BluetoothDevicePreference(Context context, BluetoothDevice device) {
		super(context);
		this.device = device;
		updateTitle();
	}

	BluetoothDevice getDevice() {
		return device;
	}

	void updateTitle() {
		final String name = device.getName();
		setTitle(name != null ? name : device.getAddress());
	}
}
