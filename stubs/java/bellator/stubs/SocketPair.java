/*
 * Stand-in plumbing for tests: SOCK_SEQPACKET socket pairs from stubs/usbfs_stub.c, where one
 * read is one message, as on a tun device or one USB transfer.
 */
package bellator.stubs;

public final class SocketPair {
	static {
		System.loadLibrary("usbfs_stub");
	}

	private SocketPair() {
	}

	/** Both ends' descriptors. */
	public static native int[] open();

	public static native int send(int fd, byte[] buf, int len);

	/** One message into buf: its length, -2 when none came within timeout ms, -1 at the end. */
	public static native int receive(int fd, byte[] buf, int timeout);

	/** Shuts the socket down, which ends the peer's reads, and closes it. */
	public static native void close(int fd);
}
