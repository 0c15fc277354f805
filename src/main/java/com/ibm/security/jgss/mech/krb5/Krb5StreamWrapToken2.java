/*
 * Unwraps tokens that arrive on an InputStream rather than in a byte array. The constructor keeps
 * the stream after a null check. unwrap, valid only in mode 2, reads one mechanism token from the
 * stream with readMechToken and hands those bytes to the inherited unwrapBytes, which verifies
 * them and recovers the message.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

// Wrap token whose input is read from a stream
class Krb5StreamWrapToken2 extends Krb5WrapToken3 {

	//	 instance fields
    private InputStream         input;

	// static fields
	private static final String[]  messages                    = new String[2];
	static {
		messages[ 0]=decode("");
		messages[ 1]=decode("");
	}

	// XOR-decodes an obfuscated string literal
	private static String decode(String s) {
		// Each char is XORed with one of five masks chosen by its index modulo 5, so the masks
		// repeat every five characters; the result is interned so equal results share one
		// instance.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 54;
					break;
				case 1:
					mask = 105;
					break;
				case 2:
					mask = 111;
					break;
				case 3:
					mask = 51;
					break;
				default:
					mask = 18;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	//////////////////////////////////////////////////////////////////////////////

	protected Krb5StreamWrapToken2 (int mode, InputStream   inStream, MessageProp msgProp,
		int sequenceNumber, boolean initiator, EncryptionKey key, KeyInfo keyInfo) throws GSSException {
		super(mode, msgProp, sequenceNumber, initiator, key, keyInfo);
		// A null stream is reported through throwGSSException with FAILURE and messages[0], so
		// input is only assigned a non-null stream.
		if(inStream != null)
			input = inStream;
		else
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0] );
	}

	//////////////////////////////////////////////////////////////////////////////


	/**
	 * For UNWRAP_IN, decrypt it
	 *
	 */
	@Override
	Krb5Token unwrap() throws GSSException {
		if (mode != 2) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1], new Integer[]{new Integer(mode)} );
		}
		// Reading from the stream replaces the byte-array extraction used by the superclass
		// unwrap; everything after this point is shared with it.
		byte[] out = readMechToken(input);
		return unwrapBytes(out);

	}
}
