package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A KDC reply (RFC 4120 5.4.2), read as an AS-REP or a TGS-REP; the decrypted part is set
 * into encKDCRepPart by its reader.
 */
public class KDCRep {

	public PAData[] pAData;

	/** The client, with its realm. */
	public PrincipalName cname;

	public Ticket ticket;

	public EncryptedData encPart;

	public EncKDCRepPart encKDCRepPart;

	/**
	 * Reads a reply; another tag than [APPLICATION msgType] gives Asn1Exception.
	 */
	protected KDCRep(DerValue encoding, int msgType) throws Asn1Exception, IOException, RealmException {
		if (encoding.getTag() != DerValue.createTag((byte) 0x40, true, (byte) msgType)) {
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		}
		Realm crealm = null;
		DerInputStream fields = encoding.getData().getDerValue().getData();
		while (fields.available() > 0) {
			DerValue field = fields.getDerValue();
			switch (field.getTagNumber()) {
			case 2:
				pAData = PAData.parseSequence(field.getData());
				break;
			case 3:
				crealm = new Realm(field.getData());
				break;
			case 4:
				cname = new PrincipalName(field.getData());
				break;
			case 5:
				ticket = new Ticket(field.getData());
				break;
			case 6:
				encPart = new EncryptedData(field.getData());
				break;
			default:
				break;
			}
		}
		if (cname == null || ticket == null || encPart == null) {
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		}
		cname.setRealm(crealm);
	}
}
