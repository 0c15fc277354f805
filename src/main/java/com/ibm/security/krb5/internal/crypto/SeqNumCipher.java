package com.ibm.security.krb5.internal.crypto;

import java.security.GeneralSecurityException;

/**
 * The RC4 encryption of RC4-HMAC sequence numbers (RFC 4757 7.2).
 */
public class SeqNumCipher {

	private SeqNumCipher() {
	}

	public static byte[] crypt(byte[] key, byte[] data, boolean encrypt) throws GeneralSecurityException {
		return CryptoUtil.crypt(key, data, 0, data.length, encrypt);
	}
}
