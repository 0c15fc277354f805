package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerInputStream;

import java.io.IOException;

/**
 * The options of an AP-REQ (RFC 4120 5.5.1): 1 use-session-key, 2 mutual-required.
 */
public class APOptions extends KerberosFlags {

	public APOptions() {
	}

	public APOptions(DerInputStream in) throws IOException {
		super(in);
	}
}
