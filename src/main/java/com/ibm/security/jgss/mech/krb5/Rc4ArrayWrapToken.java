package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The RFC 1964 MIC token of RC4-HMAC keys (SGN_ALG 11 00), over a byte array.
 */
class Rc4ArrayWrapToken extends ArrayWrapToken {

	Rc4ArrayWrapToken(int usage, byte[] token, int offset, int len, MessageProp msgProp, int seqNumber,
		boolean confidential, EncryptionKey key, KeyInfo keyInfo) throws GSSException {
		super(usage, token, offset, len, msgProp, seqNumber, confidential, key, keyInfo);
	}
}
