/*
 * Stand-in for the kernel's VPN (tun) device in tests: a Robolectric shadow of VpnService.Builder.
 * It only records the addresses, routes, DNS servers and MTU, so no traffic leaves the machine;
 * establish() hands out one end of a SOCK_SEQPACKET socket pair (one read, one packet, like a tun
 * device), or null while VpnService.prepare would still ask for consent. The other end, farEnd(),
 * is where a test reads and writes the tunnel's packets.
 */
package bellator.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
	public static final List<String> settings = new ArrayList<>();
	private static volatile int farEnd = -1;

	@RealObject
	private VpnService.Builder builder;

	/** The test's end of the last tunnel established. */
	public static int farEnd() {
		return farEnd;
	}

	@Resetter
	public static void reset() {
		synchronized (settings) {
			settings.clear();
		}
		farEnd = -1;
	}

	private VpnService.Builder record(String setting) {
		synchronized (settings) {
			settings.add(setting);
		}
		return builder;
	}

	@Implementation
	protected VpnService.Builder addAddress(String address, int prefixLength) {
		return record("address " + address + "/" + prefixLength);
	}

	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength) {
		return record("route " + address + "/" + prefixLength);
	}

	@Implementation
	protected VpnService.Builder addDnsServer(String address) {
		return record("dns " + address);
	}

	@Implementation
	protected VpnService.Builder setMtu(int mtu) {
		return record("mtu " + mtu);
	}

	@Implementation
	protected ParcelFileDescriptor establish() {
		if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null)
			return null;
		final int[] pair = SocketPair.open();
		farEnd = pair[1];
		return new Tunnel(pair[0]);
	}

	/** The app's end, a bare descriptor that getFd, detachFd and close work on. */
	static final class Tunnel extends ParcelFileDescriptor {
		private int fd;

		Tunnel(int fd) {
			super((ParcelFileDescriptor) null);
			this.fd = fd;
		}

		@Override
		public synchronized int getFd() {
			if (fd < 0)
				throw new IllegalStateException("Already closed");
			return fd;
		}

		@Override
		public synchronized int detachFd() {
			final int detached = getFd();
			fd = -1;
			return detached;
		}

		@Override
		public synchronized void close() {
			if (fd >= 0)
				SocketPair.close(fd);
			fd = -1;
		}
	}
}
