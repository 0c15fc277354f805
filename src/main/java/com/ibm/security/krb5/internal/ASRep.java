/*
 * Reads an AS-REP by passing the DER value to KDCRep together with the AS-REP message type.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * An AS-REP (RFC 4120 5.4.2): [APPLICATION 11] KDC-REP.
 */
public class ASRep extends KDCRep {

	public ASRep(DerValue encoding) throws Asn1Exception, IOException, RealmException {
		super(encoding, Krb5.KRB_AS_REP);
	}
}
