package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.util.Date;

/**
 * A Kerberos time (RFC 4120 5.2.3): a GeneralizedTime with whole seconds, kept here
 * in milliseconds, with the microseconds that some messages carry beside it.
 */
public class KerberosTime {

	private final long time;

	private final int microSeconds;

	public KerberosTime(long time) {
		this.time = time;
		this.microSeconds = (int) (time % 1000) * 1000;
	}

	/**
	 * Constructs the current time.
	 *
	 * @param initToNow must be true
	 */
	public KerberosTime(boolean initToNow) {
		this(System.currentTimeMillis());
	}

	/**
	 * Reads a KerberosTime from the stream.
	 */
	public KerberosTime(DerInputStream in) throws IOException {
		this(in.getGeneralizedTime().getTime());
	}

	public long getTime() {
		return time;
	}

	public int getMicroSeconds() {
		return microSeconds;
	}

	public Date toDate() {
		return new Date(time);
	}

	public byte[] asn1Encode() throws IOException {
		DerOutputStream out = new DerOutputStream();
		out.putGeneralizedTime(new Date(time));
		return out.toByteArray();
	}

	@Override
	public String toString() {
		return new Date(time).toString();
	}
}
