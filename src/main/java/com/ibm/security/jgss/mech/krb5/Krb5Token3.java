package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The base of the RFC 4121 Wrap tokens: their header, checksum and parsing. Its subclasses
 * wrap in token type 1, unwrap in type 2 and hold the unwrapped data in type 3.
 */
abstract class Krb5Token3 extends Krb5Token {

	/** The Sealed flag (RFC 4121 4.2.2). */
	static byte[] privacyMask = {0x02};

	private static final int SENT_BY_ACCEPTOR = 0x01;

	int tokenType;

	byte[] flags = {0};

	MessageProp messageProp;

	int seqNumber;

	boolean initiator;

	Krb5Token3(int tokenType, byte[] flags, MessageProp prop, int seqNumber, boolean initiator, EncryptionKey key) {
		this.tokenType = tokenType;
		if (flags != null) {
			this.flags = flags;
		}
		this.messageProp = prop;
		this.seqNumber = seqNumber;
		this.initiator = initiator;
		this.key = key;
	}

	/**
	 * Returns the first 8 bytes of the header: TOK_ID 05 04, the flags, the filler, EC and RRC zero.
	 */
	byte[] buildHeader() {
		int tokenFlags = flags[0] | (messageProp.getPrivacy() ? privacyMask[0] : 0)
			| (initiator ? 0 : SENT_BY_ACCEPTOR);
		return new byte[] {0x05, 0x04, (byte) tokenFlags, (byte) 0xFF, 0, 0, 0, 0};
	}

	byte[] computeChecksum(byte[] header, byte[] data, int offset, int length, int usage, EncryptionKey key)
		throws GSSException {
		return new Krb5Checksum(header, Arrays.copyOfRange(data, offset, offset + length), key, true, usage)
			.calculate();
	}

	ParsedToken2 parseToken(byte[] token) throws GSSException {
		if (token.length < 16 || token[0] != 0x05 || token[1] != 0x04) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "Not an RFC 4121 Wrap token");
		}
		return new ParsedToken2(token);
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
