/*
 * Reads and writes a KRB-CRED message. Decoding checks the [APPLICATION 22] tag (0x76), collects
 * every ticket from field 2 and requires the encrypted part in field 3. Encoding writes the
 * protocol version, the KRB_CRED type, the tickets and the encrypted part in that order and wraps
 * them in the same tag.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A KRB-CRED message (RFC 4120 5.8.1): [APPLICATION 22], tickets and their encrypted part.
 */
public class KRBCred {

	public Ticket[] tickets;

	public EncryptedData encPart;

	public KRBCred(byte[] encoding) throws KrbException, IOException {
		DerValue der = new DerValue(encoding);
		if (der.getTag() != 0x76) {
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		}
		List<Ticket> read = new ArrayList<>();
		DerInputStream fields = der.getData().getDerValue().getData();
		// Fields 0 and 1 (protocol version and message type) are read past without checking their
		// values.
		while (fields.available() > 0) {
			DerValue field = fields.getDerValue();
			if (field.getTagNumber() == 2) {
				// Field 2 holds a SEQUENCE of tickets; each Ticket constructor reads one element,
				// until the sequence has no bytes left.
				DerInputStream ticketsIn = field.getData().getDerValue().getData();
				while (ticketsIn.available() > 0) {
					read.add(new Ticket(ticketsIn));
				}
			} else if (field.getTagNumber() == 3) {
				encPart = new EncryptedData(field.getData());
			}
		}
		if (encPart == null) {
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		}
		// Without field 2 the ticket array is empty, not null.
		tickets = read.toArray(new Ticket[0]);
	}

	public byte[] asn1Encode() throws KrbException, IOException {
		DerOutputStream ticketsOut = new DerOutputStream();
		for (Ticket ticket : tickets) {
			ticketsOut.write(ticket.asn1Encode());
		}
		DerOutputStream fields = new DerOutputStream()
			.putTagged(0, new DerOutputStream().putInteger(Krb5.PVNO).toByteArray())
			.putTagged(1, new DerOutputStream().putInteger(Krb5.KRB_CRED).toByteArray())
			.putTagged(2, ticketsOut.wrap((byte) 0x30))
			.putTagged(3, encPart.asn1Encode());
		return new DerValue((byte) 0x76, fields.wrap((byte) 0x30)).toByteArray();
	}
}
