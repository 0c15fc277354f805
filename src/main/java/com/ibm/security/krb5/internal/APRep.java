/*
 * Parses and encodes an AP-REP, which is the application tag 0x6F around a SEQUENCE whose field 2
 * is the encrypted part. Parsing keeps only field 2 and does not check the version or message
 * type. Encoding writes both of them from Krb5 constants.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * An AP-REP (RFC 4120 5.5.2): [APPLICATION 15], the encrypted part only.
 */
public class APRep {

	public EncryptedData encPart;

	public APRep(byte[] encoding) throws Asn1Exception, IOException {
		DerValue der = new DerValue(encoding);
		// Any tag other than the AP-REP application tag raises Asn1Exception with ASN1_BAD_ID, and
		// so does a missing field 2.
		if (der.getTag() != 0x6F) {
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		}
		DerInputStream fields = der.getData().getDerValue().getData();
		while (fields.available() > 0) {
			DerValue field = fields.getDerValue();
			if (field.getTagNumber() == 2) {
				encPart = new EncryptedData(field.getData());
			}
		}
		if (encPart == null) {
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		}
	}

	public byte[] asn1Encode() throws IOException {
		DerOutputStream fields = new DerOutputStream()
			.putTagged(0, new DerOutputStream().putInteger(Krb5.PVNO).toByteArray())
			.putTagged(1, new DerOutputStream().putInteger(Krb5.KRB_AP_REP).toByteArray())
			.putTagged(2, encPart.asn1Encode());
		return new DerValue((byte) 0x6F, fields.wrap((byte) 0x30)).toByteArray();
	}
}
