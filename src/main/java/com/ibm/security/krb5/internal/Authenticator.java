/*
 * Holds the fields of an AP-REQ authenticator and encodes them as the application tag 0x62 around
 * a SEQUENCE. Nothing here reads one back. KrbTgsReq encodes it and encrypts the bytes with the
 * session key of the ticket-granting ticket.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The authenticator of an AP-REQ (RFC 4120 5.5.1).
 */
public class Authenticator {

	private final Realm crealm;
	private final PrincipalName cname;
	private final Checksum cksum;
	/**
	 * The microsecond part of ctime. KrbTgsReq passes now.getMicroSeconds() from the same
	 * KerberosTime it passes as ctime, so the two agree.
	 */
	private final int cusec;
	private final KerberosTime ctime;
	private final EncryptionKey subKey;
	private final Integer seqNumber;
	private final AuthorizationData authorizationData;

	public Authenticator(Realm crealm, PrincipalName cname, Checksum cksum, int cusec, KerberosTime ctime,
		EncryptionKey subKey, Integer seqNumber, AuthorizationData authorizationData) {
		this.crealm = crealm;
		this.cname = cname;
		this.cksum = cksum;
		this.cusec = cusec;
		this.ctime = ctime;
		this.subKey = subKey;
		this.seqNumber = seqNumber;
		this.authorizationData = authorizationData;
	}

	/**
	 * The optional fields 3, 6, 7 and 8 are written only when non-null, and every field goes in
	 * ascending tag order as the ASN.1 definition lists them. Realm, name, cusec and ctime are
	 * always written, so crealm, cname and ctime must not be null.
	 */
	public byte[] asn1Encode() throws IOException {
		DerOutputStream fields = new DerOutputStream()
			.putTagged(0, new DerOutputStream().putInteger(Krb5.PVNO).toByteArray())
			.putTagged(1, crealm.asn1Encode())
			.putTagged(2, cname.asn1Encode());
		if (cksum != null) {
			fields.putTagged(3, cksum.asn1Encode());
		}
		fields.putTagged(4, new DerOutputStream().putInteger(cusec).toByteArray())
			.putTagged(5, ctime.asn1Encode());
		if (subKey != null) {
			fields.putTagged(6, subKey.asn1Encode());
		}
		if (seqNumber != null) {
			fields.putTagged(7, new DerOutputStream().putInteger(seqNumber).toByteArray());
		}
		if (authorizationData != null) {
			fields.putTagged(8, authorizationData.asn1Encode());
		}
		// The caller encrypts these bytes, tag included.
		return new DerValue((byte) 0x62, fields.wrap((byte) 0x30)).toByteArray();
	}
}
