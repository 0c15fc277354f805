package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * The 32 flags of a KerberosFlags BIT STRING (RFC 4120 5.2.8); flag 0 is the first bit.
 */
public class KerberosFlags {

	private final boolean[] bits = new boolean[32];

	public KerberosFlags() {
	}

	public KerberosFlags(boolean[] flags) {
		System.arraycopy(flags, 0, bits, 0, Math.min(flags.length, bits.length));
	}

	/**
	 * Reads the flags from the stream.
	 */
	public KerberosFlags(DerInputStream in) throws IOException {
		this(in.getUnalignedBitString());
	}

	public boolean get(int flag) {
		return bits[flag];
	}

	public void set(int flag, boolean value) {
		bits[flag] = value;
	}

	public boolean[] toBooleanArray() {
		return bits.clone();
	}

	public byte[] asn1Encode() throws IOException {
		return new DerOutputStream().putUnalignedBitString(bits).toByteArray();
	}
}
