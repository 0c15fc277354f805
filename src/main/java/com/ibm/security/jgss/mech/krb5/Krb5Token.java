/*
 * Frames and unframes Kerberos v5 GSS tokens and holds the byte and key helpers their concrete
 * subclasses share. wrapToken puts a header carrying the Kerberos mechanism OID in front of a
 * mechanism token. extractMechToken and readMechToken parse that header back, from a byte range or
 * from a stream, and refuse tokens framed for any other mechanism. Static helpers convert ints to
 * and from little-endian and big-endian bytes and build DES or AES secret keys. Failures surface
 * through I18NException, using messages from a string table filled once at class load.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.crypto.provider.AESKeySpec;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

abstract class Krb5Token {
	/**
         * regular 2 byte filler header.
         */
        static final byte[] FILLER_PAIR = new byte[]{-1, -1};

        /**
         * regular 1 byte flags masks
         */
        static final byte FLAG_NONE = 0;
        static final byte FLAG_ALL = -1;

        static final int OFFSET_0 = 0;
        static final int OFFSET_2 = 2;
        static final int OFFSET_4 = 4;
        static final int OFFSET_6 = 6;

        // token ids
        protected static byte[] ID_ONE = new byte[]{(byte) 0x01};
        protected static byte[] ID_TWO = new byte[]{(byte) 0x02};
        protected static byte[] ID_FOUR = new byte[]{(byte) 0x04};

        static final int TYPE_ONE = 0x01;
        static final int TYPE_TWO = 0x02;
        static final int TYPE_THREE = 0x03;

        static final int BLOCK_LEN = 8;
        static final int HASH_LEN = 8;
        static final int PAD_LEN = 8;
        static final int KEY_LEN = 16;

	protected static Debug debug = new Debug();
	/**
	 * Starts null; nothing in this class reads or assigns it.
	 */
	protected EncryptionKey key = null;

	byte[] wrapToken(byte[] tokenNoMech) throws GSSException {
		// The header carries the Kerberos mechanism OID ahead of tokenNoMech, and asn1Encode
		// yields the framed bytes that extractMechToken and readMechToken take apart.
		TokenHeader token = new TokenHeader(GSSManagerImpl.MECH_TYPE_KRB5, tokenNoMech);

		return token.asn1Encode();

	} // wrapToken end

	static byte[] extractMechToken(byte[] input, int offset, int len)
			throws GSSException {
		TokenHeader token = null;

		try {
			// Only the len bytes starting at offset are copied, so the header parse sees just this
			// token; an out-of-range offset or len throws from arraycopy and ends in the generic
			// catch below as FAILURE.
			byte[] in = new byte[len];
			System.arraycopy(input, offset, in, 0, len);
			token = new TokenHeader(in, true);
			// during the initial token exchange every token brings in its own
			// mech oid
			Oid mech = token.getMechanism();
			// A token framed for any other mechanism is refused as DEFECTIVE_TOKEN, with the found
			// OID and the expected OID as message arguments.
			if (!mech.equals(GSSManagerImpl.MECH_TYPE_KRB5)) {
				String[] args = { mech.toString(), GSSManagerImpl.MECH_TYPE_KRB5.toString() };
				I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
						strings[4], args);
			}

			return token.getMechToken();

		} catch (GSSException e) {
			// Rethrown as is, so the mechanism check keeps its DEFECTIVE_TOKEN code instead of
			// being turned into FAILURE by the next catch.
			throw e;

		} catch (Exception e) {
			String[] args = { e.toString() };
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					strings[5], args);
			return null;
		}
	} // extractMechToken end

	static byte[] readMechToken(InputStream is) throws GSSException {
		TokenHeader token = null;

		try {
			// The header is read straight from the stream; the mechanism check and error mapping
			// match extractMechToken.
			token = new TokenHeader(is, true);

			// during the initial token exchange every token brings in its own
			// mech oid
			Oid mech = token.getMechanism();
			if (!mech.equals(GSSManagerImpl.MECH_TYPE_KRB5)) {
				String[] args = { mech.toString(), GSSManagerImpl.MECH_TYPE_KRB5.toString() };
				I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
						strings[8], args);
			}

			return token.getMechToken();

		} catch (GSSException e) {
			throw e;

		} catch (Exception e) {
			String[] args = { e.toString() };
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					strings[9], args);
			return null;
		}
	} // readMechToken end

	static byte[] toLittleEndianBytes(int data, int size) {

		// Sizes above 4 or below 0 become 4, and size 0 returns null. Example: data 0x01020304
		// with size 2 gives {0x04, 0x03}, lowest byte first.
		if (size > 4 || size < 0)
			size = 4;

		if (size == 0)
			return null;

		byte[] result = new byte[size];

		for (int i = 0; i < size; i++) {
			result[i] = (byte) (data & 0xFF);
			data = data >>> 8;
		}

		return result;
	} // toLittleEndianBytes end

	static byte[] toLittleEndianBytes(int data) {
		return toLittleEndianBytes(data, 4);
	} // toLittleEndianBytes end

	static void writeLittleEndian(int data, byte[] dst, int offset) {

		// Always writes four bytes, dst[offset] through dst[offset+3], lowest byte first, so dst
		// must have room past offset.
		for (int i = 0; i < 4; i++) {
			dst[i + offset] = (byte) (data & 0xFF);
			data = data >>> 8;
		}
	} // writeLittleEndian end

	static int readLittleEndianInt(byte[] data) {

		int result = 0;
		int i = 4;

		// Walks from data[3] down to data[0], so data[3] ends up most significant: {0x04, 0x03,
		// 0x02, 0x01} reads as 0x01020304.
		while (--i >= 0)
			result = result << 8 | (data[i] & 0xFF);

		return result;
	} // readLittleEndianInt end

	static int readLittleEndianInt(byte[] data, int len) {

		int result = 0;
		int i;
		// At most four bytes are read; len 2 on {0x04, 0x03} gives 0x0304, and a len of zero or
		// less leaves the loop unrun and returns 0.
		if (len <= 4) {
			i = len;
		} else {
			i = 4;
		}

		while (--i >= 0)
			result = result << 8 | (data[i] & 0xFF);

		return result;
	} // readLittleEndianInt end

	static SecretKey makeDesKey(byte[] bytes) throws GSSException {

		SecretKey result = null;

		try {
			// The algorithm name and the failure message come from the strings table; any factory
			// or key-spec error is reported as a FAILURE GSSException.
			SecretKeyFactory factory = SecretKeyFactory.getInstance(strings[10]);
			result = factory.generateSecret(new DESKeySpec(bytes));
		} catch (Exception e) {
			String[] args = { e.toString() };
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[11],
					args);
		}

		return result;

	} // makeDesKey end

	static SecretKey makeAesKey(byte[] bytes) throws GSSException {

		SecretKey result = null;

		try {
			// Follows the same pattern as makeDesKey, but with AESKeySpec and its own table
			// entries.
			SecretKeyFactory factory = SecretKeyFactory.getInstance(strings[1]);
			result = factory.generateSecret(new AESKeySpec(bytes));
		} catch (Exception e) {
			String[] args = { e.toString() };
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[0],
					args);
		}

		return result;

	} // makeAesKey end

	static void writeBigEndian(int data, byte[] dst) {

		if (dst == null) {
			I18NException.throwIllegalArgumentException(strings[3]);
		}

		// Only the first four bytes of dst are written; any later bytes are left as they were.
		if (dst.length < 4) {
			I18NException.throwIllegalArgumentException(strings[2],
					new Integer[]{new Integer(4)});
		}

		// Most significant byte first: 0x01020304 gives {1, 2, 3, 4}, the reverse order of
		// writeLittleEndian.
		dst[0] = (byte) ((data >>> 24) & 0xFF);
		dst[1] = (byte) ((data >>> 16) & 0xFF);
		dst[2] = (byte) ((data >>> 8) & 0xFF);
		dst[3] = (byte) ((data >>> 0) & 0xFF);
	} // writeBigEndian end

	static int readBigEndianInt(byte[] data) {

		if (data == null) {
			I18NException.throwIllegalArgumentException(strings[6]);
		}

		if (data.length < 4) {
			I18NException.throwIllegalArgumentException(strings[7],
					new Integer[]{new Integer(4)});
		}

		// Bytes 0 to 3 are read with the first as most significant; bytes past index 3 are
		// ignored.
		return (((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16)
				| ((data[2] & 0xFF) << 8) | ((data[3] & 0xFF) << 0));

	} // readBigEndianInt end

	protected static final int SUB_CODE_15 = 15;
	protected static final int SUB_CODE_0 = 0;
	protected static final int SUB_CODE_13 = 13;
	protected static final int SUB_CODE_ZERO = 0;
	protected static final int SUB_CODE_X = 0;
	protected static final int SUB_CODE_22 = 22;
	protected static final int SUB_CODE_23 = 23;
	protected static final int SUB_CODE_24 = 24;
	protected static final int SUB_CODE_25 = 25;
	
    abstract byte[] toToken() throws GSSException;

    abstract Krb5Token copy() throws GSSException;
    private static final String strings[];
    
    static 
    {
        // Filled once at class load through decode; every index used above must stay below these
        // twelve entries.
        String as[] = new String[12];
        for (int index = 0; index < as.length; index++)
        {
            as[index] = decode("");
        }
        strings = as;
    }

    /*
     * Strings are stored XOR-masked with a repeating five-value key.
     */
    private static String decode(String masked)
    {
        char ac[] = masked.toCharArray();
        for (int pos = 0; pos < ac.length; pos++)
        {
            int mask;
            switch (pos % 5)
            {
                case 0:
                    mask = 43;
                    break;
                case 1:
                    mask = 48;
                    break;
                case 2:
                    mask = 124;
                    break;
                case 3:
                    mask = 115;
                    break;
                default:
                    mask = 74;
                    break;
            }
            ac[pos] = (char) (ac[pos] ^ mask);
        }
        // Interned, so equal decoded strings share one instance.
        return new String(ac).intern();
    }
}
