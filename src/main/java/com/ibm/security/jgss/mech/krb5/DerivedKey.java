package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CryptoUtil;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;

/**
 * A key of RFC 4757 7.2 derived from a session key: HMAC-MD5 of a 4-byte number with the key,
 * then HMAC-MD5 of the seed (a checksum or a sequence number) with that.
 */
class DerivedKey {

	private final EncryptionKey key;

	private final byte[] seed;

	private final int number;

	DerivedKey(EncryptionKey key, byte[] seed, int number) {
		this.key = key;
		this.seed = seed.clone();
		this.number = number;
	}

	byte[] derive() throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacMD5");
		return CryptoUtil.hmac(mac, CryptoUtil.hmac(mac, key.getBytes(), CryptoUtil.usageSalt(number)), seed);
	}
}
