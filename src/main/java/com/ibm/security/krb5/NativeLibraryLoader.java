/*
 * Privileged action that loads a native library whose name is built once at class initialization.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedExceptionAction;

final class NativeLibraryLoader implements PrivilegedExceptionAction {

	private static final String libraryName;

	static {
		final char[] c = "".toCharArray();
		for (int i = 0, len = c.length; i < len; i++) {
			// Each character is XORed with the key, cycling through its five characters.
			c[i] ^= "T|0\tC".charAt(i % 5);
		}
		libraryName = new String(c).intern();
	}

	public Object run() {
		System.loadLibrary(libraryName);
		return null;
	}

}
