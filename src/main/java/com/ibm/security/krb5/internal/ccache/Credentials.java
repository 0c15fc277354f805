/*
 * Holds one cached credential in package-visible fields that CCacheOutputStream reads directly.
 * One constructor takes every field explicitly. The other copies them from the decrypted part of a
 * KDC reply, taking the client name and the ticket from the reply itself. The getters expose the
 * client, the server and the end time.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.EncKDCRepPart;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.LoginOptions;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

/**
 * An entry of a credentials cache: a ticket, its session key and the facts of the KDC reply.
 */
public class Credentials {

	PrincipalName client;
	PrincipalName server;
	EncryptionKey key;
	KerberosTime authtime;
	KerberosTime starttime;
	KerberosTime endTime;
	KerberosTime renewTill;
	boolean isEncInSKey;
	TicketFlags flags;
	HostAddresses caddr;
	AuthorizationData authorizationData;
	Ticket ticket;
	Ticket secondTicket;
	/**
	 * Neither constructor sets loginOptions, so it stays null unless package code assigns it.
	 */
	LoginOptions loginOptions;

	public Credentials(PrincipalName client, PrincipalName server, EncryptionKey key, KerberosTime authtime,
		KerberosTime starttime, KerberosTime endTime, KerberosTime renewTill, boolean isEncInSKey,
		TicketFlags flags, HostAddresses caddr, AuthorizationData authorizationData, Ticket ticket,
		Ticket secondTicket) {
		this.client = client;
		this.server = server;
		this.key = key;
		this.authtime = authtime;
		this.starttime = starttime;
		this.endTime = endTime;
		this.renewTill = renewTill;
		this.isEncInSKey = isEncInSKey;
		this.flags = flags;
		this.caddr = caddr;
		this.authorizationData = authorizationData;
		this.ticket = ticket;
		this.secondTicket = secondTicket;
	}

	/**
	 * Makes the entry of a decrypted KDC reply.
	 *
	 * @param secondTicket the additional ticket of a user-to-user request, or null
	 */
	public Credentials(KDCRep rep, Ticket secondTicket) {
		// The reply's encrypted part must already be decrypted; a null encKDCRepPart makes this
		// line throw NullPointerException.
		EncKDCRepPart part = rep.encKDCRepPart;
		client = rep.cname;
		server = part.sname;
		key = part.key;
		authtime = part.authtime;
		starttime = part.starttime;
		endTime = part.endtime;
		renewTill = part.renewTill;
		// The ticket is marked as encrypted in a session key exactly when a second ticket is
		// supplied, as in a user-to-user request.
		isEncInSKey = secondTicket != null;
		flags = part.flags;
		caddr = part.caddr;
		// authorizationData is not copied from the reply and remains null here.
		ticket = rep.ticket;
		this.secondTicket = secondTicket;
	}

	public PrincipalName getClient() {
		return client;
	}

	public PrincipalName getServer() {
		return server;
	}

	public KerberosTime getEndTime() {
		return endTime;
	}
}
