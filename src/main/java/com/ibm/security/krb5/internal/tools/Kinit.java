package com.ibm.security.krb5.internal.tools;

import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.ccache.FileCredentialsCache;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The kinit tool: gets a ticket-granting ticket with a password and stores it in the
 * credentials cache.
 *
 *   kinit principal@REALM
 *
 * The password is read from the console, or from the standard input where there is none.
 */
public class Kinit {

	public static void main(String[] args) throws Exception {
		KinitOptions options = new KinitOptions(args);
		PrincipalName principal = options.getPrincipal();
		char[] password = System.console() != null
			? System.console().readPassword("Password for %s: ", principal)
			: new BufferedReader(new InputStreamReader(System.in)).readLine().toCharArray();

		KrbAsReqBuilder builder = new KrbAsReqBuilder(principal, password);
		String realm = principal.getRealmAsString();
		builder.setTarget(new PrincipalName("krbtgt/" + realm + "@" + realm, 2));
		builder.action();

		FileCredentialsCache cache = FileCredentialsCache.create(principal, options.cacheName);
		cache.addCredential(builder.getCCreds());
		cache.flush();
	}
}
