/*
 * Builds and parses the 16-byte header of a wrap token and holds the state that the concrete token
 * classes share. The static create methods pick a concrete class from the key's encryption type:
 * WrapToken2 to produce a token from a byte range, InputWrapToken to read one from a stream. The
 * constructors check the mode, key and message properties before any header work. Subclasses
 * supply append and finish, and use buildHeader or parseHeader and the checksum helpers to lay out
 * or take apart the header.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

abstract class Krb5WrapToken extends Krb5Token {
	protected static final byte[] TOK_ID;
	/**
	 * Defaults to a single zero byte; the constructor replaces it only when a non-null flags array
	 * is passed, and parseHeader overwrites it with the flag byte read from the token.
	 */
	protected byte[] flags = { 0 };

	// Message strings are XOR-encoded and decoded once at class load.
	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		String[] decrypted = new String[17];
		for (int pos = 0; pos < encoded.length; pos++) {
			char[] arr = encoded[pos].toCharArray();
			int len = arr.length;
			int i = 0;
			while (i < len) {
				int key;
				switch (i % 5) {
				case 0:
					key = 102;
					break;
				case 1:
					key = 8;
					break;
				case 2:
					key = 73;
					break;
				case 3:
					key = 37;
					break;
				default:
					key = 101;
					break;
				}
				arr[i] = (char) (arr[i] ^ key);
				i += 1;
			}
			decrypted[pos] = new String(arr).intern();
		}
		strings = decrypted;
		// Both header builders and parseHeader use this two-byte identifier, and parseHeader
		// rejects any token whose first two bytes differ from it.
		TOK_ID = new byte[] { 4, 4 };
	}

	protected static final byte[] filler;
	protected int seqNumber;
	protected MessageProp msgProp;
	protected boolean confidential = true;
	protected byte[] payload = null;
	protected byte[] checksum = null;
	protected int mode;

	static {
		// Five bytes of -1 placed after the flags in each built header; parseHeader skips these
		// bytes without checking them.
		byte[] arr = new byte[5];
		arr[0] = -1;
		arr[1] = -1;
		arr[2] = -1;
		arr[3] = -1;
		arr[4] = -1;
		filler = arr;
	}

	/**
	 * Only encryption types 17 and 18 give a token; any other type goes to throwGSSException with
	 * BAD_QOP and the type as its argument.
	 */
	static Krb5WrapToken create(int mode, byte[] data, int offset, int length,
			MessageProp msgProp, int seqNumber, boolean confidential, EncryptionKey key,
			byte[] flags) throws GSSException {
		int etype = key.getEType();
		switch (etype) {
		case 17:
		case 18:
			return new WrapToken2(mode, data, offset, length, msgProp, seqNumber,
					confidential, key, flags);
		}
		I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings[16],
				new Integer[] { new Integer(etype) });
		return null;
	}

	static Krb5WrapToken create(int mode, InputStream in, MessageProp msgProp,
			int seqNumber, boolean confidential, EncryptionKey key, byte[] flags)
			throws GSSException {
		int etype = key.getEType();
		switch (etype) {
		case 17:
		case 18:
			return new InputWrapToken(mode, in, msgProp, seqNumber, confidential,
					key, flags);
		}
		I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings[15],
				new Integer[] { new Integer(etype) });
		return null;
	}

	protected Krb5WrapToken(int mode, MessageProp msgProp, int seqNumber, boolean confidential,
			EncryptionKey key, byte[] flags) throws GSSException {
		// Modes other than 1, 2 or 3 are reported as FAILURE; a null key or null msgProp is
		// reported next, before any field is set.
		if ((mode == 1) || (mode == 2)
				|| (mode == 3))
			this.mode = mode;
		else {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[14],
					new Integer[] { new Integer(mode) });
		}
		if (key == null) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[12]);
		}
		if (msgProp == null) {
			I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings[13]);
		}
		this.msgProp = msgProp;
		this.seqNumber = seqNumber;
		this.confidential = confidential;
		this.key = key;
		if (flags != null)
			this.flags = flags;
	}

	protected Krb5WrapToken(int mode, MessageProp msgProp, int seqNumber, boolean confidential,
			EncryptionKey key, byte[] payload, byte[] checksum, byte[] flags)
			throws GSSException {
		this(mode, msgProp, seqNumber, confidential, key, flags);
		this.payload = payload;
		this.checksum = checksum;
	}

	/**
	 * With the default one-byte flags, the identifier fills bytes 0–1, the flag byte 2, the filler
	 * 3–7, and the encoded sequence number starts at byte 8. An arraycopy throws
	 * IndexOutOfBoundsException if the flags and sequence bytes together do not fit in the
	 * remaining 14 bytes.
	 */
	protected byte[] buildHeader() throws GSSException {
		byte[] header = new byte[16];
		int offset = 0;
		int length = TOK_ID.length;
		System.arraycopy(TOK_ID, 0, header, 0, length);
		offset += length;
		length = this.flags.length;
		System.arraycopy(this.flags, 0, header, offset, length);
		offset += length;
		length = filler.length;
		System.arraycopy(filler, 0, header, offset, length);
		offset += length;
		// The sequence number is encoded with the confidential flag and the key, so both must be
		// set before the header is built.
		byte[] seqBytes = new SeqNumberCodec().encodeSeqNumber(this.seqNumber, confidential, key);

		length = seqBytes.length;
		System.arraycopy(seqBytes, 0, header, offset, length);
		offset += length;
		return header;
	}

	protected void writeHeader(ByteArrayOutputStream out) throws GSSException {
		if (out == null) {
			I18NException.throwIllegalArgumentException(strings[1]);
		}
		byte[] header = buildHeader();
		out.write(header, 0, header.length);
	}

	/**
	 * Expects at least 16 bytes; a shorter token makes the first arraycopy throw. The flag byte is
	 * read from offset 2, the five filler bytes are skipped, and the eight bytes at offsets 8–15
	 * are returned as the sequence field.
	 */
	protected TokenParts parseHeader(byte[] token) throws Exception {
		byte[] header = new byte[16];
		System.arraycopy(token, 0, header, 0, 16);

		int offset = 0;
		int length = TOK_ID.length;
		byte[] field = new byte[length];
		System.arraycopy(token, offset, field, 0, length);

		if (!Arrays.equals(field, TOK_ID)) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, strings[9]);
		}
		offset += length;
		length = 1;
		field = new byte[length];
		System.arraycopy(token, offset, field, 0, length);
		this.flags = field;
		offset += length;
		offset += filler.length;
		length = 8;
		field = new byte[length];
		System.arraycopy(token, offset, field, 0, length);
		offset += length;
		// The checksum starts at offset 16. For types 17 and 18 it covers bytes 16–27 (12 bytes);
		// for other types it covers bytes 16–23 (8 bytes).
		int checksumLength = 0;
		int etype = this.key.getEType();
		switch (etype) {
		case 17:
			checksumLength = 12;
			break;
		case 18:
			checksumLength = 12;
			break;
		default:
			checksumLength = 8;
		}
		// Checks that the token holds the whole checksum before it is copied, so a token of 20
		// bytes with type 17 fails here, because 16 + 12 = 28.
		if (offset + checksumLength > token.length) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[10]);
		}
		byte[] checksumBytes = new byte[checksumLength];
		System.arraycopy(token, offset, checksumBytes, 0, checksumLength);
		offset += checksumLength;
		return new TokenParts(etype, header, field, checksumBytes, this.flags);
	}

	/**
	 * The payload and the checksum below are returned only in mode 3; in any other mode they are
	 * reported as UNAVAILABLE with the mode.
	 */
	byte[] getPayload() throws GSSException {
		if (this.mode == 3) {
			return this.payload;
		}
		I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[0],
				new Integer[] { new Integer(this.mode) });
		return null;
	}

	int getSeqNumber() {
		return this.seqNumber;
	}

	MessageProp getMessageProp() {
		return this.msgProp;
	}

	byte[] getChecksum() throws GSSException {
		if (this.mode == 3) {
			return this.checksum;
		}
		I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[11],
				new Integer[] { new Integer(this.mode) });
		return null;
	}

	abstract void append(byte[] data, int offset, int length) throws GSSException;

	abstract byte[] finish() throws GSSException;

	/**
	 * Passes through to computeChecksum, giving subclasses one point to override; the key usage
	 * and flag go to Krb5Checksum unchanged.
	 */
	protected byte[] checksum(byte[] firstPart, byte[] secondPart, EncryptionKey key,
			int usage, boolean flag) throws GSSException {
		return computeChecksum(firstPart, secondPart, key, usage, flag);
	}

	protected byte[] computeChecksum(byte[] firstPart, byte[] secondPart, EncryptionKey key,
			int usage, boolean flag) throws GSSException {
		Krb5Checksum krb5Checksum = new Krb5Checksum(firstPart, secondPart, key,
				flag, usage);

		byte[] result = krb5Checksum.calculate();

		// When unmarshal debugging is on, writes the thread name, both inputs, the result and the
		// usage, in that order.
		if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
			debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[5] + Thread.currentThread().getName() + strings[4]);

			debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[8]);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, firstPart);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[3]);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, secondPart);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[7]);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, result);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[2] + usage);
		}

		return result;
	}

	private static final String[] strings;
}
