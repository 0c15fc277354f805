/*
 * Wraps a realm name as an immutable string and reads and writes it as a bare DER GeneralString.
 * Equality and the hash code follow the exact, case-sensitive name.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * A Kerberos realm name (RFC 4120 5.2.2).
 */
public class Realm {

	private final String name;

	public Realm(String name) throws RealmException {
		// An '@' is refused because PrincipalName splits the name from the realm at the last '@'.
		// Null, empty and such names all raise RealmException with REALM_NULL.
		if (name == null || name.isEmpty() || name.indexOf('@') >= 0) {
			throw new RealmException(Krb5.REALM_NULL, "Bad realm name: " + name);
		}
		this.name = name;
	}

	/**
	 * Reads a Realm from the stream.
	 */
	public Realm(DerInputStream in) throws IOException, RealmException {
		this(in.getGeneralString());
	}

	public byte[] asn1Encode() throws IOException {
		DerOutputStream out = new DerOutputStream();
		out.putGeneralString(name);
		return out.toByteArray();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Realm && name.equals(((Realm) obj).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
