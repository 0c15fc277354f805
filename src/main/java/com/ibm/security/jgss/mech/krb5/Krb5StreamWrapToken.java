/*
 * Wraps a Krb5WrapToken2 around an input stream instead of a byte array, so the token bytes are
 * read only when copy is called. The constructor goes through the parent's arrayless constructor,
 * which does not run parseToken. copy reads one mechanism token from the stream and passes it to
 * the inherited unwrap, which returns a new mode-3 token.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5StreamWrapToken extends Krb5WrapToken2
{

    /**
     * Source of the token bytes, set once in the constructor; a null stream throws instead of
     * being stored.
     */
    private InputStream input;

    /**
     * Unmasked message texts chosen by index: index 0 for a null stream, index 1 for a wrong mode
     * in copy.
     */
    private final static String[] strings;

    // Messages are stored XOR-masked with a repeating five-value key
    static
    {
        String encoded[] = {
            "", ""
        };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++)
        {
            char chars[] = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++)
            {
                int mask;
                switch (j % 5)
                {
                case 0:
                    mask = 26;
                    break;
                case 1:
                    mask = 32;
                    break;
                case 2:
                    mask = 65;
                    break;
                case 3:
                    mask = 39;
                    break;
                default:
                    mask = 84;
                    break;
                }
                chars[j] = (char)(chars[j] ^ mask);
            }
            // Interning lets equal message texts share one instance.
            strings[i] = new String(chars).intern();
        }
    }

    protected Krb5StreamWrapToken(int mode, InputStream is, MessageProp msgProp, int sequenceNumber, boolean confidential, EncryptionKey key, byte flags[])
        throws GSSException
    {
        super(mode, msgProp, sequenceNumber, confidential, key, flags);
        if (is != null)
            input = is;
        else
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[0]);
    }

    @Override
    Krb5Token copy()
        throws GSSException
    {
        // Only a mode-2 token may read from the stream; any other mode fails with the mode number
        // as the message argument.
        if (mode != 2)
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[1], new Integer[] {
                new Integer(mode)
            });
        return unwrap(readMechToken(input));
    }

}
