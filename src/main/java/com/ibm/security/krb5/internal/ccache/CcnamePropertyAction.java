package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the cache named by the KRB5CCNAME environment variable, without a FILE: prefix.
 */
class CcnamePropertyAction implements PrivilegedAction {

	@Override
	public Object run() {
		String name = System.getenv("KRB5CCNAME");
		return name != null && name.startsWith("FILE:") ? name.substring(5) : name;
	}
}
