/*
 * Parses a DER-encoded ticket and keeps its whole encoding, so the ticket can be resent unchanged.
 * It also extracts the server name, its realm and the encrypted part.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A ticket (RFC 4120 5.3). It keeps the encoding it was read from, which it is sent with again.
 */
public class Ticket {

	private final byte[] encoding;

	private final PrincipalName sname;

	private final EncryptedData encPart;

	public Ticket(byte[] encoding) throws IOException, RealmException {
		this(new DerInputStream(encoding));
	}

	/**
	 * Reads a Ticket ([APPLICATION 1]) from the stream.
	 */
	public Ticket(DerInputStream in) throws IOException, RealmException {
		DerValue ticket = in.getDerValue();
		// 0x61 is the constructed APPLICATION 1 tag; anything else is rejected before any field is
		// read.
		if (ticket.getTag() != 0x61) {
			throw new IOException("Ticket expected");
		}
		// The full encoding, tag included, is what asn1Encode later returns as a copy.
		encoding = ticket.toByteArray();
		Realm realm = null;
		PrincipalName server = null;
		EncryptedData data = null;
		// The inner SEQUENCE holds context-tagged fields; tag 0, the ticket version, and any
		// unknown tag are skipped.
		DerInputStream fields = ticket.getData().getDerValue().getData();
		while (fields.available() > 0) {
			DerValue field = fields.getDerValue();
			switch (field.getTagNumber()) {
			case 1:
				realm = new Realm(field.getData());
				break;
			case 2:
				server = new PrincipalName(field.getData());
				break;
			case 3:
				data = new EncryptedData(field.getData());
				break;
			default:
				break;
			}
		}
		// The realm may be absent and is then passed to setRealm as null, but the server name and
		// the encrypted part must both be present.
		if (server == null || data == null) {
			throw new IOException("Ticket without sname or enc-part");
		}
		server.setRealm(realm);
		sname = server;
		encPart = data;
	}

	public PrincipalName getServer() {
		return sname;
	}

	public Realm getRealm() {
		return sname.getRealm();
	}

	public byte[] asn1Encode() {
		return encoding.clone();
	}
}
