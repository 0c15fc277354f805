/*
 * Reads the encrypted part of a TGS reply through EncKDCRepPart, which accepts an [APPLICATION 25]
 * tag as well as 26.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The encrypted part of a TGS-REP.
 */
public class EncTGSRepPart extends EncKDCRepPart {

	public EncTGSRepPart(DerValue encoding) throws Asn1Exception, IOException, RealmException {
		super(encoding);
	}
}
