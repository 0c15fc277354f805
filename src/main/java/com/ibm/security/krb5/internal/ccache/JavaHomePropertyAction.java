package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the system property java.home.
 */
class JavaHomePropertyAction implements PrivilegedAction {

	@Override
	public Object run() {
		return System.getProperty("java.home");
	}
}
