/*
 * Builds and parses the framing that wrap tokens share, leaving the per-cipher work to subclasses
 * through processData and produceToken. The static factories turn the MessageProp's QOP (or, for
 * QOP 0, the key's encryption type) into a KeyInfo, then pick an array-based or stream-based
 * subclass from its cipher info. The constructors check usage, key, MessageProp and KeyInfo before
 * storing them. The base class writes the fixed header and splits an incoming token into header,
 * cipher type, sequence bytes and checksum. Payload, checksum and cipher info can be read back
 * only when usage is 3; error texts come from a message table filled once when the class loads.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Base class for wrap tokens. Subclasses handle the array and stream
 * forms of the token for each cipher type.
 */
abstract class WrapToken extends Krb5Token {

    /**
     * Fixed bytes at the start of a wrap token.
     */
    protected final static byte[] tokenHeader = { 0x01, 0x01 };

    /**
     * Fixed bytes that follow the cipher information in the header.
     */
    protected final static byte[] trailer = { (byte) 0xFF, (byte) 0xFF,
                                              (byte) 0xFF, (byte) 0xFF };

    /**
     * Sequence number passed in at construction; this class stores it and returns it but does not
     * read or write it in token bytes.
     */
    protected int seqNumber;

    /**
     * Starts as true but is always overwritten by the constructor's confidentiality argument.
     */
    protected boolean confidential = true;

    /**
     * Never null once constructed, because the constructor rejects a null MessageProp.
     */
    protected MessageProp messageProp;

    /** algorithm identification */
    protected KeyInfo keyInfo;

    /**
     * key used to encrypt/checksum/decrypt the data
     */
    protected EncryptionKey encryptionKey;

    /**
     * After construction this is always 1, 2 or 3; getPayload, getChecksum and getCipherInfoValue
     * serve values only for 3.
     */
    protected int usage;
    /**
     * Payload and checksum stay null unless the eight-argument constructor supplies them.
     */
    protected byte[] payload = null;
    protected byte[] checksum = null;


    /**
     * Create a wrap token over a byte array, choosing the subclass
     * from the cipher type of the selected KeyInfo.
     */
    static WrapToken createWrapToken(int usage, byte[] payloadBuffer,
                                     int offset, int len,
                                     MessageProp msgProp,
                                     int seqNumber, boolean confidentiality,
                                     EncryptionKey encryptionKey)
                                      throws GSSException {
        // Rejects a null MessageProp, then resolves the KeyInfo before the switch decides the
        // subclass.
        KeyInfo ki = keyInfoFor(msgProp, encryptionKey);

        try {
            // Cipher info 2 or 5 gives ArrayWrapToken and 4 gives Rc4ArrayWrapToken; any other
            // value raises BAD_QOP with that value as the message argument.
            switch (ki.getCipherInfo()) {
            case   2:
            case   5:
                return new ArrayWrapToken(usage, payloadBuffer, offset,
                                          len, msgProp, seqNumber,
                                          confidentiality, encryptionKey, ki);

            case   4:
                return new Rc4ArrayWrapToken(usage, payloadBuffer, offset, len, msgProp,
                 seqNumber, confidentiality, encryptionKey, ki);

            default:
                I18NException.throwGSSException(GSSException.BAD_QOP,
                                                0,
            messages[2],
                   new Integer[] { new Integer(ki.getCipherInfo()) });
            }
        } catch (GSSException e) { throw e; }

        return null;
    }

    /**
     * Create a wrap token from an InputStream.
     * @param usage
     * @param stream the input stream to read the token from
     * @param msgProp
     * @param seqNumber
     * @param confidentiality
     * @param encryptionKey
     */

    static WrapToken createWrapTokenFromStream(int usage,
                                               InputStream stream,
                                               MessageProp msgProp,
                                               int seqNumber, boolean confidentiality,
                                               EncryptionKey encryptionKey)
                                                throws GSSException {
        // Same selection as createWrapToken, but the chosen subclasses read the token from the
        // stream instead of a byte array.
        KeyInfo ki = keyInfoFor(msgProp, encryptionKey);

        try {
            switch (ki.getCipherInfo()) {
            case   2:
            case   5:
                return new StreamWrapToken(usage, stream, msgProp, seqNumber,
                             confidentiality, encryptionKey, ki);

            case   4:
                return new Rc4StreamWrapToken(usage, stream, msgProp, seqNumber,
                             confidentiality, encryptionKey, ki);

            default:
                I18NException.throwGSSException(GSSException.BAD_QOP,
                                                0,
         messages[14],
                       new Integer[] { new Integer(ki.getCipherInfo()) });
            }
        } catch (GSSException e) { throw e; }
        return null;
    }

    /**
     * Choose a KeyInfo instance for the requested QOP. A QOP of 0 picks
     * the KeyInfo from the encryption type of the key.
     */

    static KeyInfo chooseKeyInfo(int qopReq,  EncryptionKey key)
                                  throws GSSException {
        KeyInfo ki = null;
        int checksumTypeValue = 0;

        try {
            // With QOP 0 the key decides the KeyInfo, so a key is required here; with an explicit
            // QOP the key is never consulted and may be null.
            if (qopReq == 0) {
                if (key == null) {
                    I18NException.throwGSSException(GSSException.FAILURE, 0,
                                        messages[4]);
                }
                int kt = key.getEType();

                // Encryption type 16 gives KeyInfo(5, 8), an RC4-HMAC type gives KeyInfo(4, 7),
                // and every other type falls back to KeyInfo(2, 6).
                if (kt == 16) {
                    ki = new KeyInfo(5, 8);
                } else if (EncryptedData.isRc4HMacEncType (kt)) {
                	ki = new KeyInfo(4, 7);
                } else {
                    ki = new KeyInfo(2, 6);
                }

                debug.out(Debug.OPTS_CAT_MARSHAL, messages[6]
                           + ki + messages [8] + kt);
                return ki;
            } else if (qopReq == 5) {
                checksumTypeValue = 8;
            } else if (qopReq == 4) {
                checksumTypeValue = 7;
            } else if (qopReq == 2) {
                checksumTypeValue = 6;
            } else
                I18NException.throwGSSException(GSSException.BAD_QOP, 0,
                       messages[7],
                       new Integer[] { new Integer(qopReq) });

            ki = new KeyInfo(qopReq, checksumTypeValue);
            debug.out(Debug.OPTS_CAT_MARSHAL, messages[5]
                       + ki);
            return ki;
        } catch (GSSException e) { throw e; }
    }

    /**
     * Guards against a null MessageProp so that mp.getQOP() below is never called on null.
     */
    private static KeyInfo keyInfoFor(MessageProp mp, EncryptionKey key)
                               throws GSSException {
        try {
            if (mp == null)
                I18NException.throwGSSException(GSSException.BAD_QOP, 0,
            messages[13]);
        } catch (GSSException e) { throw e; }

        return chooseKeyInfo(mp.getQOP(), key);
    }

    protected WrapToken(int usage, MessageProp msgProp,
                        int seqNumber, boolean confidentiality,
                        EncryptionKey encryptionKey, KeyInfo ki)
                         throws GSSException {
        try {
            // Only usages 1, 2 and 3 are accepted; each falls through to the same assignment, and
            // any other value raises FAILURE.
            switch(usage) {
            case 1:
                /* fall-thru */
            case 2:
                /* fall-thru */
            case 3:
                this.usage = usage;
                break;
            default:
                I18NException.throwGSSException(GSSException.FAILURE, 0,
               messages[11],
                                    new Integer[] {new Integer(usage)});
            }

            // Checks run in a fixed order: usage, then key, MessageProp and KeyInfo, so the first
            // failing argument decides which error is raised.
            if (encryptionKey == null)
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                                    messages[10]);
            if (msgProp == null)
                I18NException.throwGSSException(GSSException.BAD_QOP, 0,
                messages[12]);

            if (ki == null)
                I18NException.throwGSSException(GSSException.BAD_QOP, 0,
                    messages[9]);

        } catch (GSSException e) { throw e; }

        this.messageProp = msgProp;
        this.keyInfo = ki;
        this.seqNumber = seqNumber;
        this.confidential = confidentiality;
        this.encryptionKey = encryptionKey;
    }
    
    protected WrapToken(int usage, MessageProp msgProp,
            int seqNumber, boolean confidentiality,
            EncryptionKey encryptionKey, byte[] payload, byte[] checksum,
            KeyInfo ki)
            		throws GSSException {
    	// Runs every check of the main constructor first, then stores payload and checksum as
    	// given, without copying them.
    	this(usage, msgProp, seqNumber, confidentiality, encryptionKey, ki);
    	this.payload = payload;
    	this.checksum = checksum;
    }

    /**
     * Frame the token using precomputed byte values.
     */
    protected byte[] buildHeader() throws GSSException {
        // Layout is the 2 fixed header bytes, then the KeyInfo's cipher bytes, then the 4 trailer
        // bytes; with 2 cipher bytes the header is 8 bytes, which is the length parseToken copies
        // back.
        byte[] cipherInfoBytes = keyInfo.getCipherInfoBytes();
        byte[] ans = new byte[tokenHeader.length + cipherInfoBytes.length +
                              trailer.length];
        System.arraycopy(tokenHeader, 0, ans, 0, tokenHeader.length);

        System.arraycopy(cipherInfoBytes, 0,
                         ans, tokenHeader.length, cipherInfoBytes.length);

        System.arraycopy(trailer, 0,
                         ans, tokenHeader.length+cipherInfoBytes.length,
                         trailer.length);

        return ans;
    }

    /**
     * Writes only the header; a null stream is rejected through the I18NException helper before
     * any bytes are built.
     */
    protected void writeTo(ByteArrayOutputStream bos) throws GSSException {
        if (bos == null)
            I18NException.throwIllegalArgumentException(messages[17]);

        byte[] hdr = buildHeader();
        bos.write(hdr, 0, hdr.length);
    }

    /**
     * Extract the common information from the token: the first 8 bytes,
     * the cipher type, the sequence number and the checksum.
     */
    protected ParsedToken parseToken(byte[] inToken) throws Exception {
        int offset = 0;

        // Keeps the first 8 bytes (header, 2 cipher bytes and trailer) as one array for the
        // ParsedToken; a token shorter than 8 bytes makes System.arraycopy throw
        // IndexOutOfBoundsException here.
        byte[] ans = new byte[8];
        System.arraycopy(inToken, 0, ans, 0, 8);

        byte[] tempTH = new byte[tokenHeader.length];
        try {
            System.arraycopy(inToken, offset, tempTH, 0, tempTH.length);
            // A token whose first two bytes differ from tokenHeader is reported as
            // DEFECTIVE_TOKEN.
            if (!Arrays.equals(tempTH, tokenHeader))
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
           messages[16]);
        } catch (Exception e) { throw e; }
        offset += tokenHeader.length;

        byte[] tempCT = new byte[2];
        System.arraycopy(inToken, offset, tempCT, 0,
                         2);
        offset += 2;
        // The cipher type is read from exactly 2 bytes at offset 2, so parsing assumes 2-byte
        // cipher info.
        int cipherType = KeyInfo.cipherInfoFromBytes(tempCT);

        // skip the fixed trailer bytes
        offset += trailer.length;

        // After the header and trailer the offset is 8, and the next 8 bytes are the sequence
        // bytes, leaving the offset at 16.
        byte[] tempSN = new byte[8];
        System.arraycopy(inToken, offset, tempSN, 0, tempSN.length);
        offset += tempSN.length;

        int neededChecksumSize = 0;
        // Cipher type 5 carries a 20-byte checksum and all other types an 8-byte one, so a
        // complete token needs at least 36 or 24 bytes.
        if (cipherType == 5)
            neededChecksumSize = 20;
        else
            neededChecksumSize = 8;

        try {
            // This length check covers only the checksum, which starts at offset 16; for example,
            // a 30-byte token of cipher type 5 fails because 16 + 20 exceeds 30.
            if (offset+neededChecksumSize > inToken.length)
                I18NException.throwGSSException(GSSException.FAILURE, 0,
          messages[15]);
        } catch (Exception e) { throw e; }

        byte[] checksum = new byte[neededChecksumSize];
        System.arraycopy(inToken, offset, checksum, 0, checksum.length);
        offset += checksum.length;

        return new ParsedToken(cipherType, ans, tempSN, checksum);
    }

    /**
     * Return the payload; only available for usage 3.
     */
    byte[] getPayload() throws GSSException {
        // For usages 1 and 2 this raises UNAVAILABLE with the usage as the message argument rather
        // than returning the field.
        if (usage == 3)
            return payload;
        I18NException.throwGSSException(GSSException.UNAVAILABLE,
                                        0,
                                  messages[0],
                                        new Integer[] {
                                            new Integer(usage) } );
        return null;
    }

    int getSeqNumber() {
        return seqNumber;
    }
    
    MessageProp getMessageProp()
	{
		return messageProp;
	}

    byte[] getChecksum() throws GSSException {
        if (usage == 3)
            return checksum;
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                                             messages[3],
                                             new Integer[] {
                                                 new Integer(usage) } );
        return null;
    }

    /**
     * Gated on usage 3 like getPayload; the -1 is returned only if the helper call does not throw.
     */
    int getCipherInfoValue() throws GSSException {
        if (usage == 3)
            return keyInfo.getCipherInfo();

        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                                        messages[1],
                                         new Integer[] { new Integer(usage)});
        return -1;
    }

    /**
     * Accept the input and package it.
     */
    abstract void processData(byte[] payload, int offset, int len)
                 throws GSSException;

    /**
     * Write the resulting token ready for transport.
     */
    abstract byte[] produceToken() throws GSSException;

    /**
     * One slot for each index 0 to 17 used above; all slots are filled by the static initializer
     * before any method of this class runs.
     */
    private final static String[] messages = new String[18];

    static {
        String[] encoded = { "", "", "", "", "", "", "", "", "",
                             "", "", "", "", "", "", "", "", "" };
        for (int index = 0; index < encoded.length; index++) {
            messages[index] = decode(encoded[index]);
        }
    }

    /**
     * Decode an obfuscated message string with a rolling XOR key.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            // The XOR key cycles through 72, 107, 27, 2 and 10 by position, so index 6 uses 107
            // because 6 % 5 is 1.
            switch (index % 5) {
            case 0: key = 72; break;
            case 1: key = 107; break;
            case 2: key = 27; break;
            case 3: key = 2; break;
            default: key = 10; break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
