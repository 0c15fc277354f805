package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the system property user.home.
 */
class UserHomePropertyAction implements PrivilegedAction {

	@Override
	public Object run() {
		return System.getProperty("user.home");
	}
}
