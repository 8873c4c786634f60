/*
 * Stand-in for an attached phone's USB device in tests: a Robolectric shadow of
 * UsbDeviceConnection whose file descriptor is one end of a SOCK_SEQPACKET socket pair, on which
 * the preloaded stubs/usbfs_stub.c answers USBDEVFS_BULK. The other end goes to the stand-in phone
 * set in {@link #phone}.
 */
package bellator.stubs;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowAdbDeviceConnection extends ShadowUsbDeviceConnection {
	/** The phone behind the next device opened. */
	public static volatile AdbPhone phone;
	/** Set to refuse the next interface claim, as when another driver holds the interface. */
	public static volatile boolean claimRefused;
	private int fd = -1;

	@Resetter
	public static void reset() {
		phone = null;
		claimRefused = false;
	}

	@Implementation
	protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
		if (claimRefused) {
			claimRefused = false;
			return false;
		}
		return super.claimInterface(usbInterface, force);
	}

	@Implementation
	protected synchronized int getFileDescriptor() {
		if (fd < 0) {
			final int[] pair = SocketPair.open();
			fd = pair[0];
			phone.serve(pair[1]);
		}
		return fd;
	}

	@Implementation
	protected synchronized void close() {
		if (fd >= 0)
			SocketPair.close(fd);
		fd = -1;
	}
}
