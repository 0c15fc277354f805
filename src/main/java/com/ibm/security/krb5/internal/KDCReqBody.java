/*
 * Holds the fields of a KDC request body, fixed at construction, and encodes them as a SEQUENCE
 * with context tags 0 to 11 in ascending order. Optional fields that are null are left out. Only
 * the client, the server and the nonce are exposed for reading.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * The body of a KDC request (RFC 4120 5.4.1).
 */
public class KDCReqBody {

	private final KDCOptions options;
	private final PrincipalName cname;
	private final Realm realm;
	private final PrincipalName sname;
	private final KerberosTime from;
	private final KerberosTime till;
	private final KerberosTime rtime;
	private final int nonce;
	private final int[] eType;
	private final HostAddresses addresses;
	private final EncryptedData encAuthorizationData;
	private final Ticket[] additionalTickets;

	public KDCReqBody(KDCOptions options, PrincipalName cname, Realm realm, PrincipalName sname,
		KerberosTime from, KerberosTime till, KerberosTime rtime, int nonce, int[] eType,
		HostAddresses addresses, EncryptedData encAuthorizationData, Ticket[] additionalTickets) {
		this.options = options;
		this.cname = cname;
		this.realm = realm;
		this.sname = sname;
		this.from = from;
		this.till = till;
		this.rtime = rtime;
		this.nonce = nonce;
		// The etype array is cloned, so a null one fails at construction with
		// NullPointerException.
		this.eType = eType.clone();
		this.addresses = addresses;
		this.encAuthorizationData = encAuthorizationData;
		this.additionalTickets = additionalTickets;
	}

	public PrincipalName getClient() {
		return cname;
	}

	public PrincipalName getServer() {
		return sname;
	}

	public int getNonce() {
		return nonce;
	}

	public byte[] asn1Encode() throws IOException {
		// options, realm and till are written without a null check, so they must be set; the other
		// object fields may be null.
		DerOutputStream fields = new DerOutputStream().putTagged(0, options.asn1Encode());
		if (cname != null) {
			fields.putTagged(1, cname.asn1Encode());
		}
		fields.putTagged(2, realm.asn1Encode());
		if (sname != null) {
			fields.putTagged(3, sname.asn1Encode());
		}
		if (from != null) {
			fields.putTagged(4, from.asn1Encode());
		}
		fields.putTagged(5, till.asn1Encode());
		if (rtime != null) {
			fields.putTagged(6, rtime.asn1Encode());
		}
		fields.putTagged(7, new DerOutputStream().putInteger(nonce).toByteArray());
		// Each etype becomes an INTEGER in one SEQUENCE in array order; for example, {18, 17}
		// gives SEQUENCE { 18, 17 }, and an empty array gives an empty SEQUENCE.
		DerOutputStream types = new DerOutputStream();
		for (int type : eType) {
			types.putInteger(type);
		}
		fields.putTagged(8, types.wrap((byte) 0x30));
		if (addresses != null) {
			fields.putTagged(9, addresses.asn1Encode());
		}
		if (encAuthorizationData != null) {
			fields.putTagged(10, encAuthorizationData.asn1Encode());
		}
		// Field 11 is left out both when the array is null and when it is empty.
		if (additionalTickets != null && additionalTickets.length > 0) {
			DerOutputStream tickets = new DerOutputStream();
			for (Ticket ticket : additionalTickets) {
				tickets.write(ticket.asn1Encode());
			}
			fields.putTagged(11, tickets.wrap((byte) 0x30));
		}
		return fields.wrap((byte) 0x30);
	}
}
