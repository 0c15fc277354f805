/*
 * Holds a list of authorization entries and encodes them as one DER SEQUENCE whose elements are
 * the entries' own encodings, kept in array order.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * Authorization data (RFC 4120 5.2.6): a sequence of entries.
 */
public class AuthorizationData {

	private final AuthorizationDataEntry[] entries;

	public AuthorizationData(AuthorizationDataEntry[] entries) {
		this.entries = entries.clone();
	}

	public AuthorizationDataEntry[] getEntries() {
		return entries.clone();
	}

	public byte[] asn1Encode() throws IOException {
		DerOutputStream out = new DerOutputStream();
		for (AuthorizationDataEntry entry : entries) {
			out.write(entry.asn1Encode());
		}
		// An empty entry array gives an empty SEQUENCE.
		return out.wrap((byte) 0x30);
	}
}
