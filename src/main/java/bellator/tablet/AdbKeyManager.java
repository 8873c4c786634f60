/*
 * The RSA key pair that authenticates this tablet to a phone's adbd.
 */
package bellator.tablet;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

interface AdbKeyManager {
	/** Returns false when no key pair is stored or the stored one can't be read. */
	boolean loadKeys();

	void generateKeyPair();

	/** The public key in ADB's format, base64 encoded. */
	byte[] encodePublicKey();

	/** The PKCS#1 v1.5 signature of ADB's 20-byte token, taken as a SHA-1 digest. */
	byte[] sign(byte[] token) throws InvalidKeyException,
			NoSuchAlgorithmException, SignatureException;
}
