package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerInputStream;

import java.io.IOException;

/**
 * The flags of a ticket (RFC 4120 5.3), e.g. 1 forwardable, 8 renewable, 9 initial.
 */
public class TicketFlags extends KerberosFlags {

	public TicketFlags(boolean[] flags) {
		super(flags);
	}

	public TicketFlags(DerInputStream in) throws IOException {
		super(in);
	}
}
