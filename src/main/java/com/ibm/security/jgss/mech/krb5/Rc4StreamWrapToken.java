package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The RFC 1964 MIC token of RC4-HMAC keys (SGN_ALG 11 00), read from a stream.
 */
class Rc4StreamWrapToken extends StreamWrapToken {

	Rc4StreamWrapToken(int usage, InputStream is, MessageProp msgProp, int seqNumber, boolean confidential,
		EncryptionKey key, KeyInfo keyInfo) throws GSSException {
		super(usage, is, msgProp, seqNumber, confidential, key, keyInfo);
	}
}
