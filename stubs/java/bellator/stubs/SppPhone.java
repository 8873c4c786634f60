/*
 * Stand-in for the phone at the far end of a Bluetooth RFCOMM link in tests. It reads the
 * tablet's frames from the streams of Robolectric's ShadowBluetoothSocket and writes its own into
 * them, in the link's frame format: 0x51 0xB3, a 16-bit big-endian length, then the packet.
 */
package bellator.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public final class SppPhone {
	private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
	private final OutputStream toTablet;
	private volatile int frames;

	public SppPhone(BluetoothSocket socket) {
		final ShadowBluetoothSocket shadow = shadowOf(socket);
		toTablet = shadow.getInputStreamFeeder();
		final DataInputStream fromTablet = new DataInputStream(shadow.getOutputStreamSink());
		final Thread reader = new Thread(() -> {
			try {
				while (true) {
					final byte[] packet = Frames.read(fromTablet);
					frames++;
					if (packet.length > 0)
						received.add(packet);
				}
			} catch (IOException e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/** How many frames, the empty first one included, came from the tablet. */
	public int frames() {
		return frames;
	}

	/** The next packet from the tablet, or null after timeout ms. */
	public byte[] receive(long timeout) throws InterruptedException {
		return received.poll(timeout, TimeUnit.MILLISECONDS);
	}

	/** Sends the packets' frames in one write. */
	public void send(byte[]... packets) throws IOException {
		for (byte[] packet : packets)
			toTablet.write(Frames.encode(packet));
		toTablet.flush();
	}

	/** Writes bytes as they are, whole frames or not. */
	public void sendRaw(byte[] bytes) throws IOException {
		toTablet.write(bytes);
		toTablet.flush();
	}

	public void hangUp() throws IOException {
		toTablet.close();
	}
}
