/*
 * Builds a wrap token whose encoded bytes come from an input stream instead of an array. The
 * constructor passes the header values to WrapToken3 and rejects a null stream with a FAILURE
 * GSSException. unwrap accepts only token type 2, reads the stream to its end and hands the bytes
 * to the inherited decodeToken, so one call consumes the stream.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class KrbWrapStreamToken extends WrapToken3 {
	private InputStream stream;

	private static final String[] messages;
	static {
		// XOR-decodes the message table
		String[] encoded = { "", "", "" };
		String[] decoded = new String[encoded.length];

		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();

			for (int i = 0; i < chars.length; i++) {
				// Each character is XORed with a key that cycles through five values by position.
				chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 48 : i % 5 == 1 ? 12 : i % 5 == 2 ? 54 : i % 5 == 3 ? 10 : 60));
			}

			decoded[n] = new String(chars).intern();
		}

		messages = decoded;
	}

	protected KrbWrapStreamToken(int tokenType, byte[] flags, InputStream stream, MessageProp prop,
			int seqNumber, boolean initiator, EncryptionKey key)
			throws GSSException {

		super(tokenType, flags, prop,
				seqNumber, initiator, key);

		if(stream != null) {
			this.stream = stream;
		}
		else
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[0]);
	}

	@Override
	Krb5Token unwrap() throws GSSException {
		try {
			// Any other token type fails with FAILURE, and the received type is passed as the
			// message argument.
			if (tokenType !=  2) {
				I18NException.throwGSSException(GSSException.FAILURE, 0,
						messages[2], new Integer[] {
								new Integer(tokenType) });
			}
		} catch (GSSException e) {
			throw e;
		}

		byte tokenBytes[] = null;

		try {
			// readAllBytes blocks until end of stream; an IOException is reported as a FAILURE
			// GSSException instead.
			tokenBytes = stream.readAllBytes();
		} catch (IOException e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[1]);
		}

		return decodeToken(tokenBytes);
	}
}
