package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The pieces of the RC4-HMAC encryption type (RFC 4757) that its GSS tokens use.
 */
public class CryptoUtil {

	/** The label of the signing key derivation, "signaturekey" with its terminating zero byte. */
	public static final byte[] SIGNING_LABEL = "signaturekey\0".getBytes(StandardCharsets.US_ASCII);

	private CryptoUtil() {
	}

	/**
	 * Returns the 4-byte little-endian form of an RFC 4757 message type, which salts a checksum.
	 */
	public static byte[] usageSalt(int usage) {
		return new byte[] {(byte) usage, (byte) (usage >>> 8), (byte) (usage >>> 16), (byte) (usage >>> 24)};
	}

	/**
	 * RC4-encrypts or decrypts (the same operation) part of the data with the key.
	 */
	public static byte[] crypt(byte[] key, byte[] data, int offset, int length, boolean encrypt)
		throws GeneralSecurityException {
		Cipher rc4 = Cipher.getInstance("ARCFOUR");
		rc4.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
		return rc4.doFinal(data, offset, length);
	}

	/**
	 * Returns the MAC of the data with the key.
	 */
	public static byte[] hmac(Mac mac, byte[] key, byte[] data) throws GeneralSecurityException {
		mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
		return mac.doFinal(data);
	}
}
