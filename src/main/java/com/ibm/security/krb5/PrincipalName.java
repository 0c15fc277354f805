package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A Kerberos principal name (RFC 4120 5.2.2): a name type, its components and the realm,
 * written as component/component@REALM.
 */
public class PrincipalName {

	private final int nameType;

	private final String[] nameStrings;

	private Realm realm;

	/**
	 * Parses a principal name of type NT-PRINCIPAL; the realm stays unset when the name has none.
	 */
	public PrincipalName(String name) throws RealmException {
		this(name, Krb5.NT_PRINCIPAL);
	}

	public PrincipalName(String name, int nameType) throws RealmException {
		if (name == null || name.isEmpty()) {
			throw new IllegalArgumentException("Empty principal name");
		}
		int at = name.lastIndexOf('@');
		if (at >= 0) {
			realm = new Realm(name.substring(at + 1));
			name = name.substring(0, at);
		}
		this.nameStrings = name.split("/", -1);
		this.nameType = nameType;
	}

	public PrincipalName(String[] nameStrings, int nameType) {
		this.nameStrings = nameStrings.clone();
		this.nameType = nameType;
	}

	/**
	 * Reads a PrincipalName from the stream; the realm is set apart.
	 */
	public PrincipalName(DerInputStream in) throws IOException {
		int type = 0;
		List<String> names = new ArrayList<>();
		DerInputStream fields = in.getDerValue().getData();
		while (fields.available() > 0) {
			DerValue field = fields.getDerValue();
			if (field.getTagNumber() == 0) {
				type = field.getData().getInteger();
			} else if (field.getTagNumber() == 1) {
				DerInputStream strings = field.getData().getDerValue().getData();
				while (strings.available() > 0) {
					names.add(strings.getGeneralString());
				}
			}
		}
		nameType = type;
		nameStrings = names.toArray(new String[0]);
	}

	public int getNameType() {
		return nameType;
	}

	public String[] getNameStrings() {
		return nameStrings.clone();
	}

	public Realm getRealm() {
		return realm;
	}

	public void setRealm(Realm realm) {
		this.realm = realm;
	}

	public void setRealm(String realm) throws RealmException {
		this.realm = new Realm(realm);
	}

	public String getRealmAsString() {
		return realm == null ? null : realm.toString();
	}

	/**
	 * The default salt of RFC 4120 4: the realm followed by each component.
	 */
	public String getSalt() {
		StringBuilder salt = new StringBuilder(realm == null ? "" : realm.toString());
		for (String name : nameStrings) {
			salt.append(name);
		}
		return salt.toString();
	}

	/**
	 * Returns true when the components are equal, and the realms too where both have one.
	 */
	public boolean match(PrincipalName other) {
		return other != null && Arrays.equals(nameStrings, other.nameStrings)
			&& (realm == null || other.realm == null || realm.equals(other.realm));
	}

	public byte[] asn1Encode() throws IOException {
		DerOutputStream names = new DerOutputStream();
		for (String name : nameStrings) {
			names.putGeneralString(name);
		}
		return new DerOutputStream()
			.putTagged(0, new DerOutputStream().putInteger(nameType).toByteArray())
			.putTagged(1, names.wrap((byte) 0x30))
			.wrap((byte) 0x30);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PrincipalName && match((PrincipalName) obj)
			&& (realm == null) == (((PrincipalName) obj).realm == null);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(nameStrings);
	}

	@Override
	public String toString() {
		return String.join("/", nameStrings) + (realm == null ? "" : "@" + realm);
	}
}
