package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the GSS debug property, {@value #PROPERTY}.
 */
class DebugPropertyAction implements PrivilegedAction {

	static final String PROPERTY = "com.ibm.security.jgss.debug";

	@Override
	public Object run() {
		return System.getProperty(PROPERTY);
	}
}
