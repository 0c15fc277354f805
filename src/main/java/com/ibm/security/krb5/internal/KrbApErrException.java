/*
 * Carries a Kerberos application error code, alone or with a message key and its arguments, up to
 * KrbException with a null first argument.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A Kerberos application error (the KRB_AP_ERR_* codes).
 */
public class KrbApErrException extends KrbException {

	private static final long serialVersionUID = 1L;

	public KrbApErrException(int errorCode) {
		super(null, errorCode);
	}

	public KrbApErrException(int errorCode, String key, Object[] args) {
		super(null, errorCode, key, args);
	}
}
