package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.Ticket;

/**
 * The cache entry, Credentials, under the name that its makers use.
 */
public class Credentials2 extends Credentials {

	public Credentials2(KDCRep rep, Ticket secondTicket) {
		super(rep, secondTicket);
	}
}
