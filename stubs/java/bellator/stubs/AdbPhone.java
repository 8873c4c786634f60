/*
 * Stand-in for a phone's adbd behind the stand-in USB device in tests. It speaks ADB over one end
 * of a socket pair, one message a transfer: it answers CNXN with a random AUTH token, accepts a
 * signature that verifies against a public key it has accepted, takes a new public key when its
 * user approves, answers OPEN of "localabstract:bellator" with OKAY (or CLSE when told to refuse),
 * acknowledges each WRTE and decodes the tunnel's frames from the stream.
 */
package bellator.stubs;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class AdbPhone {
	static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
			CLSE = 0x45534c43, WRTE = 0x45545257;
	private static final int PHONE_ID = 7;
	private static final byte[] SHA1_DIGEST_INFO = { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b,
			0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14 };

	/** Keys the user has approved; they stay for later connections. */
	public final List<PublicKey> acceptedKeys = new CopyOnWriteArrayList<>();
	/** Whether the user approves a new key, and whether the phone's service takes the stream. */
	public volatile boolean approve = true, acceptStream = true;
	public volatile int signaturesAccepted;
	private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
	private final SecureRandom random = new SecureRandom();
	private final Object okay = new Object();
	private volatile int fd = -1, hostId;
	private boolean awaitingOkay;
	private byte[] token, stream = new byte[0];

	void serve(int fd) {
		this.fd = fd;
		stream = new byte[0];
		awaitingOkay = false;
		final Thread thread = new Thread(() -> {
			final byte[] header = new byte[24], data = new byte[1 << 16];
			while (SocketPair.receive(fd, header, 0) == 24) {
				final ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
				final int command = h.getInt(), arg0 = h.getInt(), arg1 = h.getInt(), length = h.getInt();
				final int got = length == 0 ? 0 : SocketPair.receive(fd, data, 0);
				if (got != length || h.getInt(20) != ~command)
					break;
				if (!handle(command, arg0, arg1, Arrays.copyOf(data, length)))
					break;
			}
			SocketPair.close(fd);
		});
		thread.setDaemon(true);
		thread.start();
	}

	private boolean handle(int command, int arg0, int arg1, byte[] data) {
		switch (command) {
		case CNXN:
			sendToken();
			return true;
		case AUTH:
			if (arg0 == 2 && verifies(data)) {
				signaturesAccepted++;
				connect();
			} else if (arg0 == 2)
				sendToken();
			else if (arg0 == 3 && approve) {
				acceptedKeys.add(decodeKey(data));
				connect();
			}
			return true;
		case OPEN:
			hostId = arg0;
			final boolean ours = new String(data, StandardCharsets.US_ASCII)
					.equals("localabstract:bellator\0");
			send(ours && acceptStream ? OKAY : CLSE, ours && acceptStream ? PHONE_ID : 0, arg0,
					new byte[0]);
			return true;
		case OKAY:
			synchronized (okay) {
				awaitingOkay = false;
				okay.notifyAll();
			}
			return true;
		case WRTE:
			take(data);
			send(OKAY, PHONE_ID, hostId, new byte[0]);
			return true;
		default:
			return command != CLSE;
		}
	}

	private void sendToken() {
		token = new byte[20];
		random.nextBytes(token);
		send(AUTH, 1, 0, token);
	}

	private void connect() {
		send(CNXN, 0x01000000, 4096, "device::ro.product.name=standin;\0"
				.getBytes(StandardCharsets.US_ASCII));
	}

	private boolean verifies(byte[] signature) {
		for (PublicKey key : acceptedKeys)
			try {
				final Signature verifier = Signature.getInstance("NONEwithRSA");
				verifier.initVerify(key);
				verifier.update(SHA1_DIGEST_INFO);
				verifier.update(token);
				if (verifier.verify(signature))
					return true;
			} catch (GeneralSecurityException e) {
			}
		return false;
	}

	/** Reads ADB's public key format: word count, n0inv, modulus, R^2 mod n, exponent. */
	public static PublicKey decodeKey(byte[] text) {
		final String encoded = new String(text, StandardCharsets.US_ASCII).split("[ \0]")[0];
		final ByteBuffer words = ByteBuffer.wrap(Base64.getDecoder().decode(encoded)).order(
				ByteOrder.LITTLE_ENDIAN);
		final int count = words.getInt();
		words.getInt();
		BigInteger modulus = BigInteger.ZERO;
		for (int i = 0; i < count; i++)
			modulus = modulus.or(BigInteger.valueOf(words.getInt() & 0xffffffffL).shiftLeft(32 * i));
		words.position(words.position() + 4 * count);
		try {
			return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus,
					BigInteger.valueOf(words.getInt())));
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private void take(byte[] data) {
		final byte[] joined = Arrays.copyOf(stream, stream.length + data.length);
		System.arraycopy(data, 0, joined, stream.length, data.length);
		final ByteArrayInputStream bytes = new ByteArrayInputStream(joined);
		final DataInputStream in = new DataInputStream(bytes);
		try {
			while (true) {
				bytes.mark(0);
				final byte[] packet = Frames.read(in);
				if (packet.length > 0)
					received.add(packet);
			}
		} catch (EOFException e) {
			bytes.reset();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		stream = Arrays.copyOfRange(joined, joined.length - bytes.available(), joined.length);
	}

	private synchronized void send(int command, int arg0, int arg1, byte[] data) {
		final ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
		int sum = 0;
		for (byte b : data)
			sum += b & 0xff;
		header.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum)
				.putInt(~command);
		SocketPair.send(fd, header.array(), 24);
		if (data.length > 0)
			SocketPair.send(fd, data, data.length);
	}

	/** The next packet from the tablet, or null after timeout ms. */
	public byte[] receive(long timeout) throws InterruptedException {
		return received.poll(timeout, TimeUnit.MILLISECONDS);
	}

	/** Sends a packet in the stream, after the tablet has acknowledged the one before. */
	public void send(byte[] packet) throws InterruptedException {
		synchronized (okay) {
			while (awaitingOkay)
				okay.wait();
			awaitingOkay = true;
		}
		send(WRTE, PHONE_ID, hostId, Frames.encode(packet));
	}

	public void hangUp() {
		send(CLSE, PHONE_ID, hostId, new byte[0]);
	}
}
