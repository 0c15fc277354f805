package com.ibm.security.jgss;

/**
 * Switches of the GSS mechanisms, read from system properties each time they are asked.
 */
public class GSSUtil {

	/** Set to true for the Microsoft interoperability behaviour of SPNEGO. */
	public static final String MS_INTEROP_PROPERTY = "com.ibm.security.jgss.msInterop";

	/** Set to true for the RFC 2478 behaviour of the RC4-HMAC tokens: keys from the encrypted sequence number. */
	public static final String RFC2478_PROPERTY = "com.ibm.security.jgss.rfc2478";

	private GSSUtil() {
	}

	public static boolean useMSInterop() {
		return Boolean.getBoolean(MS_INTEROP_PROPERTY);
	}

	public static boolean is2478Behavior() {
		return Boolean.getBoolean(RFC2478_PROPERTY);
	}
}
