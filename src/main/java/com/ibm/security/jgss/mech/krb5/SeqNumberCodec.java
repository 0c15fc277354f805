/*
 * Converts a sequence number to the 8-byte sequence field of a token and back, choosing the cipher
 * from the key's encryption type. The encrypt and decrypt methods share one layout: the number is
 * written little-endian and bytes 4 to 7 hold a direction marker. Type 16 then uses triple DES
 * with the seed's first 8 bytes as IV, types 17 and 18 use no cipher, and other types use a named
 * Cipher transformation with a DES key. encodeSeqNumber and decodeSeqNumber only convert between
 * number and bytes, with no marker and no cipher. Key, seed and role arrive as arguments, so
 * instances hold only debug helpers.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;

class SeqNumberCodec {

    private Debug debug = new Debug();    
    /**
     * Formats byte arrays as hex for debug lines.
     */
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();

    /*
     * Keep the many literal String constants in one place.
     * They are stored masked and unmasked once at class load.
     */
    private static final String strings[];

    static {
	String[] encoded = {
	    "", "", "", "", "", "", "", "", "",
	    "", "", "", "", "", "", "", ""
	};
	strings = new String[encoded.length];
	// Same unmasking scheme as the MIC codec but with its own five masks. The methods below use
	// fixed indexes into this array.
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
	    switch (i % 5) {
	    case 0:
		mask = 60;
		break;
	    case 1:
		mask = 124;
		break;
	    case 2:
		mask = 56;
		break;
	    case 3:
		mask = 14;
		break;
	    default:
		mask = 103;
		break;
	    }
	    chars[i] = (char) (chars[i] ^ mask);
	}
	return new String(chars).intern();
    }

    byte[] encryptSeqNumber(
			int seqNumber,
			boolean initiator,
			byte[] seed,
			EncryptionKey key)
	    throws GSSException
    {
	try {
	    // Encode
	    byte[] encodedSeq = new byte[8]; 

	    // Bytes 4 to 7 are then overwritten with the marker: 0 from the initiator, 0xFF (byte -1)
	    // otherwise.
	    Krb5Token.writeLittleEndian(seqNumber, encodedSeq, 0);
	    int end = 0xFF; // init to -1
	    if (initiator == true)
		end = 0;
	    for (int i = 4; i < 8; i++) {
		encodedSeq[i] = (byte) end;
	    }
            debug.out(Debug.OPTS_CAT_MARSHAL,
                strings[8] + seqNumber); 
            debug.out(Debug.OPTS_CAT_MARSHAL, encodedSeq);
	    byte[] encryptedSeq = null;

	    // Encrypt
	    if (key.getEType() == 16) { // des3-cbc-hmac-sha1-kd
		// Type 16 goes through des3Encrypt, which requires a seed of at least 8 bytes.
		encryptedSeq = des3Encrypt(encodedSeq, key.getBytes(), seed,
							Cipher.ENCRYPT_MODE);
	    }
	    else if (key.getEType() == 17	// aes128-cts-hmac-sha1-96
		  || key.getEType() == 18) {	// aes256-cts-hmac-sha1-96
		    // Types 17 and 18 return the marked bytes unencrypted.
		    encryptedSeq = encodedSeq;
	    }
	    else {
		// Every other type uses the transformation named by strings[5], an IV from the first 8
		// bytes of seed and a key from makeDesKey. A seed shorter than 8 bytes makes
		// IvParameterSpec throw, and the catch reports that as FAILURE.
		Cipher cipher = 
		    Cipher.getInstance(strings[5]);
		IvParameterSpec iv = 
			new IvParameterSpec(seed, 0, 8);
		Key actualKey = Krb5Token.makeDesKey(key.getBytes());
		cipher.init(Cipher.ENCRYPT_MODE, 
					actualKey,
                    iv,
                    new java.security.SecureRandom());
		encryptedSeq = cipher.doFinal(encodedSeq);
	    }
	    // Any length other than exactly 8 fails; the MIC codec, by contrast, truncates longer
	    // output.
	    if (encryptedSeq.length != 8) {
		Integer[] values = new Integer[2];
		values[0] = new Integer(encryptedSeq.length);
		values[1] = new Integer(8);
		I18NException.throwGSSException(GSSException.FAILURE, 0, strings[6], values);
	    }
            debug.out(Debug.OPTS_CAT_MARSHAL,
                strings[7] + hexEncoder.encode(encryptedSeq));
	    return encryptedSeq;
	} catch (Exception e) {
	    String exceptionMessage = e.toString();
	    String[] infoMessage = new String[1];
	    infoMessage[0] = exceptionMessage;
	    I18NException.throwGSSException(GSSException.FAILURE, 0, strings[4], infoMessage);
	}
	return null;
    }

    byte[] encodeSeqNumber(
	    int seqNumber,
	    boolean initiator,
	    EncryptionKey key)
	    throws GSSException
    {
	// Encode
	byte[] encodedSeq = new byte[8]; 
	// No marker bytes are written. The key is read only to decide whether to log.
	Krb5Token.writeLittleEndian(seqNumber, encodedSeq, 0);

	// only the AES cases are logged
	if (key.getEType() != 17
		&& key.getEType() != 18) {
	    return encodedSeq;
	}
	else{
	    debug.out(Debug.OPTS_CAT_MARSHAL,
		    strings[16] + hexEncoder.encode(encodedSeq));
	    return encodedSeq;
        }
    }

    int decryptSeqNumber(byte[] encodedSeq,
		boolean initiator,
		byte[] seed,
		EncryptionKey key)
	    throws GSSException
    {
	try {
	    // Working on a copy means the AES pass-through below refers to this copy, not the caller's
	    // array. A null input throws here and is reported as FAILURE.
	    byte[] encryptedSeq = new byte[encodedSeq.length];
	    System.arraycopy(encodedSeq, 0, encryptedSeq, 0,
			     encodedSeq.length);
	    byte[] rawSequenceNumber = null;

	    // Decrypt
	    if (key.getEType() == 16) { // des3-cbc-hmac-sha1-kd
		// Same three-way choice by type as encryptSeqNumber, in decrypt mode.
		rawSequenceNumber = des3Encrypt(encryptedSeq, key.getBytes(), seed,
							Cipher.DECRYPT_MODE);
	    }
	    else if (key.getEType() == 17	// aes128-cts-hmac-sha1-96
		  || key.getEType() == 18) {	// aes256-cts-hmac-sha1-96
		rawSequenceNumber = encryptedSeq;
	    }
	    else {
		Cipher cipher = 
		    Cipher.getInstance(strings[15]);
		IvParameterSpec iv = 
			new IvParameterSpec(seed, 0, 8);
		Key actualKey = Krb5Token.makeDesKey(key.getBytes());
		cipher.init(Cipher.DECRYPT_MODE, 
	    			actualKey,
	    			iv,
	    			new java.security.SecureRandom());
		rawSequenceNumber = cipher.doFinal(encryptedSeq);
	    }
	    if (rawSequenceNumber.length != 8) {
		Integer[] values = new Integer[2];
		values[0] = new Integer(rawSequenceNumber.length);
		values[1] = new Integer(8);
		I18NException.throwGSSException(GSSException.FAILURE, 0, strings[13], values);
	    }
            debug.out(Debug.OPTS_CAT_UNMARSHAL,
                strings[14] + hexEncoder.encode(rawSequenceNumber));
            // The expected marker is the peer's. An initiator checks for the acceptor's 0xFF
            // bytes, which sign-extend to -1, and an acceptor checks for the initiator's zeros. A
            // mismatch raises BAD_MIC, but the catch below turns it into FAILURE.
            int end = -1;
	    if (!initiator) {
		end = 0;
	    }
	    for (int i = 4; i < 8; i++) {
		if (rawSequenceNumber[i] != end) {
		    I18NException.throwGSSException(GSSException.BAD_MIC, 0,
				    strings[12]); 
		}
	    }
            // Read little-endian to match the writer in encryptSeqNumber.
            int result = Krb5Token.readLittleEndianInt(rawSequenceNumber);

            debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[10] + result);
	    return result;
	} catch (Exception e) {
	    String exceptionMessage = e.toString();
	    String[] infoMessage = new String[1];
	    infoMessage[0] = exceptionMessage;
	    I18NException.throwGSSException(GSSException.FAILURE, 0, strings[11], infoMessage);
	}
	return -1;
    }

    int decodeSeqNumber(byte[] encodedSeq,
		boolean initiator,
		EncryptionKey key)
	    throws GSSException
    {
	try {
	    byte[] encryptedSeq = new byte[encodedSeq.length];
	    System.arraycopy(encodedSeq, 0, encryptedSeq, 0,
			     encodedSeq.length);
	    byte[] rawSequenceNumber = null;

	    // Decrypt
	    if (key.getEType() == 17	// aes128-cts-hmac-sha1-96
		  || key.getEType() == 18) {	// aes256-cts-hmac-sha1-96
		rawSequenceNumber = encryptedSeq;
	    }

	    // Only types 17 and 18 set rawSequenceNumber. For any other type it stays null, this
	    // length check throws NullPointerException, and the catch reports FAILURE.
	    if (rawSequenceNumber.length != 8) {
		Integer[] values = new Integer[2];
		values[0] = new Integer(rawSequenceNumber.length);
		values[1] = new Integer(8);
		I18NException.throwGSSException(GSSException.FAILURE, 0, strings[2], values);
	    }
            // No direction marker is checked in this path.
            debug.out(Debug.OPTS_CAT_UNMARSHAL,
                strings[1] + hexEncoder.encode(rawSequenceNumber));
            int result = Krb5Token.readLittleEndianInt(rawSequenceNumber);

            debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[0] + result);
	    return result;
	} catch (Exception e) {
	    String exceptionMessage = e.toString();
	    String[] infoMessage = new String[1];
	    infoMessage[0] = exceptionMessage;
	    I18NException.throwGSSException(GSSException.FAILURE, 0, strings[3], infoMessage);
	}
	return -1;
    }

    private byte[] des3Encrypt(byte[] input,
				    byte[] key,
				    byte[] seed,
				    int mode)
	    throws java.lang.Exception
    {
	// The seed is checked before copying, so a short seed gives a FAILURE naming its length rather
	// than an array-copy error.
	if (seed.length < 8) {
	    Integer[] values = new Integer[2];
	    values[0] = new Integer(seed.length);
	    values[1] = new Integer(8);
	    I18NException.throwGSSException(GSSException.FAILURE, 0, strings[9], values);
	}
	byte[] ivec = new byte[8];
	System.arraycopy(seed, 0, ivec, 0, 8);
	// mode selects encryption or decryption, so one helper serves both directions.
	return Des3EType.des3encrypt(input, ivec, key, mode);
    }
}
