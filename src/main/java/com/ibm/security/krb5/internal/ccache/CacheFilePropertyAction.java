package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the switch {@value #PROPERTY}: when it is set, destroying a cache deletes its file.
 */
class CacheFilePropertyAction implements PrivilegedAction {

	static final String PROPERTY = "com.ibm.security.krb5.ccache.deleteOnDestroy";

	final FileCredentialsCache owner;

	CacheFilePropertyAction(FileCredentialsCache owner) {
		this.owner = owner;
	}

	@Override
	public Object run() {
		return System.getProperty(PROPERTY);
	}
}
