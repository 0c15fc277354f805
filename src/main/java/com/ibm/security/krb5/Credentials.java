/*
 * Holds a ticket together with its session key, client and server names, ticket flags, times and
 * client addresses, taken from a KDC reply. It is a plain container that only its constructor
 * fills. Getters expose the ticket, both principals, the session key and the end time.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

/**
 * A ticket with its session key and the facts that the KDC told about it.
 */
public class Credentials {

	Ticket ticket;
	PrincipalName client;
	PrincipalName server;
	EncryptionKey sessionKey;
	TicketFlags flags;
	KerberosTime authTime;
	KerberosTime startTime;
	KerberosTime endTime;
	KerberosTime renewTill;
	HostAddresses cAddr;

	/**
	 * Each argument is stored by reference without a copy, and none is checked for null.
	 */
	public Credentials(Ticket ticket, PrincipalName client, PrincipalName server, EncryptionKey sessionKey,
		TicketFlags flags, KerberosTime authTime, KerberosTime startTime, KerberosTime endTime,
		KerberosTime renewTill, HostAddresses cAddr) {
		this.ticket = ticket;
		this.client = client;
		this.server = server;
		this.sessionKey = sessionKey;
		this.flags = flags;
		this.authTime = authTime;
		this.startTime = startTime;
		this.endTime = endTime;
		this.renewTill = renewTill;
		this.cAddr = cAddr;
	}

	public Ticket getTicket() {
		return ticket;
	}

	public PrincipalName getClient() {
		return client;
	}

	public PrincipalName getServer() {
		return server;
	}

	/**
	 * Returns the stored key object itself, so calling destroy on it zeroes the key for every
	 * holder of these credentials.
	 */
	public EncryptionKey getSessionKey() {
		return sessionKey;
	}

	public KerberosTime getEndTime() {
		return endTime;
	}
}
