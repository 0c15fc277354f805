/*
 * Holds a copy of a GSS channel binding and turns it into a byte sequence that is hashed and
 * compared with a hash received from a peer. marshal must run before computeHash, which fails with
 * UNAVAILABLE otherwise. verify runs both on demand and caches their results in marshalled and
 * hash, so later changes to the address or data fields are not reflected. zeroHash supplies
 * sixteen zero bytes, and equals compares the three parts field by field.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.HostAddress;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;

class MD5ChannelBinding extends ChannelBinding {
	/**
	 * Cached result of the last marshal call; null until marshal runs.
	 */
	private byte marshalled[] = null;
	/**
	 * Cached digest of marshalled; set by computeHash and reused by verify.
	 */
	private byte hash[] = null;

	HostAddress initiator = null;

	HostAddress acceptor = null;

	byte applicationData[] = null;

	/**
	 * Four zero bytes written wherever a length or an absent address type has no value.
	 */
	final static byte zeroAddress[] = { 0x00, 0x00, 0x00, 0x00 };

	private static Debug debug;
	private static final String[] strings;
	static {
		// XOR-decodes the message table
		String[] encoded = { "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];

		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();

			for (int i = 0; i < chars.length; i++) {
				// Each character is XORed with a key that cycles through five values by position.
				chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 32 : i % 5 == 1 ? 18 : i % 5 == 2 ? 96 : i % 5 == 3 ? 110 : 38));
			}

			decoded[n] = new String(chars).intern();
		}

		strings = decoded;
		debug = new Debug();
	}

	MD5ChannelBinding(ChannelBinding cb) {

		super(cb.getInitiatorAddress(), cb.getAcceptorAddress(), cb
				.getApplicationData());

		// Wraps each address in a HostAddress so marshal can read its type and raw bytes.
		initiator = new HostAddress(cb.getInitiatorAddress());

		acceptor = new HostAddress(cb.getAcceptorAddress());

		byte[] data = cb.getApplicationData();

		// The array is copied, so changes to the caller's array after construction do not alter
		// what is marshalled; null data stays null.
		if (data != null) {
			applicationData = new byte[data.length];
			System.arraycopy(data, 0, applicationData, 0, data.length);
		}
	}

	/**
	 * Writes the initiator and then the acceptor, each as address type, length and address bytes,
	 * and then the application data as length and bytes. Numbers use
	 * Krb5Token.toLittleEndianBytes, so three bytes of data become the little-endian form of 3
	 * followed by those bytes. Each call rebuilds the cache and replaces it.
	 */
	byte[] marshal() {
		byte[] tmp;
		ByteArrayOutputStream marshalled = new ByteArrayOutputStream();

		if (initiator != null) {
			tmp = Krb5Token.toLittleEndianBytes(initiator.addrType);
			marshalled.write(tmp, 0, tmp.length);

			if (initiator.address != null) {
				tmp = Krb5Token.toLittleEndianBytes(initiator.address.length);
				marshalled.write(tmp, 0, tmp.length);
				marshalled.write(initiator.address, 0, initiator.address.length);
			} else {
				// With a type but no address bytes, one zero block stands for the length and no
				// address bytes follow.
				marshalled.write(zeroAddress, 0, zeroAddress.length);
			}
		} else {
			// A missing address writes two zero blocks, one for the type and one for the length.
			marshalled.write(zeroAddress, 0, zeroAddress.length);
			marshalled.write(zeroAddress, 0, zeroAddress.length);
		}

		// acceptor address sequence

		if (acceptor != null) {
			tmp = Krb5Token.toLittleEndianBytes(acceptor.addrType);
			marshalled.write(tmp, 0, tmp.length);

			if (acceptor.address != null) {
				tmp = Krb5Token.toLittleEndianBytes(acceptor.address.length);
				marshalled.write(tmp, 0, tmp.length);
				marshalled.write(acceptor.address, 0, acceptor.address.length);
			} else {
				marshalled.write(zeroAddress, 0, zeroAddress.length);
			}
		} else {
			marshalled.write(zeroAddress, 0, zeroAddress.length);
			marshalled.write(zeroAddress, 0, zeroAddress.length);
		}

		// application data sequence

		if (applicationData != null) {
			tmp = Krb5Token.toLittleEndianBytes(applicationData.length);
			marshalled.write(tmp, 0, tmp.length);
			marshalled
					.write(applicationData, 0, applicationData.length);
		} else {
			// Missing application data is written as a zero length.
			marshalled.write(zeroAddress, 0, zeroAddress.length);
		}

		this.marshalled = marshalled.toByteArray();

		debug.out(Debug.OPTS_CAT_MARSHAL, strings[0]);

		debug.out(Debug.OPTS_CAT_MARSHAL, this.marshalled);

		return this.marshalled;
	}

	/**
	 * Digests the marshalled bytes, checks that the digest is 16 bytes long, stores it in hash and
	 * returns it. Any non-GSS exception, such as an unknown algorithm, is reported as FAILURE with
	 * the exception text.
	 */
	byte[] computeHash() throws GSSException {
		try {
			if (marshalled == null)
				I18NException.throwGSSException(GSSException.UNAVAILABLE,
						0, strings[1]);
		} catch (GSSException e) {
			throw e;
		}

		try {
			MessageDigest md5 = MessageDigest
					.getInstance(strings[2]);

			try {
				md5.update(marshalled);
				hash = md5.digest();
				
				if(hash.length != 16) {
					hash = null;
					
					I18NException.throwGSSException(GSSException.FAILURE, 0,
							strings[5], new Integer[] {new Integer(hash.length),
								new Integer(16)});
				}
			} catch (GSSException e) {
				throw e;
			}

			debug.out(Debug.OPTS_CAT_MARSHAL, strings[3]);
			debug.out(Debug.OPTS_CAT_MARSHAL, hash);

			return hash;
		} catch (GSSException e) {
			throw e;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					strings[4], new String[] {e.toString()});
		}
		return null;
	}

	static byte[] zeroHash() {
		// Each call returns a fresh array, so a caller can change it without affecting other
		// callers.
		byte[] zeroHash = new byte[16];

		for (int x = 0; x < zeroHash.length; x++)
			zeroHash[x] = 0;

		debug.out(Debug.OPTS_CAT_MARSHAL, strings[7]);

		return zeroHash;
	}

	/**
	 * A null received hash fails with FAILURE before any marshalling. Otherwise the marshalled
	 * bytes and hash are built only if absent and then compared byte for byte, so arrays of
	 * different lengths are unequal.
	 */
	private boolean verify(byte recievedHash[]) throws GSSException {
		try {
			if (recievedHash == null)
				I18NException.throwGSSException(GSSException.FAILURE, 0,
						strings[6]);
		} catch (GSSException e) {
			throw e;
		}

		if (marshalled == null)
			marshal();

		try {
			if (hash == null)
				computeHash();
		} catch (GSSException e) {
			throw e;
		}

		return Arrays.equals(this.hash, recievedHash);
	}

	/**
	 * A null binding counts as verified, so the call returns true whatever hash arrives; otherwise
	 * the result is that binding's verify.
	 */
	protected static boolean verifyAgainst(MD5ChannelBinding recievedCB,
			byte recievedHash[]) throws GSSException {

		boolean verified = true;

		if (recievedCB != null)
			verified = recievedCB.verify(recievedHash);

		return verified;
	}
	
	/**
	 * Compares the application data, then the initiator, then the acceptor, and stops at the first
	 * mismatch; two nulls count as a match. Other object types fall back to ChannelBinding.equals,
	 * and any exception during comparison gives false.
	 */
	@Override
	public boolean equals(Object other) {
		boolean equals = true;
		try {
			if (other != null && other instanceof MD5ChannelBinding) {
				MD5ChannelBinding recieved = (MD5ChannelBinding) other;
	
				if (!Arrays.equals(applicationData,
						(recieved.applicationData))) {
					equals = false;
				}
	
				// initator address sequence
				else if (!((initiator == null && recieved.initiator == null) || (initiator != null && initiator
						.equals(recieved.initiator)))) {
					equals = false;
				}
	
				// acceptor address sequence
				else if (!((acceptor == null && recieved.acceptor == null) || (acceptor != null && acceptor
						.equals(recieved.acceptor)))) {
					equals = false;
				}
				return equals;
			}
	
			return super.equals(other);
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Returns the stored HostAddress itself, so the caller shares it with this binding.
	 */
	HostAddress getInitiatorHostAddress(){
		return initiator;
	}
}
