package com.ibm.security.jgss.i18n;

/**
 * A source of message texts, looked up by key.
 */
public interface I18NResource {

	/**
	 * Returns the text for a key.
	 */
	String getString(String key);

	/**
	 * Returns the text for a key with the arguments put in its place holders.
	 */
	String getFormattedString(String key, Object[] args);
}
