/*
 * Privileged action that reads one system property with a default, both strings built once at
 * class initialization.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedAction;

final class PropertyWithDefault implements PrivilegedAction {

	private static final String[] propertyArgs = new String[2];

	static {
		{
			final char[] c = "".toCharArray();
			for (int i = 0, len = c.length; i < len; i++) {
				c[i] ^= "T}ppz".charAt(i % 5);
			}
			propertyArgs[0] = new String(c).intern();
		}
		{
			final char[] c = "".toCharArray();
			for (int i = 0, len = c.length; i < len; i++) {
				c[i] ^= "T}ppz".charAt(i % 5);
			}
			propertyArgs[1] = new String(c).intern();
		}
	}

	public Object run() {
		// Index 0 is the property name, and index 1 is returned when that property is unset.
		return System.getProperty(propertyArgs[0], propertyArgs[1]);
	}

}
