package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.IOException;

/**
 * A credentials cache: the principal it belongs to and the cache entries.
 */
public abstract class CredentialsCache {

	/** The path of this cache's file. */
	String cachePath;

	public abstract void addCredential(Credentials credential);

	public abstract PrincipalName getPrincipal();

	/**
	 * Writes the cache out.
	 */
	public abstract void flush() throws IOException, Asn1Exception;

	/**
	 * Returns the entries, or null when there is none.
	 */
	public abstract Credentials[] getCredentials();

	public abstract Credentials findCredential(LoginOptions options, PrincipalName name, Realm serverRealm);

	public abstract Credentials findCredential(PrincipalName name, Realm serverRealm);

	/**
	 * Returns the newest ticket-granting ticket of the principal's realm, or null.
	 */
	public abstract Credentials getInitialTgt();

	public abstract void destroy();
}
