/*
 * Holds the fields of a KRB-SAFE body and produces its DER encoding. A body built from values is
 * encoded from its fields on each call. A body read from DER stores the exact bytes it came from
 * and returns a copy of them instead.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The body of a KRB-SAFE message (RFC 4120 5.6.1). A body read from a message keeps its
 * encoding, over which the checksum was made.
 */
public class KRBSafeBody {

	public byte[] userData;
	public KerberosTime timestamp;
	public Integer usec;
	public Integer seqNumber;
	public HostAddress sAddress;
	public HostAddress rAddress;

	/**
	 * Null for a body built from values; only the stream constructor sets it.
	 */
	private byte[] encoding;

	public KRBSafeBody(byte[] userData, KerberosTime timestamp, Integer usec, Integer seqNumber,
		HostAddress sAddress, HostAddress rAddress) {
		this.userData = userData.clone();
		this.timestamp = timestamp;
		this.usec = usec;
		this.seqNumber = seqNumber;
		this.sAddress = sAddress;
		this.rAddress = rAddress;
	}

	/**
	 * Reads a KRB-SAFE-BODY from the stream.
	 */
	public KRBSafeBody(DerInputStream in) throws IOException {
		DerValue body = in.getDerValue();
		// The bytes are saved before the fields are read, SEQUENCE header included, so asn1Encode
		// can reproduce the received bytes.
		encoding = body.toByteArray();
		DerInputStream fields = body.getData();
		while (fields.available() > 0) {
			DerValue field = fields.getDerValue();
			DerInputStream value = field.getData();
			switch (field.getTagNumber()) {
			case 0:
				userData = value.getOctetString();
				break;
			case 1:
				timestamp = new KerberosTime(value);
				break;
			case 2:
				usec = value.getInteger();
				break;
			case 3:
				seqNumber = value.getInteger();
				break;
			case 4:
				sAddress = new HostAddress(value);
				break;
			case 5:
				rAddress = new HostAddress(value);
				break;
			default:
				break;
			}
		}
		// user-data is the one required field; the other fields stay null when their tag is
		// absent.
		if (userData == null) {
			throw new IOException("KRB-SAFE-BODY without user-data");
		}
	}

	public byte[] asn1Encode() throws IOException {
		// Changing the public fields of a body read from a stream does not change this result,
		// because the stored bytes take precedence.
		if (encoding != null) {
			return encoding.clone();
		}
		DerOutputStream fields = new DerOutputStream()
			.putTagged(0, new DerOutputStream().putOctetString(userData).toByteArray());
		if (timestamp != null) {
			fields.putTagged(1, timestamp.asn1Encode());
		}
		if (usec != null) {
			fields.putTagged(2, new DerOutputStream().putInteger(usec).toByteArray());
		}
		if (seqNumber != null) {
			fields.putTagged(3, new DerOutputStream().putInteger(seqNumber).toByteArray());
		}
		if (sAddress != null) {
			fields.putTagged(4, sAddress.asn1Encode());
		}
		if (rAddress != null) {
			fields.putTagged(5, rAddress.asn1Encode());
		}
		return fields.wrap((byte) 0x30);
	}
}
