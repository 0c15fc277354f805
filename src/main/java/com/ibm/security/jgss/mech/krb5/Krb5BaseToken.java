package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The base of the RC4-HMAC Wrap tokens (RFC 4757 7.3): their header and parsing. Its subclasses
 * wrap in mode 1, unwrap in mode 2 and hold the unwrapped data in mode 3.
 */
abstract class Krb5BaseToken extends Krb5Token {

	/** HMAC MD5 checksums: the checksum type of the token's KeyInfo. */
	private static final int HMAC_MD5 = 7;

	int mode;

	MessageProp messageProp;

	int seqNumber;

	boolean initiator;

	KeyInfo keyInfo;

	Krb5BaseToken(int mode, MessageProp messageProp, int seqNumber, boolean initiator, EncryptionKey key,
		KeyInfo keyInfo) {
		this.mode = mode;
		this.messageProp = messageProp;
		this.seqNumber = seqNumber;
		this.initiator = initiator;
		this.key = key;
		this.keyInfo = keyInfo;
	}

	/**
	 * Returns the 8-byte header: TOK_ID 02 01, SGN_ALG 11 00 (HMAC MD5), SEAL_ALG 10 00 (RC4)
	 * with privacy or FF FF without, filler FF FF.
	 */
	byte[] getTokenHeader() {
		byte seal = messageProp.getPrivacy() ? (byte) 0x10 : (byte) 0xFF;
		byte sealLow = messageProp.getPrivacy() ? 0x00 : (byte) 0xFF;
		return new byte[] {0x02, 0x01, 0x11, 0x00, seal, sealLow, (byte) 0xFF, (byte) 0xFF};
	}

	Krb5ParsedToken parseToken(byte[] token) throws GSSException {
		if (token.length < 24 || token[0] != 0x02 || token[1] != 0x01) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "Not an RC4-HMAC Wrap token");
		}
		return new Krb5ParsedToken(token);
	}

	/**
	 * Returns the KeyInfo of a received token's seal algorithm.
	 */
	KeyInfo getKeyInfo(int sealAlgorithm, EncryptionKey key) {
		return new KeyInfo(sealAlgorithm, HMAC_MD5);
	}

	abstract byte[] getPayload() throws GSSException;

	abstract byte[] wrap() throws GSSException;

	abstract Krb5Token unwrap() throws GSSException;

	@Override
	byte[] toToken() throws GSSException {
		return wrap();
	}

	@Override
	Krb5Token copy() throws GSSException {
		return unwrap();
	}
}
