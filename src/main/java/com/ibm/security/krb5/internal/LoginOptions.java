package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KDCOptions;

import java.util.Arrays;

/**
 * The options a ticket was asked for, which a cached ticket must match to be used again.
 */
public class LoginOptions {

	private final KDCOptions options;

	public LoginOptions(KDCOptions options) {
		this.options = options;
	}

	public boolean match(LoginOptions other) {
		return other != null && Arrays.equals(options.toBooleanArray(), other.options.toBooleanArray());
	}
}
