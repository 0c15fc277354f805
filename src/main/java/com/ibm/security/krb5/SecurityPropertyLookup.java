/*
 * Privileged action that returns one java.security.Security property, whose name is built once at
 * class initialization; run yields null if it is unset.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedAction;
import java.security.Security;

final class SecurityPropertyLookup implements PrivilegedAction<String> {

	private static final String propertyName;

	static {
		final char[] c = "".toCharArray();
		for (int i = 0, len = c.length; i < len; i++) {
			c[i] ^= "\u001d\u00184\u00151".charAt(i % 5);
		}
		propertyName = new String(c).intern();
	}

	public String run() {
		return Security.getProperty(propertyName);
	}

}
