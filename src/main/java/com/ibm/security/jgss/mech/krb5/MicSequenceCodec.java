/*
 * Builds and checks the 8-byte sequence field of a MIC token. computeMic puts a sequence number
 * and a direction marker into 8 bytes and encrypts them with a key derived from the stored key and
 * seed. verifyMic reverses this and returns the number. Both methods derive the key the same way
 * from fields set once in the constructor, so each instance is tied to one key, seed and role. The
 * marker fills bytes 4 to 7: 0x00 when sent by the initiator, 0xFF otherwise.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.SeqNumCipher;

import java.util.Arrays;

import org.ietf.jgss.GSSException;

class MicSequenceCodec {

    /**
     * True on the initiator side; it selects the marker computeMic writes and the opposite marker
     * verifyMic expects.
     */
    private boolean initiator;
    /**
     * Holds the caller's array itself, not a copy, and feeds every key derivation.
     */
    private byte[] seed;
    private EncryptionKey key;

    /**
     * Used as the third DerivedKey argument and as the initiator's marker byte.
     */
    private static final int zero = 0;
    private Debug debug = new Debug();

    /*
     * Keep the many literal String constants in one place.
     * They are stored masked and unmasked once at class load.
     */
    private static final String strings[];

    static {
	String[] encoded = {
	    "", "", "", "", "", "", "", "", "", "", "", ""
	};
	strings = new String[encoded.length];
	// Each entry is unmasked once here, and the methods below use fixed indexes into it, so
	// reordering entries changes which message each method gets.
	for (int i = 0; i < encoded.length; i++)
	    strings[i] = decode(encoded[i]);
    }

    /*
     * Reverses the repeating five-value XOR mask on a stored string.
     */
    private static String decode(String s)
    {
	char[] chars = s.toCharArray();
	for (int i = 0; i < chars.length; i++) {
	    int mask;
	    // The mask is chosen by character position modulo 5; for example, character 7 uses the
	    // case-2 mask because 7 % 5 is 2.
	    switch (i % 5) {
	    case 0:
		mask = 77;
		break;
	    case 1:
		mask = 13;
		break;
	    case 2:
		mask = 70;
		break;
	    case 3:
		mask = 98;
		break;
	    default:
		mask = 29;
		break;
	    }
	    chars[i] = (char) (chars[i] ^ mask);
	}
	// Interned, so equal texts share one pooled instance.
	return new String(chars).intern();
    }

    MicSequenceCodec(boolean initiator, byte[] seed, EncryptionKey key)
    {
	// The key is checked before the seed, so when both are null the key message is reported.
	if (key == null)
	    I18NException.throwIllegalArgumentException(strings[1]);
	if (seed == null)
	    I18NException.throwIllegalArgumentException(strings[0]);
        this.initiator = initiator;
        this.seed = seed;
        this.key = key;
    }
                            
    byte[] computeMic(int seqNumber) throws GSSException
    {
        byte[] encodedSeq = null;
        try {
	    // Encode
	    encodedSeq = new byte[8]; 
	    Krb5Token.writeBigEndian(seqNumber, encodedSeq);
	    // 0xFF cast to byte is -1. Arrays.fill then overwrites bytes 4 to 7 with the marker, so an
	    // initiator's output ends in 00 00 00 00 and an acceptor's in FF FF FF FF.
	    int end = 0xFF; // init to 0xFF (-1)
	    if (initiator == true)
		end = zero;
	    Arrays.fill(encodedSeq, 4, encodedSeq.length, (byte)end);
            debug.out(Debug.OPTS_CAT_MARSHAL,
                strings[3] + seqNumber + strings[5] + initiator);
            debug.out(Debug.OPTS_CAT_MARSHAL, encodedSeq);
	    // A fresh derived key is built on each call, with the same arguments verifyMic uses, so
	    // both methods of one codec agree.
	    DerivedKey derivedKey = new DerivedKey(key, seed, zero);
	    byte[] encrKey = derivedKey.derive();

	    // true selects the encrypting direction; verifyMic passes false.
	    encodedSeq = SeqNumCipher.crypt(encrKey, encodedSeq, true);

	    // If the cipher returns more than 8 bytes, only the first 8 are kept; fewer is a FAILURE
	    // reporting the actual and expected lengths.
	    if (encodedSeq.length > 8) {
		byte[] tmp = new byte[8];
		System.arraycopy(encodedSeq, 0, tmp, 0, 8);
		encodedSeq = tmp;
	    } else if (encodedSeq.length < 8) {
		Integer[] values = new Integer[2];
		values[0] = new Integer(encodedSeq.length);
		values[1] = new Integer(8);
		I18NException.throwGSSException(GSSException.FAILURE, 0, strings[2], values);
	    }
            debug.out(Debug.OPTS_CAT_MARSHAL, strings[6]);
            debug.out(Debug.OPTS_CAT_MARSHAL, encodedSeq);
	    return encodedSeq;
	} catch (GSSException gsse) {
	    throw gsse;
	} catch (Exception e) {
	    String exceptionMessage = e.toString();
	    String[] infoMessage = new String[1];
	    infoMessage[0] = exceptionMessage;
	    I18NException.throwGSSException(GSSException.FAILURE, 0, strings[4], infoMessage);
	}
	return null;
    }

    int verifyMic(byte[] mic) throws GSSException
    {
	// Decode
        try {
	    DerivedKey derivedKey = new DerivedKey(key, seed, zero);
	    byte[] encrKey = derivedKey.derive();

	    byte[] decodedSeqNum     =
			SeqNumCipher.crypt(encrKey, mic, false);

	    if (decodedSeqNum.length > 8) {
		byte[] tmp = new byte[8];
		System.arraycopy(decodedSeqNum, 0, tmp, 0, 8);
		decodedSeqNum = tmp;
	    } else if (decodedSeqNum.length < 8) {
		Integer[] values = new Integer[2];
		values[0] = new Integer(decodedSeqNum.length);
		values[1] = new Integer(8);
		I18NException.throwGSSException(GSSException.FAILURE, 0, strings[8], values);
	    }
           
	    debug.out(Debug.OPTS_CAT_MARSHAL, strings[10]);
            debug.out(Debug.OPTS_CAT_MARSHAL, decodedSeqNum);
                                           
            // The expected marker is the peer's. A local initiator checks tokens written by an
            // acceptor, which used 0xFF, so it expects -1, because a byte 0xFF sign-extends to -1.
            // An acceptor expects the initiator's 0.
            int end = -1;
	    if (!initiator) {
		end = zero;
	    }
	    for (int i = 4; i < 8; i++) {
		// Any mismatch in bytes 4 to 7 raises BAD_MIC, which the catch below rethrows unchanged.
		if (decodedSeqNum[i] != end) {
		    I18NException.throwGSSException(GSSException.BAD_MIC, 0,
				    strings[11]);
		}
	    }
            // The number is read big-endian only after the marker check passes.
            int result = Krb5Token.readBigEndianInt(decodedSeqNum);

            debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[7] + result);
	    return result;
	} catch (GSSException gsse) {
	    throw gsse;
	} catch (Exception e) {
	    String exceptionMessage = e.toString();
	    String[] infoMessage = new String[1];
	    infoMessage[0] = exceptionMessage;
	    I18NException.throwGSSException(GSSException.FAILURE, 0, strings[9], infoMessage);
	}
	return -1;
    }

}
