/*
 * One attached USB device on the USB panel, titled with the device's name.
 */
package bellator.tablet;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.preference.Preference;

final class UsbDevicePreference extends Preference {
	private final UsbDevice device;

	UsbDevicePreference(Context context, UsbDevice device) {
		super(context);
		this.device = device;
		setTitle(device.getDeviceName());
	}

	UsbDevice getDevice() {
		return device;
	}
}
