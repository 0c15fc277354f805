package com.ibm.security.jgss.mech.krb5;

import java.util.Arrays;

/**
 * A received RC4-HMAC Wrap token (RFC 4757 7.3): the 8-byte header, SND_SEQ, SGN_CKSUM, then
 * the confounder, the data and the padding.
 */
class Krb5ParsedToken {

	/** The SEAL_ALG values as the tokens name them: 7 for RC4 (10 00), 9 for none (FF FF). */
	static final int SEALED = 7;

	static final int NOT_SEALED = 9;

	private final byte[] token;

	Krb5ParsedToken(byte[] token) {
		this.token = token.clone();
	}

	byte[] getHeader() {
		return Arrays.copyOfRange(token, 0, 8);
	}

	byte[] getSequenceBytes() {
		return Arrays.copyOfRange(token, 8, 16);
	}

	byte[] getChecksum() {
		return Arrays.copyOfRange(token, 16, 24);
	}

	byte[] getData() {
		return Arrays.copyOfRange(token, 24, token.length);
	}

	/** SEALED, NOT_SEALED, or the SEAL_ALG bytes' little-endian value when they are another. */
	int getSealAlgorithm() {
		if (token[4] == 0x10 && token[5] == 0x00) {
			return SEALED;
		}
		if (token[4] == (byte) 0xFF && token[5] == (byte) 0xFF) {
			return NOT_SEALED;
		}
		return (token[4] & 0xFF) | ((token[5] & 0xFF) << 8);
	}
}
