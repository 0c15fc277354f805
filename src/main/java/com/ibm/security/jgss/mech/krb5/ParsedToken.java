package com.ibm.security.jgss.mech.krb5;

/**
 * A received RFC 1964 MIC token. As the tokens use them, the "payload" is the 8-byte header,
 * which the checksum covers.
 */
class ParsedToken {

	private final int tokenType;

	private final byte[] header;

	private final byte[] encryptedSeqNumber;

	private final byte[] checksum;

	ParsedToken(int tokenType, byte[] header, byte[] encryptedSeqNumber, byte[] checksum) {
		this.tokenType = tokenType;
		this.header = header;
		this.encryptedSeqNumber = encryptedSeqNumber;
		this.checksum = checksum;
	}

	/** The cipher information of the SGN_ALG field. */
	int getTokenType() {
		return tokenType;
	}

	byte[] getEncryptedSeqNumber() {
		return encryptedSeqNumber;
	}

	byte[] getChecksum() {
		return checksum;
	}

	byte[] getPayload() {
		return header;
	}
}
