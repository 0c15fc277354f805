package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;

import java.util.Hashtable;
import java.util.Map;

/**
 * The registry of krb5 security contexts by id, each with its caches, which
 * ContextCleanerThread clears when the context has been idle.
 */
class Krb5Context {

	private static final Debug debug = new Debug();

	private static final Hashtable<String, Krb5Context> contexts = new Hashtable<>();

	private final Map<?, ?>[] cachedEntries;

	Krb5Context(Map<?, ?>... cachedEntries) {
		this.cachedEntries = cachedEntries;
	}

	static Debug getDebug() {
		return debug;
	}

	static Hashtable<String, Krb5Context> getContexts() {
		return contexts;
	}

	/**
	 * Returns the context's own array of caches; an element is null once cleared.
	 */
	static Map<?, ?>[] getCachedEntries(Krb5Context context) {
		return context.cachedEntries;
	}
}
