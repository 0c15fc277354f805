package com.ibm.security.jgss.mech.krb5;

/**
 * The key usage of RFC 1964 MIC checksums, the same on both sides of a context.
 */
class SequenceGenerator {

	/** KG_USAGE_SIGN. */
	private static final int SIGN_USAGE = 23;

	private SequenceGenerator() {
	}

	static int next() {
		return SIGN_USAGE;
	}
}
