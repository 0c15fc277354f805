package com.ibm.security.krb5.internal.ccache;

/**
 * The header record of a version 0x0504 cache file: what was left of the header length, the
 * last tag read and, from a tag 1 record, the KDC time offset in seconds and microseconds.
 */
public class DefaultPrincipal {

	final int remainingLength;

	final int lastTag;

	final Integer timeOffset;

	final Integer usecOffset;

	DefaultPrincipal(int remainingLength, int lastTag, Integer timeOffset, Integer usecOffset) {
		this.remainingLength = remainingLength;
		this.lastTag = lastTag;
		this.timeOffset = timeOffset;
		this.usecOffset = usecOffset;
	}
}
