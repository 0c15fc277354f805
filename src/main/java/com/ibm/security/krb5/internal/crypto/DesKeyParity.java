package com.ibm.security.krb5.internal.crypto;

/**
 * Sets the parity bits of DES keys.
 */
public class DesKeyParity {

	private DesKeyParity() {
	}

	/**
	 * Sets the low bit of each of the eight bytes at the offset so that each byte has odd parity.
	 */
	public static void setParity(byte[] key, int offset) {
		for (int i = offset; i < offset + 8; i++) {
			int high = key[i] & 0xFE;
			key[i] = (byte) (Integer.bitCount(high) % 2 == 0 ? high | 1 : high);
		}
	}
}
