package com.ibm.security.jgss.mech.krb5;

/**
 * The parts of a received RFC 4121 MIC token. As the MIC tokens use them, the "checksum" is the
 * 16-byte header that the MIC covers and the "payload" is the received MIC.
 */
class TokenParts {

	private final int eType;

	private final byte[] header;

	private final byte[] seqBytes;

	private final byte[] mic;

	private final byte[] flags;

	TokenParts(int eType, byte[] header, byte[] seqBytes, byte[] mic, byte[] flags) {
		this.eType = eType;
		this.header = header;
		this.seqBytes = seqBytes;
		this.mic = mic;
		this.flags = flags;
	}

	byte[] getSeqBytes() {
		return seqBytes;
	}

	byte[] getFlags() {
		return flags;
	}

	byte[] getPayload() {
		return mic;
	}

	byte[] getChecksum() {
		return header;
	}
}
