/*
 * The tunnel's frame format, as the stand-in phones speak it: 0x51 0xB3, the packet's length as
 * 16 bits big-endian, then the packet.
 */
package bellator.stubs;

import java.io.DataInputStream;
import java.io.IOException;

final class Frames {
	private Frames() {
	}

	static byte[] encode(byte[] packet) {
		final byte[] frame = new byte[packet.length + 4];
		frame[0] = 0x51;
		frame[1] = (byte) 0xB3;
		frame[2] = (byte) (packet.length >> 8);
		frame[3] = (byte) packet.length;
		System.arraycopy(packet, 0, frame, 4, packet.length);
		return frame;
	}

	/** The next frame's packet; IOException on bad data. */
	static byte[] read(DataInputStream in) throws IOException {
		if (in.readUnsignedShort() != 0x51B3)
			throw new IOException("bad frame");
		final byte[] packet = new byte[in.readUnsignedShort()];
		in.readFully(packet);
		return packet;
	}
}
