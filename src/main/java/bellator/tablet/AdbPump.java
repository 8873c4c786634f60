/*
 * Runs one USB tunnel session whose protocol work lives in a native object held as nativePtr; the
 * native side calls back into establish, getRsaPublicKey and getSignature. run() takes its own
 * native reference for the session while requestStop() may shut it down from another thread, both
 * under the object lock.
 */
package bellator.tablet;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.net.VpnService;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

final class AdbPump extends UsbEngine.UsbPump {
	private final UsbInterface usbInterface;
	private final AdbKeyManager keyManager;
	/**
	 * Set once by requestStop so shutdown and the release of the constructor's reference happen at
	 * most once, and so a later run() returns at once.
	 */
	private boolean closed;
	private long nativePtr;

	// Invoked from the native pump.
	private int establish() {
		ParcelFileDescriptor fd = null;
		try {
			// A /31 address, a default route that sends all traffic in, one DNS server and a
			// 1500-byte MTU; establish() yields null when the VPN is not prepared, which becomes
			// -1.
			fd = builder.addAddress("192.168.117.0", 31).addRoute("0.0.0.0", 0)
					.addDnsServer("192.168.117.1").setMtu(1500).establish();
			// detachFd hands the raw descriptor to the native caller, so the close in finally no
			// longer closes it.
			return fd != null ? fd.detachFd() : -1;
		} finally {
			if (fd != null)
				try {
					fd.close();
				} catch (IOException e) {
				}
		}
	}

	// Invoked from the native pump.
	private byte[] getRsaPublicKey() throws IOException {
		final ByteArrayOutputStream stream = new ByteArrayOutputStream(1024);
		stream.write(keyManager.encodePublicKey());
		// The encoded key is followed by a user@host style suffix and a terminating zero byte.
		stream.write(" unknown@unknown".getBytes());
		stream.write(0);
		stream.close();
		return stream.toByteArray();
	}

	// Invoked from the native pump.
	private byte[] getSignature(byte[] challenge) throws InvalidKeyException,
			NoSuchAlgorithmException, SignatureException {
		return keyManager.sign(challenge);
	}

	private native boolean configure(long nativePtr);

	private native void run(long nativePtr);

	private static native long create(int fd, int outAddress, int inAddress,
			int inPacketMask);

	private static native long retain(long nativePtr);

	private static native long release(long nativePtr);

	private static native void shutdown(long nativePtr);

	private static native int state(long nativePtr);

	AdbPump(Handler handler, VpnService.Builder builder, UsbDevice device,
			UsbDeviceConnection connection, UsbInterface usbInterface,
			int outAddress, int inAddress, int inPacketMask, AdbKeyManager keyManager) {
		super(handler, builder, device, connection);
		this.usbInterface = usbInterface;
		this.keyManager = keyManager;
		nativePtr = create(connection.getFileDescriptor(), outAddress,
				inAddress, inPacketMask);
	}

	@Override
	void close() {
		connection.releaseInterface(usbInterface);
		super.close();
	}

	@Override
	synchronized int getState() {
		return state(nativePtr);
	}

	@Override
	synchronized boolean requestStop() {
		if (!closed) {
			closed = true;
			shutdown(nativePtr);
			// The value release returns replaces the stored pointer; true is returned only when
			// that value is zero.
			nativePtr = release(nativePtr);
		}
		return nativePtr == 0;
	}

	@Override
	public void run() {
		final long localPtr;
		synchronized (this) {
			if (closed)
				return;
			// An own reference taken under the lock keeps a concurrent requestStop from freeing
			// the native object while configure and run use it.
			localPtr = retain(nativePtr);
		}
		try {
			notifyStateChanged();

			// Keys are loaded, or generated when loading reports failure, before configure starts
			// the native session.
			if (!keyManager.loadKeys())
				keyManager.generateKeyPair();

			if (configure(localPtr))
				run(localPtr);
		} finally {
			synchronized (this) {
				nativePtr = release(localPtr);
			}
		}
	}
}
