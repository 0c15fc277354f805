/*
 * Reports a cryptographic failure to KrbException with a null first argument, passing either a
 * message and a flag or a message key and its arguments.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

/**
 * A failure of a cryptographic operation.
 */
public class KrbCryptoException extends KrbException {

	private static final long serialVersionUID = 1L;

	public KrbCryptoException(String message, boolean useRawMsg) {
		super(null, message, useRawMsg);
	}

	public KrbCryptoException(String key, Object[] args) {
		super(null, key, args);
	}
}
