/*
 * Decodes the encrypted part of a KDC reply into public fields. The constructor checks the
 * application tag and walks the inner SEQUENCE by context tag number. It then requires the session
 * key, server name and end time, and attaches the server realm, read into a local, to sname.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The encrypted part of a KDC reply (RFC 4120 5.4.2), tagged [APPLICATION 25] or [APPLICATION 26]
 * whether it answers an AS-REQ or a TGS-REQ, as KDCs send either for both.
 */
public class EncKDCRepPart {

	public EncryptionKey key;
	public int nonce;
	public TicketFlags flags;
	public KerberosTime authtime;
	public KerberosTime starttime;
	public KerberosTime endtime;
	public KerberosTime renewTill;
	/** The server, with its realm. */
	public PrincipalName sname;
	public HostAddresses caddr;

	public EncKDCRepPart(DerValue encoding) throws Asn1Exception, IOException, RealmException {
		// 0x79 is [APPLICATION 25] and 0x7A is [APPLICATION 26]; any other tag is rejected before
		// any field is read.
		if (encoding.getTag() != 0x79 && encoding.getTag() != 0x7A) {
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		}
		Realm srealm = null;
		DerInputStream fields = encoding.getData().getDerValue().getData();
		while (fields.available() > 0) {
			DerValue field = fields.getDerValue();
			DerInputStream value = field.getData();
			switch (field.getTagNumber()) {
			case 0:
				key = new EncryptionKey(value);
				break;
			case 2:
				nonce = value.getInteger();
				break;
			case 4:
				flags = new TicketFlags(value);
				break;
			case 5:
				authtime = new KerberosTime(value);
				break;
			case 6:
				starttime = new KerberosTime(value);
				break;
			case 7:
				endtime = new KerberosTime(value);
				break;
			case 8:
				renewTill = new KerberosTime(value);
				break;
			case 9:
				srealm = new Realm(value);
				break;
			case 10:
				sname = new PrincipalName(value);
				break;
			case 11:
				caddr = new HostAddresses(value);
				break;
			// Fields 1 and 3, and any unknown tag, are skipped, so their content is not kept.
			default:
				break;
			}
		}
		if (key == null || sname == null || endtime == null) {
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		}
		// The realm is set after the loop because sname exists only once field 10 has been read;
		// when field 9 is absent, srealm is still null here.
		sname.setRealm(srealm);
	}
}
