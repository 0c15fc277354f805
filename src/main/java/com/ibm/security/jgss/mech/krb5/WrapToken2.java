package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * This is Kerberos 5 mechanism token for WRAP messages.
 */
class WrapToken2 extends Krb5WrapToken {

    private byte[] tokenBytes;
    private int tokenOffset;
    private int tokenLength;

    private byte[] tokenCopy;

    private static final String[] errorMessages;

    static {
        // Encoded message texts, decoded below by a rotating XOR mask.
        String[] encoded = {
            /* 0*/ "",
            /* 1*/ "",
            /* 2*/ "",
            /* 3*/ "",
            /* 4*/ "",
            /* 5*/ "",
            /* 6*/ "",
            /* 7*/ "",
            /* 8*/ "",
            /* 9*/ "",
            /*10*/ "",
            /*11*/ "",
            /*12*/ "",
            /*13*/ "",
            /*14*/ "",
            /*15*/ "",
            /*16*/ "",
            /*17*/ "",
            /*18*/ "",
            /*19*/ "",
        };
        String[] messages = new String[20];

        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            int pos = 0;
            while (pos < chars.length) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 63;
                        break;
                    case 1:
                        mask = 51;
                        break;
                    case 2:
                        mask = 98;
                        break;
                    case 3:
                        mask = 43;
                        break;
                    default:
                        mask = 116;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
                pos++;
            }
            messages[i] = new String(chars).intern();
        }
        errorMessages = messages;
    }

    /**
     * Constructs a mechanism specific token for WRAP messages from a byte
     * array.
     * @param mode the token mode.
     * @param tokenBytes the byte array
     * @param tokenOffset the offset of the value
     * @param tokenLength the length of the value
     * @param msgProp the properties of the message.
     * @param seqNumber the sequence number for the WRAP token.
     * @param confidential the desired confidentiality value.
     * @param key the key to use with the checksum.
     * @param flags the associated flags for this context.
     * @throws GSSException if an error occurs.
     */
    protected WrapToken2(
                         int mode,
                         byte[] tokenBytes,
                         int tokenOffset,
                         int tokenLength,
                         MessageProp msgProp,
                         int seqNumber,
                         boolean confidential,
                         EncryptionKey key,
                         byte[] flags)
        throws GSSException {
        super(mode,
              msgProp,
              seqNumber,
              confidential,
              key,
              flags);
        parseToken(tokenBytes, tokenOffset, tokenLength, flags);
    }

    /**
     * Constructs a mechanism specific token for WRAP messages without token
     * bytes.
     * @param mode the token mode.
     * @param msgProp the properties of the message.
     * @param seqNumber the sequence number for the WRAP token.
     * @param confidential the desired confidentiality value.
     * @param key the key to use with the checksum.
     * @param flags the associated flags for this context.
     * @throws GSSException if an error occurs.
     */
    protected WrapToken2(
                         int mode,
                         MessageProp msgProp,
                         int seqNumber,
                         boolean confidential,
                         EncryptionKey key,
                         byte[] flags)
        throws GSSException {
        super(mode,
              msgProp,
              seqNumber,
              confidential,
              key,
              flags);
    }

    /**
     * Constructs a mechanism specific token for WRAP messages from decoded
     * token parts.
     * @param mode the token mode.
     * @param tokenBytes the byte array
     * @param tokenOffset the offset of the value
     * @param tokenLength the length of the value
     * @param msgProp the properties of the message.
     * @param seqNumber the sequence number for the WRAP token.
     * @param confidential the desired confidentiality value.
     * @param key the key to use with the checksum.
     * @param payload the payload from the token.
     * @param checksum the checksum from the token.
     * @param flags the associated flags for this context.
     * @throws GSSException if an error occurs.
     */
    private WrapToken2(
                       int mode,
                       byte[] tokenBytes,
                       int tokenOffset,
                       int tokenLength,
                       MessageProp msgProp,
                       int seqNumber,
                       boolean confidential,
                       EncryptionKey key,
                       byte[] payload,
                       byte[] checksum,
                       byte[] flags)
        throws GSSException {
        super(mode, msgProp, seqNumber, confidential, key, payload, checksum, flags);
        parseToken(tokenBytes, tokenOffset, tokenLength, flags);
    }

    /*
     * Used internally to parse the token.
     * @param tokenBytes the byte array
     * @param tokenOffset the offset of the value
     * @param tokenLength the length of the value
     * @param flags the flags to store, if non-null
     * @throws GSSException if an error occurs.
     */
    private void parseToken(
                            byte[] tokenBytes,
                            int tokenOffset,
                            int tokenLength,
                            byte[] flags)
        throws GSSException {

        if (tokenBytes == null) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            errorMessages[18]);
        }
        // sanity check
        if ((tokenOffset == 0) && ((tokenBytes.length - tokenOffset) == tokenLength)) {
            this.tokenBytes = tokenBytes;
            this.tokenOffset = tokenOffset;
            this.tokenLength = tokenLength;
        } else {
            if ((tokenBytes.length - tokenOffset) < tokenLength) {
                I18NException.throwGSSException(GSSException.FAILURE,
                                                0,
                                                errorMessages[19],
                                                new Integer[] { new Integer(tokenBytes.length), new Integer(tokenOffset), new Integer(tokenLength) });
            }
            // create a new array
            byte[] tmp = new byte[tokenLength];
            System.arraycopy(tokenBytes, tokenOffset, tmp, 0, tokenLength);
            this.tokenBytes = tmp;
            this.tokenOffset = 0;
            this.tokenLength = tokenLength;
        }

        if (flags != null) {
            // Copy flags in, if non-null
            this.flags = flags;
        }

        if (mode == 3) {

            tokenCopy = new byte[this.tokenLength];

            System.arraycopy(this.tokenBytes, this.tokenOffset, tokenCopy, 0, this.tokenLength);
        }
    }

    /**
     * Builds the token bytes: the header followed by the checksum over the
     * header and the token data.
     * @return the token bytes.
     * @throws GSSException if an error occurs.
     */
    @Override
    byte[] toToken() throws GSSException {

        if (mode != 1) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                                            0,
                                            errorMessages[3],
                                            new Integer[] { new Integer(mode) });
        }

        try {
            if (debug.on(Debug.OPTS_CAT_MARSHAL)) {

                debug.out(Debug.OPTS_CAT_MARSHAL, errorMessages[5] +
                             tokenLength + errorMessages[4] + tokenOffset + errorMessages[1]);

                debug.out(Debug.OPTS_CAT_MARSHAL, tokenBytes);
            }

            int keyUsage;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] wrapHeader = buildHeader();
            bos.write(wrapHeader);
            if (confidential) {
                keyUsage = 25;
            } else {
                keyUsage = 23;
            }

            byte[] checksum = this.checksum(wrapHeader, tokenBytes, key, keyUsage, true);
            bos.write(checksum);

            return (bos.toByteArray());
        } catch (GSSException ge) {
            throw ge;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            errorMessages[2],
                                            new String[] { e.toString() });
            return (null);
        }
    }

    /**
     * Decodes the stored token bytes into a new token.
     * @return the decoded token.
     * @throws GSSException if an error occurs.
     */
    @Override
    Krb5Token copy() throws GSSException {
        if (mode != 2) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            errorMessages[7],
                                            new Integer[] { new Integer(mode) });
        }

        if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
            debug.out(Debug.OPTS_CAT_UNMARSHAL, errorMessages[8]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, tokenBytes);
        }
        return (decodeToken(tokenBytes));
    }

    /**
     * Parses the header of the given bytes and constructs a new token from
     * the parts.
     * @param bytes the byte array used to construct the header.
     * @return Krb5Token with the parsed header and payload data.
     * @throws GSSException if an error occurs.
     */
    protected Krb5Token decodeToken(byte[] bytes) throws GSSException {
        try {
            TokenParts parts = parseHeader(bytes);
            SeqNumberCodec codec = new SeqNumberCodec();
            final int sequenceNumber = codec.decodeSeqNumber(parts.getSeqBytes(),
                                                             confidential,
                                                             key);

            MessageProp msgProp = new MessageProp(false);

            // Build a new object with our new components.
            return new WrapToken2(3,
                                  bytes,
                                  0,
                                  bytes.length,
                                  msgProp,
                                  sequenceNumber,
                                  confidential,
                                  key,
                                  parts.getPayload(),
                                  parts.getChecksum(),
                                  parts.getFlags());
        } catch (GSSException ge) {

            throw ge;
        } catch (Exception e) {

            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            errorMessages[0],
                                            new String[] { e.toString() });
            return (null);
        }
    }

    /**
     * Calculates the checksum over a chunk of data and compares it with this
     * token's stored value to determine integrity.
     * @param data from which to copy the payload.
     * @param offset of the payload.
     * @param end number of payload bytes.
     * @throws GSSException if an error occurs or the check fails.
     */
    @Override
    void append(byte[] data, int offset, int end) throws GSSException {
        if (mode != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                                            0,
                                            errorMessages[15],
                                            new Integer[] { new Integer(mode) });
        }

        byte[] tmp_payload = new byte[end];

        System.arraycopy(data, offset, tmp_payload, 0, end);

        int keyUsage;

        if (confidential) {
            keyUsage = 23;
        } else {
            keyUsage = 25;
        }

        byte[] calculated_checksum = checksum(checksum,
                                              tmp_payload,
                                              key,
                                              keyUsage,
                                              true);

        if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
            debug.out(Debug.OPTS_CAT_UNMARSHAL,
                         errorMessages[10] + Thread.currentThread().getName() + errorMessages[14]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, errorMessages[16]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, calculated_checksum);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, errorMessages[9]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, tmp_payload);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, errorMessages[11]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, errorMessages[13] + keyUsage);
        }
        if (MessageDigest.isEqual(calculated_checksum, payload)) {
            return;
        }
        if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
            debug.out(Debug.OPTS_CAT_UNMARSHAL, errorMessages[12]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, payload);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, calculated_checksum);
        }
        I18NException.throwGSSException(GSSException.BAD_MIC,
                                        0,
                                        errorMessages[17]);
    }

    @Override
    byte[] finish() throws GSSException {
        if (mode == 3) {
            return (tokenCopy);
        }
        I18NException.throwGSSException(GSSException.UNAVAILABLE,
                                        0,
                                        errorMessages[6],
                                        new Integer[] { new Integer(mode) });
        return (null);
    }
}
