package com.ibm.security.jgss;

import com.ibm.security.util.DerOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The framing of initial context tokens (RFC 2743 3.1): [APPLICATION 0] with the mechanism's
 * OBJECT IDENTIFIER, then the mechanism's inner token.
 */
public class TokenHeader {

	private final Oid mechanism;

	private final byte[] mechToken;

	public TokenHeader(Oid mechanism, byte[] mechToken) {
		this.mechanism = mechanism;
		this.mechToken = mechToken.clone();
	}

	/**
	 * Reads a framed token that fills the array.
	 *
	 * @param whole true: the array must hold the token and nothing after it
	 */
	public TokenHeader(byte[] token, boolean whole) throws GSSException {
		ByteArrayInputStream in = new ByteArrayInputStream(token);
		TokenHeader read = new TokenHeader(in, true);
		if (whole && in.available() != 0) {
			throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "Data after the token");
		}
		mechanism = read.mechanism;
		mechToken = read.mechToken;
	}

	/**
	 * Reads one framed token from the stream.
	 *
	 * @param withMechToken true: the inner token follows the OID and is read too
	 */
	public TokenHeader(InputStream in, boolean withMechToken) throws GSSException {
		try {
			if (in.read() != 0x60) {
				throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "Not a framed token");
			}
			int length = in.read();
			if (length >= 0x80) {
				int count = length & 0x7F;
				if (count == 0 || count > 3) {
					throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "Bad token length");
				}
				length = 0;
				for (int i = 0; i < count; i++) {
					length = (length << 8) | (in.read() & 0xFF);
				}
			}
			byte[] body = in.readNBytes(Math.max(length, 0));
			if (length < 0 || body.length != length) {
				throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "Truncated token");
			}
			ByteArrayInputStream bodyIn = new ByteArrayInputStream(body);
			mechanism = new Oid(bodyIn);
			mechToken = withMechToken ? bodyIn.readAllBytes() : new byte[0];
		} catch (IOException e) {
			throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
		}
	}

	public Oid getMechanism() {
		return mechanism;
	}

	public byte[] getMechToken() {
		return mechToken.clone();
	}

	public byte[] asn1Encode() throws GSSException {
		try {
			DerOutputStream body = new DerOutputStream();
			body.write(mechanism.getDER());
			body.write(mechToken);
			return body.wrap((byte) 0x60);
		} catch (IOException e) {
			throw new GSSException(GSSException.FAILURE, 0, e.toString());
		}
	}
}
