package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

/**
 * Helpers between the Java Kerberos classes and this library's.
 */
public class Krb5Util {

	private Krb5Util() {
	}

	/**
	 * Returns the keys that the keytab holds for the principal.
	 */
	public static EncryptionKey[] keysFromJavaxKeyTab(KeyTab keyTab, PrincipalName principal) {
		KerberosKey[] keys = keyTab.getKeys(new KerberosPrincipal(principal.toString()));
		EncryptionKey[] result = new EncryptionKey[keys.length];
		for (int i = 0; i < keys.length; i++) {
			result[i] = new EncryptionKey(keys[i].getEncoded(), keys[i].getKeyType(), keys[i].getVersionNumber());
		}
		return result;
	}
}
