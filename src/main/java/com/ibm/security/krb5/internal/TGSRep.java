/*
 * Decodes a TGS-REP by passing the encoding and the TGS-REP message type to the KDCRep
 * constructor.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A TGS-REP (RFC 4120 5.4.2): [APPLICATION 13] KDC-REP.
 */
public class TGSRep extends KDCRep {

	public TGSRep(DerValue encoding) throws Asn1Exception, IOException, RealmException {
		super(encoding, Krb5.KRB_TGS_REP);
	}
}
