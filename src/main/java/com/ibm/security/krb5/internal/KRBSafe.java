/*
 * Pairs a KRB-SAFE body with its checksum, read from or written as a DER message under
 * [APPLICATION 20] (0x74). Encoding takes the body's bytes from KRBSafeBody.asn1Encode. For a body
 * read from a message, that method returns the bytes that were received, so the checksum can be
 * checked against those same bytes.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A KRB-SAFE message (RFC 4120 5.6.1): [APPLICATION 20], a body and its keyed checksum.
 */
public class KRBSafe {

	public KRBSafeBody safeBody;

	public Checksum cksum;

	public KRBSafe(KRBSafeBody safeBody, Checksum cksum) {
		this.safeBody = safeBody;
		this.cksum = cksum;
	}

	public KRBSafe(byte[] message) throws Asn1Exception, IOException {
		DerValue encoding = new DerValue(message);
		if (encoding.getTag() != 0x74) {
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		}
		DerInputStream fields = encoding.getData().getDerValue().getData();
		while (fields.available() > 0) {
			DerValue field = fields.getDerValue();
			if (field.getTagNumber() == 2) {
				safeBody = new KRBSafeBody(field.getData());
			} else if (field.getTagNumber() == 3) {
				cksum = new Checksum(field.getData());
			}
		}
		// Both the body (field 2) and the checksum (field 3) must be present; fields 0 and 1 are
		// skipped without checking.
		if (safeBody == null || cksum == null) {
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		}
	}

	public byte[] asn1Encode() throws IOException {
		DerOutputStream fields = new DerOutputStream()
			.putTagged(0, new DerOutputStream().putInteger(Krb5.PVNO).toByteArray())
			.putTagged(1, new DerOutputStream().putInteger(Krb5.KRB_SAFE).toByteArray())
			.putTagged(2, safeBody.asn1Encode())
			.putTagged(3, cksum.asn1Encode());
		return new DerValue((byte) 0x74, fields.wrap((byte) 0x30)).toByteArray();
	}
}
