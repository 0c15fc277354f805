/*
 * Reads the encrypted part of an AS reply by handing the DER value to EncKDCRepPart, which accepts
 * either application tag.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The encrypted part of an AS-REP.
 */
public class EncASRepPart extends EncKDCRepPart {

	public EncASRepPart(DerValue encoding) throws Asn1Exception, IOException, RealmException {
		super(encoding);
	}
}
