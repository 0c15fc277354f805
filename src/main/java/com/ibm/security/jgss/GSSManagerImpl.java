package com.ibm.security.jgss;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The GSS mechanisms of this library.
 */
public class GSSManagerImpl {

	/** The Kerberos V5 mechanism, 1.2.840.113554.1.2.2 (RFC 1964). */
	public static final Oid MECH_TYPE_KRB5 = oid("1.2.840.113554.1.2.2");

	private GSSManagerImpl() {
	}

	private static Oid oid(String dotted) {
		try {
			return new Oid(dotted);
		} catch (GSSException e) {
			throw new ExceptionInInitializerError(e);
		}
	}
}
