/*
 * Reports a realm error by code and text, passing a null first argument to KrbException.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A missing or malformed realm.
 */
public class RealmException extends KrbException {

	private static final long serialVersionUID = 1L;

	public RealmException(int errorCode, String text) {
		super(null, errorCode, text);
	}
}
