package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A KDC error (the KDC_ERR_* codes).
 */
public class KdcErrException extends KrbException {

	private static final long serialVersionUID = 1L;

	public KdcErrException(int errorCode) {
		super(null, errorCode);
	}
}
