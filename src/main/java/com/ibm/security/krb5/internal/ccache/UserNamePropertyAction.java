package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the system property user.name.
 */
class UserNamePropertyAction implements PrivilegedAction {

	@Override
	public Object run() {
		return System.getProperty("user.name");
	}
}
