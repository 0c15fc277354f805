/*
 * Builds, parses and checks one kind of Kerberos wrap token, with the mode value deciding which
 * operations are allowed: mode 1 emits a token through toToken, mode 2 unwraps a received token
 * through copy, and mode 3 checks data through append and returns saved bytes through finish.
 * Received bytes go through parseToken, which keeps them as a slice in tokenBytes, tokenOffset and
 * tokenLength. copy hands them to unwrap, which parses the header, decodes the sequence number and
 * builds a new mode-3 token carrying the parsed flags, payload and checksum. Each operation checks
 * the mode first and raises a GSSException on a mismatch.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5WrapToken2 extends Krb5WrapToken
{

    /**
     * Token bytes start at tokenOffset and span tokenLength; after parseToken the offset is always
     * 0, because any partial slice is copied into a fresh array.
     */
    private byte tokenBytes[];
    private int tokenOffset;
    private int tokenLength;
    /**
     * Separate copy of the token slice, made only in mode 3 and returned by finish.
     */
    private byte tokenCopy[];

    /**
     * Message texts chosen by index in the error and debug calls below.
     */
    private final static String[] strings;

    // Messages are stored XOR-masked with a repeating five-value key
    static
    {
        String encoded[] = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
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
                    mask = 99;
                    break;
                case 1:
                    mask = 66;
                    break;
                case 2:
                    mask = 19;
                    break;
                case 3:
                    mask = 25;
                    break;
                default:
                    mask = 27;
                    break;
                }
                chars[j] = (char)(chars[j] ^ mask);
            }
            strings[i] = new String(chars).intern();
        }
    }

    /**
     * Builds a token from a byte slice in the given mode, storing the slice through parseToken
     * without replacing the checksum.
     */
    protected Krb5WrapToken2(int mode, byte byteArray[], int offset, int length, MessageProp msgProp, int sequenceNumber, boolean confidential, EncryptionKey key, byte flags[])
        throws GSSException
    {
        super(mode, msgProp, sequenceNumber, confidential, key, flags);
        parseToken(byteArray, offset, length, null);
    }

    /**
     * Leaves the slice fields unset, for tokens whose bytes arrive later, as with the stream
     * subclass.
     */
    protected Krb5WrapToken2(int mode, MessageProp msgProp, int sequenceNumber, boolean confidential, EncryptionKey key, byte flags[])
        throws GSSException
    {
        super(mode, msgProp, sequenceNumber, confidential, key, flags);
    }

    /**
     * Used only by unwrap to create a mode-3 token; the parsed payload and checksum go to the
     * parent, and parseToken sets the checksum field again.
     */
    private Krb5WrapToken2(int mode, byte byteArray[], int offset, int length, MessageProp msgProp, int sequenceNumber, 
        boolean confidential, EncryptionKey key, byte flags[], byte payload[], byte checksum[]) throws GSSException
    {
        super(mode, msgProp, sequenceNumber, confidential, key, payload, checksum, flags);
        parseToken(byteArray, offset, length, checksum);
    }

    private void parseToken(byte byteArray[], int offset, int length, byte checksum[])
        throws GSSException
    {
        if (byteArray == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[1]);
        // The caller's array is reused only when the slice is the whole array; otherwise it is
        // copied. Example: an array of 10 with offset 2 and length 5 passes the check (10 - 2 = 8,
        // not below 5), and bytes 2 to 6 become a new 5-byte array; length 9 would fail because 8
        // < 9.
        if (offset != 0 || byteArray.length - offset != length)
        {
            if (byteArray.length - offset < length)
                I18NException.throwGSSException(GSSException.FAILURE, 0, strings[0], new Integer[] {
                    new Integer(byteArray.length), new Integer(offset), new Integer(length)
                });
            byte temp[] = new byte[length];
            System.arraycopy(byteArray, offset, temp, 0, length);
            tokenBytes = temp;
            tokenOffset = 0;
        } else
        {
            tokenBytes = byteArray;
            tokenOffset = offset;
        }
        tokenLength = length;
        // A null checksum keeps whatever the parent constructor set.
        if (checksum != null)
            this.checksum = checksum;
        // In mode 3 the slice is copied again, so finish returns bytes separate from tokenBytes,
        // which may be the caller's own array.
        if (mode == 3)
        {
            tokenCopy = new byte[tokenLength];
            System.arraycopy(tokenBytes, tokenOffset, tokenCopy, 0, tokenLength);
        }
    }

    @Override
    byte[] toToken()
        throws GSSException
    {
        // Only mode 1 can emit a token; other modes fail as UNAVAILABLE with the mode as the
        // argument.
        if (mode != 1)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[14], new Integer[] {
                new Integer(mode)
            });
        ByteArrayOutputStream os;
        byte header[];
        int keyUsage = 0;
        try
        {
            if (debug.on(Debug.OPTS_CAT_MARSHAL))
            {
                debug.out(Debug.OPTS_CAT_MARSHAL, strings[15] + tokenLength + strings[13] + tokenOffset + strings[12]);
                debug.out(Debug.OPTS_CAT_MARSHAL, tokenBytes);
            }
            os = new ByteArrayOutputStream();
            header = buildHeader();
            os.write(header);
            // Key usage is 25 when confidential and 23 otherwise; the output is the header
            // followed by the checksum result over the header and tokenBytes.
            keyUsage = confidential ? 25 : 23;
            os.write(checksum(header, tokenBytes, key, keyUsage, true));
            return os.toByteArray();
        }
        catch (GSSException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[11], new String[] {
                e.toString()
            });
        }
        // Java requires a return after the helper call, because it is an ordinary method call and
        // not a throw statement.
        return null;
    }

    @Override
    Krb5Token copy()
        throws GSSException
    {
        if (mode != 2)
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[17], new Integer[] {
                new Integer(mode)
            });
        if (debug.on(Debug.OPTS_CAT_UNMARSHAL))
        {
            debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[18]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, tokenBytes);
        }
        return unwrap(tokenBytes);
    }

    /**
     * The parameter shadows the field: header parsing uses the argument, but the new token is
     * built from this object's stored slice fields.
     */
    protected Krb5Token unwrap (byte tokenBytes[])
        throws GSSException
    {
        try
        {
        	TokenParts parts = parseHeader(tokenBytes);
            SeqNumberCodec codec = new SeqNumberCodec();
            // The sequence number is decoded from the header's sequence bytes with the same
            // confidential flag and key.
            int sequenceNumber = codec.decodeSeqNumber(parts.getSeqBytes(), confidential, key);
            MessageProp msgProp = new MessageProp(false);
            return new Krb5WrapToken2(3, this.tokenBytes, this.tokenOffset, this.tokenLength,
                msgProp, sequenceNumber, confidential, key, parts.getFlags(), parts.getPayload(), parts.getChecksum());
        }
        catch (GSSException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[16], new String[] {
                e.toString()
            });
        }
        return null;
    }

    @Override
    void append(byte buffer[], int offset, int length)
        throws GSSException
    {
        // Only a mode-3 token, as produced by unwrap, can check data.
        if (mode != 3)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[7], new Integer[] {
                new Integer(mode)
            });
        byte appendBytes[] = new byte[length];
        System.arraycopy(buffer, offset, appendBytes, 0, length);
        // Key usage here is 23 when confidential and 25 otherwise, the reverse of the choice in
        // toToken.
        int keyUsage = confidential ? 23 : 25;
        // Each call hashes the stored checksum plus only this chunk, with nothing carried between
        // calls, so every chunk is compared on its own against the whole payload.
        byte computed[] = checksum(checksum, appendBytes, key, keyUsage, true);
        if (debug.on(Debug.OPTS_CAT_UNMARSHAL))
        {
            debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[8] + Thread.currentThread().getName() + strings[4]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[5]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, computed);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[2]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, appendBytes);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[6]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[3] + keyUsage);
        }
        // A mismatch between the computed bytes and the payload raises BAD_MIC.
        if (!MessageDigest.isEqual(computed, payload))
            I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[9]);
    }

    @Override
    byte[] finish()
        throws GSSException
    {
        if (mode != 3)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[10], new Integer[] {
                new Integer(mode)
            });
        // Returns the stored array itself, so a caller that changes it also changes what later
        // finish calls return.
        return tokenCopy;
    }

}
