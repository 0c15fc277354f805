/*
 * Builds or parses an AP-REQ, whose options, ticket and encrypted authenticator sit inside the
 * application tag 0x6E. The first constructor takes ready-made parts, as KrbTgsReq does for a TGS
 * request, and asn1Encode writes them after the version and message type. The second constructor
 * reads the three parts back.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerInputStream;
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

	/**
	 * Reads an AP-REQ.
	 */
	public APReq(byte[] encoding) throws KrbException, IOException {
		DerValue der = new DerValue(encoding);
		if (der.getTag() != 0x6E) {
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		}
		// Fields 0 and 1 (version and message type) are skipped without a check, and so are
		// unknown tags. A repeated tag overwrites the earlier value.
		DerInputStream fields = der.getData().getDerValue().getData();
		while (fields.available() > 0) {
			DerValue field = fields.getDerValue();
			switch (field.getTagNumber()) {
			case 2:
				apOptions = new APOptions(field.getData());
				break;
			case 3:
				ticket = new Ticket(field.getData());
				break;
			case 4:
				authenticator = new EncryptedData(field.getData());
				break;
			default:
				break;
			}
		}
		// Options, ticket and authenticator are all required, and any one of them missing raises
		// Asn1Exception.
		if (apOptions == null || ticket == null || authenticator == null) {
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		}
	}

	/**
	 * asn1Encode is called on each of the three parts, so all must be non-null here, yet the first
	 * constructor does not check this.
	 */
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
