/*
 * Pairs an authorization type number with its data bytes and encodes them as SEQUENCE { [0]
 * INTEGER type, [1] OCTET STRING data }.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * One element of authorization data (RFC 4120 5.2.6): its type and its data.
 */
public class AuthorizationDataEntry {

	public final int adType;

	public final byte[] adData;

	public AuthorizationDataEntry(int adType, byte[] adData) {
		this.adType = adType;
		// Cloning makes a null adData fail here with NullPointerException, and it keeps later
		// writes to the caller's array out of this entry.
		this.adData = adData.clone();
	}

	public byte[] asn1Encode() throws IOException {
		return new DerOutputStream()
			.putTagged(0, new DerOutputStream().putInteger(adType).toByteArray())
			.putTagged(1, new DerOutputStream().putOctetString(adData).toByteArray())
			.wrap((byte) 0x30);
	}
}
