/*
 * Keeps an ordered list of host addresses that is read from and written to DER as a SEQUENCE OF
 * HostAddress, or built from the local host's addresses. The array is cloned both when given and
 * when returned, so the list's length and order stay fixed after construction.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.InetAddress;

/**
 * A list of host addresses (RFC 4120 5.2.5).
 */
public class HostAddresses {

	private final HostAddress[] addresses;

	public HostAddresses(HostAddress[] addresses) {
		this.addresses = addresses.clone();
	}

	/**
	 * Reads HostAddresses from the stream.
	 */
	public HostAddresses(DerInputStream in) throws IOException {
		// Each element of the outer SEQUENCE is encoded again with toByteArray and parsed as a
		// stream of its own, because HostAddress reads from a DerInputStream.
		DerValue[] values = in.getSequence(2);
		addresses = new HostAddress[values.length];
		for (int i = 0; i < values.length; i++) {
			addresses[i] = new HostAddress(new DerInputStream(values[i].toByteArray()));
		}
	}

	/**
	 * Returns the addresses of the local host's name.
	 */
	public static HostAddresses getLocalAddresses() throws IOException {
		// Resolves the local host name back to all of its addresses, so a host with several
		// interfaces yields several entries. A name that cannot be resolved raises
		// UnknownHostException, which is an IOException.
		InetAddress[] local = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
		HostAddress[] addresses = new HostAddress[local.length];
		for (int i = 0; i < local.length; i++) {
			addresses[i] = new HostAddress(local[i]);
		}
		return new HostAddresses(addresses);
	}

	public HostAddress[] getAddresses() {
		return addresses.clone();
	}

	/**
	 * Writes each address's encoding one after another in list order, then wraps the lot in a
	 * single SEQUENCE tag (0x30).
	 */
	public byte[] asn1Encode() throws IOException {
		DerOutputStream out = new DerOutputStream();
		for (HostAddress address : addresses) {
			out.write(address.asn1Encode());
		}
		return out.wrap((byte) 0x30);
	}
}
