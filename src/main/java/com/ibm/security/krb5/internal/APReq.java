package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * An AP-REQ (RFC 4120 5.5.1): [APPLICATION 14].
 */
public class APReq {

	public APOptions apOptions;

	public Ticket ticket;

	public EncryptedData authenticator;

	public APReq(APOptions apOptions, Ticket ticket, EncryptedData authenticator) {
		this.apOptions = apOptions;
		this.ticket = ticket;
		this.authenticator = authenticator;
	}

	public byte[] asn1Encode() throws IOException {
		DerOutputStream fields = new DerOutputStream()
			.putTagged(0, new DerOutputStream().putInteger(Krb5.PVNO).toByteArray())
			.putTagged(1, new DerOutputStream().putInteger(Krb5.KRB_AP_REQ).toByteArray())
			.putTagged(2, apOptions.asn1Encode())
			.putTagged(3, ticket.asn1Encode())
			.putTagged(4, authenticator.asn1Encode());
		return new DerValue((byte) 0x6E, fields.wrap((byte) 0x30)).toByteArray();
	}
}
