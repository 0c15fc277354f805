package com.ibm.security.krb5.internal.util;

import java.nio.charset.Charset;

/**
 * Tells whether the platform has the charset that Kerberos strings prefer.
 */
public class CharsetSupport {

	private CharsetSupport() {
	}

	/**
	 * Returns true when UTF-8 is available.
	 */
	public static boolean isSupported() {
		return Charset.isSupported("UTF-8");
	}
}
