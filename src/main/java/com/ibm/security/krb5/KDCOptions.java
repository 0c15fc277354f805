package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosFlags;

/**
 * The options of a KDC request (RFC 4120 5.4.1), e.g. 1 forwardable, 8 renewable.
 */
public class KDCOptions extends KerberosFlags {

	public KDCOptions() {
	}
}
