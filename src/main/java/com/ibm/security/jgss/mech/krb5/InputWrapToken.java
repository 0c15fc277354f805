package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Kerberos 5 mechanism token for WRAP messages read from an input stream.
 */
class InputWrapToken extends WrapToken2 {

    private InputStream stream;

    private static final String[] strings;

    static {
        // Encoded message texts, decoded below by a rotating XOR mask.
        String[] encoded = {
            /* 0*/ "",
            /* 1*/ "",
        };
        String[] messages = new String[2];

        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            int pos = 0;
            while (pos < chars.length) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 110;
                        break;
                    case 1:
                        mask = 1;
                        break;
                    case 2:
                        mask = 32;
                        break;
                    case 3:
                        mask = 106;
                        break;
                    default:
                        mask = 37;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
                pos++;
            }
            messages[i] = new String(chars).intern();
        }
        strings = messages;
    }

    /**
     * Constructs a mechanism specific token for WRAP messages read from a
     * stream.
     * @param mode the token mode.
     * @param stream the input stream
     * @param msgProp the properties of the message.
     * @param seqNumber the sequence number for the WRAP token.
     * @param confidential the desired confidentiality value.
     * @param key the key to use with the checksum.
     * @param flags the associated flags for this context.
     * @throws GSSException if an error occurs.
     */
    protected InputWrapToken(
                             int mode,
                             InputStream stream,
                             MessageProp msgProp,
                             int seqNumber,
                             boolean confidential,
                             EncryptionKey key,
                             byte[] flags)
        throws GSSException {
        super(mode, msgProp, seqNumber, confidential, key, flags);
        if (stream != null) {
            this.stream = stream;
        } else {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            strings[0]);
        }
    }

    /**
     * Reads the token from the stream and decodes it into a new token.
     * @return the decoded token.
     * @throws GSSException if an error occurs.
     */
    @Override
    Krb5Token copy() throws GSSException {
        if (mode != 2) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            strings[1],
                                            new Integer[] { new Integer(mode) });
        }
        return (decodeToken(readMechToken(stream)));
    }
}
