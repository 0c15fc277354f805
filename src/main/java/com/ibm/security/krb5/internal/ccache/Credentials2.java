package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

/**
 * The cache entry, Credentials, under the name that its makers use.
 */
public class Credentials2 extends Credentials {

	public Credentials2(KDCRep rep, Ticket secondTicket) {
		super(rep, secondTicket);
	}

	public Credentials2(PrincipalName client, PrincipalName server, EncryptionKey key, KerberosTime authtime,
		KerberosTime starttime, KerberosTime endTime, KerberosTime renewTill, boolean isEncInSKey,
		TicketFlags flags, HostAddresses caddr, AuthorizationData authorizationData, Ticket ticket,
		Ticket secondTicket) {
		super(client, server, key, authtime, starttime, endTime, renewTill, isEncInSKey, flags, caddr,
			authorizationData, ticket, secondTicket);
	}
}
