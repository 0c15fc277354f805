package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.MessageDecryptor;

import org.ietf.jgss.GSSException;

/**
 * The checksum of an RFC 4121 token (RFC 3961 get_mic with the key's checksum key for the
 * usage): HMAC-SHA1-96 for aes128 and aes256 keys, over the data followed by the header.
 */
class Krb5Checksum {

	private final byte[] header;

	private final byte[] data;

	private final EncryptionKey key;

	private final boolean withHeader;

	private final int usage;

	/**
	 * @param withHeader true: the header, which follows the data, is covered too
	 */
	Krb5Checksum(byte[] header, byte[] data, EncryptionKey key, boolean withHeader, int usage) {
		this.header = header;
		this.data = data;
		this.key = key;
		this.withHeader = withHeader;
		this.usage = usage;
	}

	byte[] calculate() throws GSSException {
		int eType = key.getEType();
		if (eType != 17 && eType != 18) {
			I18NException.throwGSSException(GSSException.BAD_QOP, 0, "Unsupported encryption type " + eType);
		}
		byte[] input = new byte[data.length + (withHeader ? header.length : 0)];
		System.arraycopy(data, 0, input, 0, data.length);
		if (withHeader) {
			System.arraycopy(header, 0, input, data.length, header.length);
		}
		try {
			return MessageDecryptor.hmac(new MessageDecryptor(eType).calculateChecksum(key.getBytes(), usage), input);
		} catch (KrbException e) {
			I18NException.throwGSSException(GSSException.FAILURE, e.returnCode(), e.getMessage());
			return null;
		}
	}
}
