/*
 * Formats the text of a resource key through the exception instance of PropertyResource and throws
 * it as the chosen exception type. Each overload without arguments passes null, which returns the
 * key text unformatted.
 */
package com.ibm.security.jgss.i18n;

import org.ietf.jgss.GSSException;

import java.io.IOException;

/**
 * Throws exceptions whose message is the text of a resource key. Every method always throws.
 */
public class I18NException {

	private I18NException() {
	}

	/**
	 * With null arguments or an empty text, the text comes back as is. A pattern that
	 * MessageFormat rejects also falls back to the plain text, so building the message never
	 * throws.
	 */
	private static String text(String key, Object[] args) {
		return PropertyResource.getExceptionInstance().getFormattedString(key, args);
	}

	public static void throwGSSException(int major, int minor, String key) throws GSSException {
		throwGSSException(major, minor, key, null);
	}

	public static void throwGSSException(int major, int minor, String key, Object[] args)
		throws GSSException {
		// The major and minor codes are passed through unchanged.
		throw new GSSException(major, minor, text(key, args));
	}

	public static void throwIOException(String key) throws IOException {
		throwIOException(key, null);
	}

	public static void throwIOException(String key, Object[] args) throws IOException {
		throw new IOException(text(key, args));
	}

	public static void throwIllegalArgumentException(String key) {
		throwIllegalArgumentException(key, null);
	}

	public static void throwIllegalArgumentException(String key, Object[] args) {
		throw new IllegalArgumentException(text(key, args));
	}

	public static void throwUnsupportedOperationException(String key) {
		throw new UnsupportedOperationException(text(key, null));
	}

	public static void throwRuntimeException(String key) {
		throw new RuntimeException(text(key, null));
	}
}
