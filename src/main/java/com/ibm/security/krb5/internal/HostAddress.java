/*
 * Represents one host address as a type number and raw bytes. It can be built from an InetAddress,
 * from explicit values or from DER, and it is encoded back as SEQUENCE { [0] type, [1] bytes }.
 * equals and hashCode both use the type and the byte contents, so they agree with each other.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * A host address (RFC 4120 5.2.5): its type (2 for IPv4, 24 for IPv6) and its bytes.
 */
public class HostAddress {

	public static final int ADDRTYPE_INET = 2;

	public static final int ADDRTYPE_INET6 = 24;

	public int addrType;

	public byte[] address;

	/**
	 * @param inetAddress the address, or null for a HostAddress with no address
	 */
	public HostAddress(InetAddress inetAddress) {
		// A null InetAddress leaves addrType 0 and address null; asn1Encode then writes type 0 and
		// an empty octet string.
		if (inetAddress != null) {
			addrType = inetAddress instanceof Inet4Address ? ADDRTYPE_INET : ADDRTYPE_INET6;
			address = inetAddress.getAddress();
		}
	}

	public HostAddress(int addrType, byte[] address) {
		this.addrType = addrType;
		this.address = address.clone();
	}

	/**
	 * Reads a HostAddress from the stream.
	 */
	public HostAddress(DerInputStream in) throws IOException {
		DerInputStream fields = in.getDerValue().getData();
		while (fields.available() > 0) {
			DerValue field = fields.getDerValue();
			// Tags other than 0 and 1 are skipped, and a missing field keeps its default of 0 or
			// null.
			if (field.getTagNumber() == 0) {
				addrType = field.getData().getInteger();
			} else if (field.getTagNumber() == 1) {
				address = field.getData().getOctetString();
			}
		}
	}

	public byte[] asn1Encode() throws IOException {
		return new DerOutputStream()
			.putTagged(0, new DerOutputStream().putInteger(addrType).toByteArray())
			.putTagged(1, new DerOutputStream().putOctetString(address == null ? new byte[0] : address).toByteArray())
			.wrap((byte) 0x30);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof HostAddress && addrType == ((HostAddress) obj).addrType
			&& Arrays.equals(address, ((HostAddress) obj).address);
	}

	@Override
	public int hashCode() {
		return 31 * addrType + Arrays.hashCode(address);
	}
}
