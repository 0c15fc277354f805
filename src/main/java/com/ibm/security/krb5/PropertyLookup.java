/*
 * Privileged action that returns the system property named by the constructor's key, or null when
 * unset.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedAction;

final class PropertyLookup implements PrivilegedAction<String> {

	final String key;

	PropertyLookup(final String key) {
		this.key = key;
	}

	public String run() {
		return System.getProperty(key);
	}

}
