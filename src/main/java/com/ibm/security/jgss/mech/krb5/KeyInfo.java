package com.ibm.security.jgss.mech.krb5;

/**
 * The algorithms of an RFC 1964 token: the cipher information (2 DES, 5 DES3, 4 RC4), whose
 * SGN_ALG bytes the header carries, and the checksum type.
 */
class KeyInfo {

	private static final int[][] SGN_ALG = {{2, 0x00, 0x00}, {5, 0x04, 0x00}, {4, 0x11, 0x00}};

	private final int cipherInfo;

	private final int checksumType;

	KeyInfo(int cipherInfo, int checksumType) {
		this.cipherInfo = cipherInfo;
		this.checksumType = checksumType;
	}

	int getCipherInfo() {
		return cipherInfo;
	}

	/** The two SGN_ALG bytes: 00 00 DES MAC MD5, 04 00 HMAC SHA1 DES3-KD, 11 00 HMAC MD5. */
	byte[] getCipherInfoBytes() {
		for (int[] alg : SGN_ALG) {
			if (alg[0] == cipherInfo) {
				return new byte[] {(byte) alg[1], (byte) alg[2]};
			}
		}
		return new byte[] {(byte) cipherInfo, (byte) (cipherInfo >>> 8)};
	}

	/** The cipher information of two SGN_ALG bytes; an unknown pair gives its little-endian value. */
	static int cipherInfoFromBytes(byte[] bytes) {
		for (int[] alg : SGN_ALG) {
			if ((bytes[0] & 0xFF) == alg[1] && (bytes[1] & 0xFF) == alg[2]) {
				return alg[0];
			}
		}
		return (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8);
	}

	@Override
	public String toString() {
		return "KeyInfo[cipher " + cipherInfo + ", checksum " + checksumType + "]";
	}
}
