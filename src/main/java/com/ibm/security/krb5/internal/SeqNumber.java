package com.ibm.security.krb5.internal;

/**
 * The sequence number of a stream of application messages: the number that the next
 * message carries.
 */
public class SeqNumber {

	private int number;

	public SeqNumber(int first) {
		number = first;
	}

	public synchronized int current() {
		return number;
	}

	/**
	 * Moves on to the number of the following message and returns it.
	 */
	public synchronized int step() {
		return ++number;
	}
}
