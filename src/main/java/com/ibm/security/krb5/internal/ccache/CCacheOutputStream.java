/*
 * Each record is written in a fixed field order, so the order of writes here is the file layout.
 * The constructor writes the version and, for 0x0504, a zero header length, so no header tags
 * follow. It must finish before writePrincipalName or writeCredentials is called. writeCredentials
 * writes two principal names, then the key, times, flag bits, addresses, authorization data and
 * both tickets.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.AuthorizationDataEntry;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.util.KerberosOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a credentials cache file as CCacheInputStream reads it: the version (0x0501 to 0x0504,
 * kept in flags), the header of 0x0504, the principal, then the entries. In 0x0501 principal
 * names carry no type and count the realm among their components; in 0x0503 keys carry their
 * type twice.
 */
public class CCacheOutputStream extends KerberosOutputStream implements CredentialsCacheInterface {

	private static final int VERSION_1 = 0x0501;

	private static final int VERSION_3 = 0x0503;

	private static final int VERSION_4 = 0x0504;

	public CCacheOutputStream(OutputStream out, int version) throws IOException {
		super(out, version);
		writeShort(version);
		if (version == VERSION_4) {
			writeShort(0);
		}
	}

	public void writePrincipalName(PrincipalName name) throws IOException {
		String[] components = name.getNameStrings();
		if (flags != VERSION_1) {
			writeInt(name.getNameType());
		}
		// Version 0x0501 counts the realm as a component, so a two-part name is written with count
		// 3.
		writeInt(flags == VERSION_1 ? components.length + 1 : components.length);
		writeCounted(name.getRealmAsString());
		for (String component : components) {
			writeCounted(component);
		}
	}

	private void writeCounted(String value) throws IOException {
		// Null and empty strings both become a zero length with no bytes after it.
		if (value == null || value.isEmpty()) {
			writeInt(0);
		} else {
			writeString(value);
		}
	}

	private void writeCounted(byte[] value) throws IOException {
		writeInt(value == null ? 0 : value.length);
		if (value != null) {
			write(value);
		}
	}

	private void writeTime(KerberosTime time) throws IOException {
		// Times are written as whole seconds since the epoch, cut to 32 bits; a null time is
		// stored as 0.
		writeInt(time == null ? 0 : (int) (time.getTime() / 1000));
	}

	public void writeCredentials(Credentials creds) throws IOException {
		writePrincipalName(creds.client);
		writePrincipalName(creds.server);
		writeShort(creds.key.getEType());
		if (flags == VERSION_3) {
			writeShort(creds.key.getEType());
		}
		writeCounted(creds.key.getBytes());
		writeTime(creds.authtime);
		writeTime(creds.starttime);
		writeTime(creds.endTime);
		writeTime(creds.renewTill);
		writeByte(creds.isEncInSKey ? 1 : 0);
		int bits = 0;
		boolean[] flagBits = creds.flags.toBooleanArray();
		for (int i = 0; i < flagBits.length; i++) {
			if (flagBits[i]) {
				// Flag bit 0 lands in the top bit of the int, so forwardable, bit 1, becomes
				// 0x40000000.
				bits |= 1 << (31 - i);
			}
		}
		writeInt(bits);
		// A null address list, like a null authorization list below, is written as a count of 0.
		HostAddress[] addresses = creds.caddr == null ? new HostAddress[0] : creds.caddr.getAddresses();
		writeInt(addresses.length);
		for (HostAddress address : addresses) {
			writeShort(address.addrType);
			writeCounted(address.address);
		}
		AuthorizationDataEntry[] entries = creds.authorizationData == null ? new AuthorizationDataEntry[0]
			: creds.authorizationData.getEntries();
		writeInt(entries.length);
		for (AuthorizationDataEntry entry : entries) {
			writeShort(entry.adType);
			writeCounted(entry.adData);
		}
		// A missing ticket is written as a zero-length field.
		writeCounted(creds.ticket == null ? null : creds.ticket.asn1Encode());
		writeCounted(creds.secondTicket == null ? null : creds.secondTicket.asn1Encode());
	}
}
