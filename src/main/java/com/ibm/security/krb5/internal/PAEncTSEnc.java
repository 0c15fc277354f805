package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * The encrypted timestamp of PA-ENC-TIMESTAMP (RFC 4120 5.2.7.2), made at the current time.
 */
public class PAEncTSEnc {

	private final KerberosTime timestamp;

	public PAEncTSEnc() {
		timestamp = new KerberosTime(true);
	}

	public byte[] asn1Encode() throws IOException {
		return new DerOutputStream()
			.putTagged(0, timestamp.asn1Encode())
			.putTagged(1, new DerOutputStream().putInteger(timestamp.getMicroSeconds()).toByteArray())
			.wrap((byte) 0x30);
	}
}
