package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.MessageDecryptor;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5WrapToken4 extends Krb5Token3
{

    static final int BLOCK_SIZE = 16;
    
    private static final int DEFAULT_PAD = 16;
	
    // debugging output
    private Debug debug=new Debug();
	
    // input token data
    private byte[] tokenData;
    private int tokenOffset;
    private int tokenLength;
	
    // (output) unwrapped data
    private byte[] payload;
	
    // privacy state of the message
    private boolean privacy = false;

    private static final String[] messages;
    static {
        String[] messageText = new String[35];
        decodeMessages(messageText);
        messages = messageText;
    }
    
    private static void decodeMessages(String[] mArray) {
        int index=0;
        String s="";
        for (int state=-1; ; ) {
            char[] buf=s.toCharArray();
            for (int i=0, len = buf.length; i < len; i++)
                buf[i] ^=
                    (i % 5 == 0) ? 0x54 :
                        (i % 5 == 1) ? 0x7c :
                            (i % 5 == 2) ? 0x60 :
                                (i % 5 == 3) ? 0x3e : 0x5d;
            String t=(new String(buf)).intern();
            switch (state) {
                case -1:
                    mArray[index]=t;
                    index=1; state=0; s="";
                    break;
                case 0:
                    mArray[index]=t;
                    index=2; s=""; state=1;
                    break;
                case 1:
                    mArray[index]=t;
                    index=3; state=2; s="";
                    break;
                case 2:
                    mArray[index]=t; index=4;
                    state=3; s="";
                    break;
                case 3:
                    mArray[index]=t; index=5;
                    state=4; s="";
                    break;
                case 4:
                    mArray[index]=t; index=6;
                    state=5; s="";
                    break;
                case 5:
                    mArray[index]=t; index=7;
                    state=6; s="";
                    break;
                case 6:
                    mArray[index]=t; index=8;
                    state=7; s="";
                    break;
                case 7:
                    mArray[index]=t; index=9;
                    state=8; s="";
                    break;
                case 8:
                    mArray[index]=t; index=10;
                    state=9; s="";
                    break;
                case 9:
                    mArray[index]=t; index=11;
                    state=10; s="";
                    break;
                case 10:
                    mArray[index]=t; index=12;
                    state=11; s="";
                    break;
                case 11:
                    mArray[index]=t; index=13;
                    state=12; s="";
                    break;
                case 12:
                    mArray[index]=t; index=14;
                    state=13; s="";
                    break;
                case 13:
                    mArray[index]=t; index=15;
                    state=14; s="";
                    break;
                case 14:
                    mArray[index]=t; index=16;
                    state=15; s="";
                    break;
                case 15:
                    mArray[index]=t; index=17;
                    state=16; s="";
                    break;
                case 16:
                    mArray[index]=t; index=18;
                    state=17; s="";
                    break;
                case 17:
                    mArray[index]=t; index=19;
                    state=18; s="";
                    break;
                case 18:
                    mArray[index]=t; index=20;
                    state=19; s="";
                    break;
                case 19:
                    mArray[index]=t; index=21;
                    state=20; s="";
                    break;
                case 20:
                    mArray[index]=t; index=22;
                    state=21; s="";
                    break;
                case 21:
                    mArray[index]=t; index=23;
                    state=22; s="";
                    break;
                case 22:
                    mArray[index]=t; index=24;
                    state=23; s="";
                    break;
                case 23:
                    mArray[index]=t; index=25;
                    state=24; s="";
                    break;
                case 24:
                    mArray[index]=t; index=26;
                    state=25; s="";
                    break;
                case 25:
                    mArray[index]=t; index=27;
                    state=26; s="";
                    break;
                case 26:
                    mArray[index]=t; index=28;
                    state=27; s="";
                    break;
                case 27:
                    mArray[index]=t; index=29;
                    state=28; s="";
                    break;
                case 28:
                    mArray[index]=t; index=30;
                    state=29; s="";
                    break;
                case 29:
                    mArray[index]=t; index=31;
                    state=30; s="";
                    break;
                case 30:
                    mArray[index]=t; index=32;
                    state=31; s="";
                    break;
                case 31:
                    mArray[index]=t; index=33;
                    state=32; s="";
                    break;
                case 32:
                    mArray[index]=t; index=34;
                    state=33; s="";
                    break;
                case 33:
                    mArray[index]=t;
                    return;
            }
        }
    }

	
    /**
     * Constructs a Krb5WrapToken from token bytes and the bounds of this
     * token within them.
     * <p>
     * Used in unwrapData().
     *
     * @param tokenType the token type
     * @param tokenBytes the token bytes
     * @param offset the offset in tokenBytes at which this token starts
     * @param length the length of this token
     * @param p an IN/OUT parameter representing the privacy state
     * @param seqNumber the sequence number
     * @param initiator whether the token is from the initiator
     * @param key the session key
     * @param flags the token flag bytes, or null
     * @throws GSSException if the token data is missing or too short
     */
    Krb5WrapToken4(
        int tokenType, 
        byte[] tokenBytes, 
        int offset, 
        int length, 
        MessageProp p,
        int seqNumber, 
        boolean initiator, 
        EncryptionKey key, 
        byte[] flags) 
        throws GSSException    {

        super(tokenType, flags, p, seqNumber, initiator, key);

        // check data (input token)
        if (tokenBytes==null) 
            I18NException.throwGSSException(
                GSSException.FAILURE, 0,
                messages[18]);

        // init token data
        this.tokenData=tokenBytes;
        this.tokenOffset=offset;
        this.tokenLength=length;
        privacy=p.getPrivacy();

        // check token contents
        if (offset==0 && tokenBytes.length-offset==length) 
            /* token bytes are exactly this token */;
        else {
            if (tokenBytes.length-offset<length)
                I18NException.throwGSSException(
                    GSSException.FAILURE, 0,
                    messages[19],
                    new Integer[] {new Integer(tokenBytes.length), 
                                   new Integer(offset), 
                                   new Integer(length)});
            // keep only the bytes representing this WRAP token
            byte[] copy=new byte[length];
            System.arraycopy(tokenBytes, offset, copy, 0, length);
            this.tokenData=copy; this.tokenOffset=0;
        }
        if (tokenType==3) {
            // cache the unwrapped data
            payload=new byte[tokenLength];
            System.arraycopy(tokenData, tokenOffset, payload, 0, tokenLength);
        }

        // the privacy flag in the token flags selects the message type
        if (flags!=null) {
            this.flags=flags;
            if ((this.flags[0]&privacyMask[0])==privacyMask[0]) 
                p.setPrivacy(true);
            else
                p.setPrivacy(false);
        }
        privacy=p.getPrivacy();
    }

    /**
     * Constructs a Krb5WrapToken, given a MessageProp object and the
     * token flags.
     *
     * @param tokenType the token type
     * @param flags the token flag bytes, or null
     * @param p an IN/OUT parameter representing the privacy state
     * @param seqNumber the sequence number
     * @param initiator whether the token is from the initiator
     * @param key the session key
     * @throws GSSException if the token cannot be constructed
     */
    protected Krb5WrapToken4(
        int tokenType, 
        byte[] flags, 
        MessageProp p, int seqNumber, boolean initiator, EncryptionKey key) 
        throws GSSException    {
        super(tokenType, flags, p, seqNumber, initiator, key);

        // the privacy flag in the token flags selects the message type
        if (flags!=null) {
            this.flags=flags;
            if ((this.flags[0]&privacyMask[0])==privacyMask[0]) 
                p.setPrivacy(true);
            else
                p.setPrivacy(false);
        }
        privacy=p.getPrivacy();
    }
    
    /**
     * Retrieves the data delivered in this token.
     *
     * @return the data delivered in this token
     * @throws GSSException if this token is not a data token
     */
    @Override
    byte[] getPayload()
        throws GSSException    {

        if (tokenType==3)
            return payload;
        I18NException.throwGSSException(
            GSSException.FAILURE, 0,
            messages[34],
            new Integer[]{new Integer(tokenType)});
        return null;
    }
    
    /**
     * Returns the token bytes wrapping this token's data.
     *
     * @return the wrapped token bytes
     * @throws GSSException if the token type is wrong, or if any error in
     * computing the checksum or encrypting the data occurs
     */
    @Override
    byte[] wrap()
        throws GSSException {

        if (tokenType!=1)
            I18NException.throwGSSException(
                GSSException.FAILURE, 0,
                messages[21],
                new Integer[]{new Integer(tokenType)});
        
        try {

            if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
                debug.out(Debug.OPTS_CAT_MARSHAL, messages[29] + tokenLength + messages[32] + tokenOffset +
                      messages[23]);
                debug.out(Debug.OPTS_CAT_MARSHAL, tokenData);
            }

            ByteArrayOutputStream out=new ByteArrayOutputStream();
                
            // token prefix
            byte[] prefix=buildHeader();
                
            // sequence number
            byte[] tmpSeqNum=
                new SeqNumberCodec().encodeSeqNumber(seqNumber, initiator, key);

            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[31]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, tmpSeqNum);

            // 16-byte header: prefix followed by the sequence number
            byte[] tokenHeader=new byte[16];
            System.arraycopy(prefix, 0, tokenHeader, 0, prefix.length);
            int prefixLength=prefix.length;
            System.arraycopy(tmpSeqNum, 0, tokenHeader, prefixLength, tmpSeqNum.length);

            // determine "key usage" (initiator/acceptor)
            int keyUsage= (initiator?24:22);

            byte[] checksum=null, encryptedData=null;
            if (!privacy) {
                if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
                    debug.out(Debug.OPTS_CAT_MARSHAL, messages[28]);
                }
                checksum=computeChecksum(
                    tokenHeader, tokenData, tokenOffset, tokenLength, keyUsage, key);
                // store the checksum length in header bytes 4 and 5
                tokenHeader[4]=(byte)(checksum.length>>>8);
                tokenHeader[5]=(byte)checksum.length;
            } else {
                if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
                    debug.out(Debug.OPTS_CAT_MARSHAL, messages[22]);
                }
                // encrypt the data followed by the header
                byte[] tmpBufData=
                    new byte[tokenLength + tokenHeader.length];
                System.arraycopy(tokenData, tokenOffset, tmpBufData, 0, tokenLength);
                System.arraycopy(tokenHeader, 0, tmpBufData, tokenLength, tokenHeader.length);
                encryptedData=
                    new EncryptedData(key, tmpBufData, null, keyUsage).getBytes();
            }

            // header, then either data and checksum or the encrypted data
            out.write(tokenHeader);
            if (encryptedData==null) {
                out.write(tokenData);
                out.write(checksum);
            } else {
                out.write(encryptedData);
            }

            if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
                debug.out(Debug.OPTS_CAT_MARSHAL, messages[20]);
                debug.out(Debug.OPTS_CAT_MARSHAL, tokenHeader);
                debug.out(Debug.OPTS_CAT_MARSHAL, messages[24]);
                debug.out(Debug.OPTS_CAT_MARSHAL, checksum);
                debug.out(Debug.OPTS_CAT_MARSHAL, messages[25]);
                debug.out(Debug.OPTS_CAT_MARSHAL, encryptedData==null ? tokenData : encryptedData);
                debug.out(Debug.OPTS_CAT_MARSHAL, messages[33]);
                debug.out(Debug.OPTS_CAT_MARSHAL, messages[30] + keyUsage);
            }

            return out.toByteArray();

        } catch (GSSException e) {
            throw e; // pass on up
        } catch (KrbException e) {
            I18NException.throwGSSException(
                GSSException.FAILURE, e.returnCode(),
                messages[27],
                new String[]{e.toString()});
        } catch (Exception e) {
            I18NException.throwGSSException(
                GSSException.FAILURE, 0,
                messages[26],
                new String[]{e.toString()});
        }

        return null;
    }
    
    /**
     * Verifies the integrity of the enclosed data and returns a token
     * holding the application data.
     *
     * @return a data token holding the unwrapped data
     * @throws GSSException if the token type is wrong, if the checksum
     * does not match, or if the token cannot be parsed
     */
    @Override
    Krb5Token unwrap()
        throws GSSException {

        // only attempt this if we're in the right state
        if (tokenType!=2)
            I18NException.throwGSSException(
                GSSException.FAILURE, 0,
                messages[17],
                new Integer[]{new Integer(tokenType)});

        if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[16]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, tokenData);
        }    

        return unwrapData(tokenData);
    }

    /**
     * Parses the given token bytes, verifies or decrypts the data and
     * returns a data token holding it.
     */
    protected Krb5Token unwrapData(byte[] token) 
        throws GSSException    {

        try {

            ParsedToken2 parsed=parseToken(token);

            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[6]);
            
            byte[] flags = parsed.getFlags();
            byte[] body = parsed.getBody();
            byte[] data;

            // determine "key usage" (initiator/acceptor)
            int keyUsage=(initiator?22:24);

            privacy=parsed.isPrivacy();
            if (!privacy) {
                if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[9]);
                }
                // body is the data followed by a 12-byte checksum
                int dataLength=body.length-12;
                data=new byte[dataLength];
                System.arraycopy(body, 0, data, 0, dataLength);
                byte[] received=new byte[12];
                System.arraycopy(body, dataLength, received, 0, 12);

                byte[] mac=computeChecksum(parsed.getHeader(),data,0, data.length, keyUsage,key);

                if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
                    debug.out(Debug.OPTS_CAT_UNMARSHAL,messages[15] + Thread.currentThread().getName() + messages[2]);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL,messages[0]);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL,parsed.getHeader());
                    debug.out(Debug.OPTS_CAT_UNMARSHAL,messages[4]);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL,data);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL,messages[14]);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL,mac);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL,messages[1] + tokenOffset + messages[12] + tokenLength);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL,messages[11]);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL,messages[3] + keyUsage);
                }
                
                if(parsed.getChecksumLength() != mac.length) {
                    I18NException.throwGSSException(GSSException.BAD_MIC, 0,
                    messages[7]);
                }
                if (!MessageDigest.isEqual(mac, received)) {
                    if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
                        debug.out(Debug.OPTS_CAT_UNMARSHAL,messages[13]);
                        debug.out(Debug.OPTS_CAT_UNMARSHAL,received);
                        debug.out(Debug.OPTS_CAT_UNMARSHAL,mac);
                    }
                    I18NException.throwGSSException(GSSException.BAD_MIC, 0,
                    messages[10]);
                } 
            } else {
                // decrypt the body with the session key and key usage
                MessageDecryptor dec = new MessageDecryptor();
                dec.decrypt(body,key.getBytes(),null,keyUsage);
                byte[] decrypted = dec.decryptedData(null);
                // the 16-byte header encrypted after the data must match the header sent
                data= new byte[decrypted.length-16];
                System.arraycopy(decrypted,0,data,0,data.length);
                if (!MessageDigest.isEqual(Arrays.copyOfRange(decrypted, data.length, decrypted.length),
                    parsed.getHeader())) {
                    I18NException.throwGSSException(GSSException.BAD_MIC, 0,
                    messages[10]);
                }
            }

            if (debug.on()) {
                debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[5]);
            }

            int tmpSeqNum=
                new SeqNumberCodec().decodeSeqNumber(parsed.getSeqBytes(), initiator, key);

            MessageProp resultProp=new MessageProp(privacy);

            return new Krb5WrapToken4(
                3, data, 0, data.length,
                resultProp,
                tmpSeqNum, initiator, key, flags);

        } catch (GSSException e) {
            throw e; // pass on up
        } catch (Exception e) {
            I18NException.throwGSSException(
                GSSException.FAILURE, 0,
                messages[8],
                new String[]{e.toString()});
        }
        return null;
    }
}
