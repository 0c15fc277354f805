/*
 * Exception for ASN.1 errors that passes an error code and a fixed message string up to
 * KrbException.
 */
package com.ibm.security.krb5;

public class Asn1Exception extends KrbException
{

	private static final long serialVersionUID = -1976048972908891791L;

	private static final String errorMessage = "".intern();

	public Asn1Exception(int errorCode)
	{
		super(errorMessage, errorCode);
	}
}
