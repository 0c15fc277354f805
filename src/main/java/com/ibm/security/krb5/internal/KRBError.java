/*
 * Decodes a KRB-ERROR into its fields and can encode it again; errorCode and eText are public, and
 * the other fields are private. Reading checks the [APPLICATION 30] tag (0x7E) and takes fields by
 * context tag. getPA and getEType interpret the e-data as PA-DATA to find the pre-authentication
 * data and the preferred encryption type.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A KRB-ERROR message (RFC 4120 5.9.1).
 */
public class KRBError {

	public int errorCode;

	public String eText;

	private KerberosTime cTime;
	/**
	 * cuSec is an Integer rather than an int so that an absent field 3 stays null and asn1Encode
	 * can leave it out; suSec, which is always written, is an int.
	 */
	private Integer cuSec;
	private KerberosTime sTime;
	private int suSec;
	private Realm cRealm;
	private PrincipalName cName;
	private Realm realm;
	private PrincipalName sName;
	private byte[] eData;

	public KRBError(byte[] encoding) throws KrbException, IOException {
		// Parses the bytes as one DER value and continues in the DerValue constructor.
		this(new DerValue(encoding));
	}

	/**
	 * Reads a KRB-ERROR ([APPLICATION 30]).
	 */
	public KRBError(DerValue encoding) throws KrbException, IOException {
		if (encoding.getTag() != 0x7E) {
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		}
		DerInputStream fields = encoding.getData().getDerValue().getData();
		while (fields.available() > 0) {
			DerValue field = fields.getDerValue();
			DerInputStream value = field.getData();
			switch (field.getTagNumber()) {
			case 2:
				cTime = new KerberosTime(value);
				break;
			case 3:
				cuSec = value.getInteger();
				break;
			case 4:
				sTime = new KerberosTime(value);
				break;
			case 5:
				suSec = value.getInteger();
				break;
			case 6:
				errorCode = value.getInteger();
				break;
			case 7:
				cRealm = new Realm(value);
				break;
			case 8:
				cName = new PrincipalName(value);
				break;
			case 9:
				realm = new Realm(value);
				break;
			case 10:
				sName = new PrincipalName(value);
				break;
			case 11:
				eText = value.getGeneralString();
				break;
			case 12:
				eData = value.getOctetString();
				break;
			default:
				// Fields 0 and 1, the protocol version and the message type, fall here and are not
				// checked.
				break;
			}
		}
	}

	/**
	 * Returns the PA-DATA of the e-data (METHOD-DATA), or null when the e-data holds none.
	 */
	public PAData[] getPA() {
		if (eData == null) {
			return null;
		}
		// Any IOException from parsing the e-data gives null, the same result as having no e-data
		// at all.
		try {
			return PAData.parseSequence(new DerInputStream(eData));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Returns the encryption type that the e-data's ETYPE-INFO2 or ETYPE-INFO prefers, or 0.
	 */
	public int getEType() {
		return PAData.getPreferredEType(getPA());
	}

	public byte[] asn1Encode() throws IOException {
		DerOutputStream fields = new DerOutputStream()
			.putTagged(0, new DerOutputStream().putInteger(Krb5.PVNO).toByteArray())
			.putTagged(1, new DerOutputStream().putInteger(Krb5.KRB_ERROR).toByteArray());
		if (cTime != null) {
			fields.putTagged(2, cTime.asn1Encode());
		}
		if (cuSec != null) {
			fields.putTagged(3, new DerOutputStream().putInteger(cuSec).toByteArray());
		}
		// Fields 4, 9 and 10 are written unconditionally, so sTime, realm and sName must be
		// non-null here; fields 2, 3, 7, 8, 11 and 12 are written only when set.
		fields.putTagged(4, sTime.asn1Encode())
			.putTagged(5, new DerOutputStream().putInteger(suSec).toByteArray())
			.putTagged(6, new DerOutputStream().putInteger(errorCode).toByteArray());
		if (cRealm != null) {
			fields.putTagged(7, cRealm.asn1Encode());
		}
		if (cName != null) {
			fields.putTagged(8, cName.asn1Encode());
		}
		fields.putTagged(9, realm.asn1Encode()).putTagged(10, sName.asn1Encode());
		if (eText != null) {
			fields.putTagged(11, new DerOutputStream().putGeneralString(eText).toByteArray());
		}
		if (eData != null) {
			fields.putTagged(12, new DerOutputStream().putOctetString(eData).toByteArray());
		}
		// The fields are wrapped in a SEQUENCE and then in tag 0x7E, [APPLICATION 30], which is
		// the tag the constructor accepts.
		return new DerValue((byte) 0x7E, fields.wrap((byte) 0x30)).toByteArray();
	}
}
