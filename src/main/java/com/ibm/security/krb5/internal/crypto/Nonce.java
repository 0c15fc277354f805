package com.ibm.security.krb5.internal.crypto;

/**
 * Nonces of KDC requests.
 */
public class Nonce {

	private Nonce() {
	}

	/**
	 * Returns a random non-negative 31-bit number.
	 */
	public static int value() {
		byte[] bytes = RandomBytes.generate(4);
		return ((bytes[0] & 0x7F) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
	}
}
