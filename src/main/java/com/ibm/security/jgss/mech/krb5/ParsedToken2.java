package com.ibm.security.jgss.mech.krb5;

import java.util.Arrays;

/**
 * A received RFC 4121 Wrap token: TOK_ID 05 04, flags, filler, EC, RRC, SND_SEQ, then the body.
 */
class ParsedToken2 {

	private static final int HEADER_LENGTH = 16;

	private final byte[] token;

	ParsedToken2(byte[] token) {
		this.token = token.clone();
	}

	/** The flags byte. */
	byte[] getFlags() {
		return new byte[] {token[2]};
	}

	byte[] getBody() {
		return Arrays.copyOfRange(token, HEADER_LENGTH, token.length);
	}

	boolean isPrivacy() {
		return (token[2] & Krb5Token3.privacyMask[0]) != 0;
	}

	/** The header as its checksum covers it: EC and RRC zero. */
	byte[] getHeader() {
		byte[] header = Arrays.copyOf(token, HEADER_LENGTH);
		Arrays.fill(header, 4, 8, (byte) 0);
		return header;
	}

	/** The EC field: the length of the checksum after the data. */
	int getChecksumLength() {
		return ((token[4] & 0xFF) << 8) | (token[5] & 0xFF);
	}

	byte[] getSeqBytes() {
		return Arrays.copyOfRange(token, 8, HEADER_LENGTH);
	}
}
