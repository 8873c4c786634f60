/*
 * Keeps the ADB key pair, a 2048-bit RSA pair with exponent 65537, in shared preferences.
 */
package bellator.tablet;

import android.content.SharedPreferences;
import android.util.Base64;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Both keys live in the two fields, filled only by a successful loadKeys or by generateKeyPair, so
 * one of those must run before encodePublicKey or sign is called.
 */
final class PrivateKeyManager implements AdbKeyManager {
	private static final int KEY_BITS = 2048;
	/**
	 * 2048 / 32 = 64 words; this sizes both the encoded key buffer and the putWords loop.
	 */
	private static final int KEY_WORDS = KEY_BITS / 32;
	/** The DER DigestInfo prefix of a SHA-1 digest. */
	private static final byte[] SHA1_DIGEST_INFO = { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b,
			0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14 };

	private final SharedPreferences prefs;
	private PrivateKey privateKey;
	private RSAPublicKey publicKey;

	PrivateKeyManager(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	@Override
	public boolean loadKeys() {
		// The two preference keys are the ones generateKeyPair writes, and each value is read back
		// with the same Base64 flags it was written with.
		final String priv = prefs.getString("adb_private_key", null);
		final String pub = prefs.getString("adb_public_key", null);
		// A missing half returns false before either field is touched.
		if (priv == null || pub == null)
			return false;
		try {
			final KeyFactory factory = KeyFactory.getInstance("RSA");
			privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(priv,
					Base64.NO_WRAP)));
			publicKey = (RSAPublicKey) factory.generatePublic(new X509EncodedKeySpec(Base64
					.decode(pub, Base64.NO_WRAP)));
			return true;
		} catch (GeneralSecurityException | IllegalArgumentException | ClassCastException e) {
			return false;
		}
	}

	@Override
	public void generateKeyPair() {
		final KeyPair pair;
		try {
			final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			// F4 is the public exponent 65537.
			generator.initialize(new RSAKeyGenParameterSpec(KEY_BITS, RSAKeyGenParameterSpec.F4));
			pair = generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			// A checked failure becomes unchecked here, so callers need not declare it.
			throw new IllegalStateException(e);
		}
		privateKey = pair.getPrivate();
		publicKey = (RSAPublicKey) pair.getPublic();
		// apply writes to disk later, but it updates the in-memory preferences at once, so a new
		// PrivateKeyManager on the same preferences can load the pair straight away.
		prefs.edit()
				.putString("adb_private_key",
						Base64.encodeToString(privateKey.getEncoded(), Base64.NO_WRAP))
				.putString("adb_public_key",
						Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP))
				.apply();
	}

	@Override
	public byte[] encodePublicKey() {
		// Word count, n0inv = -1 / n mod 2^32, the modulus, R^2 mod n and the exponent, all as
		// little-endian 32-bit words.
		final BigInteger n = publicKey.getModulus();
		// 2^32, the modulus for the one-word arithmetic below.
		final BigInteger word = BigInteger.ONE.shiftLeft(32);
		// Three single ints (word count, n0inv, exponent) take 12 bytes, and the modulus and R^2
		// take 64 words each: 12 + 8 * 64 = 524 bytes.
		final ByteBuffer buffer = ByteBuffer.allocate(12 + 8 * KEY_WORDS).order(
				ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(KEY_WORDS);
		// An RSA modulus is odd, so its low word has an inverse mod 2^32. Negating and reducing
		// gives a value in [0, 2^32), and intValue keeps those 32 bits. For example, a low word of
		// 3 has the inverse 0xAAAAAAAB, and its negation is 0x55555555; 3 * 0x55555555 =
		// 0xFFFFFFFF, which is -1 mod 2^32.
		buffer.putInt(n.mod(word).modInverse(word).negate().mod(word).intValue());
		putWords(buffer, n);
		// R is 2^2048, so R^2 mod n is 2^4096 mod n.
		putWords(buffer, BigInteger.ONE.shiftLeft(2 * KEY_BITS).mod(n));
		buffer.putInt(publicKey.getPublicExponent().intValue());
		return Base64.encode(buffer.array(), Base64.NO_WRAP);
	}

	/**
	 * Writes the least significant word first. intValue of the shifted value keeps bits 32i to
	 * 32i+31, so any bits above 2048 are dropped.
	 */
	private static void putWords(ByteBuffer buffer, BigInteger value) {
		for (int i = 0; i < KEY_WORDS; i++)
			buffer.putInt(value.shiftRight(32 * i).intValue());
	}

	@Override
	public byte[] sign(byte[] token) throws InvalidKeyException, NoSuchAlgorithmException,
			SignatureException {
		// NONEwithRSA applies PKCS#1 v1.5 padding to its input without hashing it. Feeding it the
		// DigestInfo prefix and then the token therefore signs exactly what SHA1withRSA would sign
		// for a message whose SHA-1 digest is the token.
		final Signature signature = Signature.getInstance("NONEwithRSA");
		signature.initSign(privateKey);
		signature.update(SHA1_DIGEST_INFO);
		// The prefix must come first, and the token must be the 20 bytes the interface describes,
		// or the padded block is not a well-formed SHA-1 DigestInfo.
		signature.update(token);
		return signature.sign();
	}
}
