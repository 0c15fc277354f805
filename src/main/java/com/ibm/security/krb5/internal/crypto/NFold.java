package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;

/**
 * The n-fold operation of RFC 3961 5.1: stretches or shrinks a string of bytes to
 * the wanted length, repeating it rotated by 13 bits and adding the copies with
 * one's-complement addition.
 */
public class NFold {

	private final byte[] input;

	/**
	 * @param input the text to fold, taken as UTF-8 bytes
	 */
	public NFold(String input) {
		this(input.getBytes(StandardCharsets.UTF_8));
	}

	public NFold(byte[] input) {
		if (input.length == 0) {
			throw new IllegalArgumentException("n-fold of an empty string");
		}
		this.input = input.clone();
	}

	public byte[] fold(int outBytes) {
		int inBytes = input.length;
		int inBits = inBytes * 8;
		int lcm = outBytes / gcd(outBytes, inBytes) * inBytes;
		byte[] out = new byte[outBytes];
		int carry = 0;
		for (int i = lcm - 1; i >= 0; i--) {
			// The first bit of byte i in the concatenation of the rotated copies.
			int msbit = (inBits - 1 + (inBits + 13) * (i / inBytes) + (inBytes - i % inBytes) * 8) % inBits;
			int pair = ((input[(inBytes - 1 - (msbit >>> 3)) % inBytes] & 0xFF) << 8)
				| (input[(inBytes - (msbit >>> 3)) % inBytes] & 0xFF);
			carry += ((pair >>> ((msbit & 7) + 1)) & 0xFF) + (out[i % outBytes] & 0xFF);
			out[i % outBytes] = (byte) carry;
			carry >>>= 8;
		}
		// The end-around carry.
		for (int i = outBytes - 1; carry != 0 && i >= 0; i--) {
			carry += out[i] & 0xFF;
			out[i] = (byte) carry;
			carry >>>= 8;
		}
		return out;
	}

	private static int gcd(int a, int b) {
		return b == 0 ? a : gcd(b, a % b);
	}
}
