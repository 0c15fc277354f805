package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;

/**
 * The message texts of the library. No message bundle is shipped, so the text for a key
 * is the key itself; an empty key gives an empty text. A lookup never throws.
 */
public class PropertyResource implements I18NResource {

	private static final PropertyResource generalInstance = new PropertyResource();

	private static final PropertyResource exceptionInstance = new PropertyResource();

	private PropertyResource() {
	}

	/**
	 * Returns the resource of general messages.
	 */
	public static PropertyResource getGeneralInstance() {
		return generalInstance;
	}

	/**
	 * Returns the resource of exception messages.
	 */
	public static PropertyResource getExceptionInstance() {
		return exceptionInstance;
	}

	@Override
	public String getString(String key) {
		return key == null ? "" : key;
	}

	@Override
	public String getFormattedString(String key, Object[] args) {
		String text = getString(key);
		if (args == null || text.isEmpty()) {
			return text;
		}
		try {
			return MessageFormat.format(text, args);
		} catch (IllegalArgumentException e) {
			return text;
		}
	}
}
