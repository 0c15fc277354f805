/*
 * Builds and checks wrap tokens, which carry a message either in the clear with a checksum or
 * encrypted. A type-1 token is created from a message and turned into bytes by wrap; a type-2
 * token is created from received bytes and checked by unwrap, which calls decodeToken and returns
 * a new type-3 token whose payload is the recovered message. Both directions place a 16-byte
 * block, the header followed by the encoded sequence number, in front of the protected data. Each
 * side picks its key usage from the initiator flag, swapped between wrap and decodeToken, so a
 * receiver uses the sender's usage.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.MessageDecryptor;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Wrap token: protects a message either with a checksum or by encryption.
 */
class WrapToken3 extends Krb5Token3 {

    private Debug debug = new Debug();

    /**
     * Message bytes; after the first constructor this holds exactly length bytes starting at
     * offset, so later code can write the whole array.
     */
    private byte[] token;
    private int    offset;
    private int    length;

    /**
     * Set only for type-3 tokens and returned by getPayload.
     */
    private byte[] payload;

    /**
     * Copied from the MessageProp in the constructors, then replaced in decodeToken by the privacy
     * bit parsed from the received token.
     */
    private boolean privacy = false;

    WrapToken3(int tokenType,
               byte[] token,
               int offset,
               int length,
               MessageProp prop,
               int seqNumber,
               boolean initiator,
               EncryptionKey key,
               byte[] flags) throws GSSException {

        // A null token is rejected only after the superclass has been built.
        super(tokenType, flags, prop, seqNumber, initiator, key);

	if (token == null) {
	    I18NException.throwGSSException
		(GSSException.FAILURE, 0, messages[16]);
	}

        // Trim the side of the buffer
	try {
	    this.token = token;
	    this.offset = offset;
	    this.length = length;
	    // It is an error if fewer than length bytes follow offset
	    if ((offset == 0 && (token.length - offset) == length) == false) {
		if ((token.length - offset) < length) {
		    Integer[] arg = new Integer[3];
		    arg[0] = new Integer(token.length);
		    arg[1] = new Integer(offset);
		    arg[2] = new Integer(length);
		    I18NException.throwGSSException
			(GSSException.FAILURE, 0, messages[17], arg);
		}

		// For example, a 100-byte array with offset 10 and length 50 passes the check (90 >= 50)
		// and is cut down to a 50-byte copy.
		byte[] copy = new byte[length];
		System.arraycopy(token, offset, copy, 0, length);
		this.token = copy;
		this.offset = 0;
	    }
	    // Type 3 is what decodeToken creates, so here the message is the recovered plaintext and
	    // gets its own copy as payload.
	    if (tokenType == 3) {
		this.payload = new byte [this.length];
		System.arraycopy(this.token,
				 this.offset,
				 this.payload,
				 0,
				 this.length);
	    }
	    // When flags are given, the privacy bit in flags[0] wins over the caller's setting and is
	    // written back into the caller's MessageProp.
	    if (flags != null) {
		this.flags = flags;
		if ((this.flags[0] & privacyMask[0]) == privacyMask[0]) {
		    prop.setPrivacy(true);
		} else {
		    prop.setPrivacy(false);
		}
	    }
	    this.privacy = prop.getPrivacy();
	} catch (GSSException e) {
	    throw e;
	}
    }

    /**
     * Constructs a token without a message buffer.
     */
    protected
    WrapToken3(int tokenType,
               byte[] flags,
               MessageProp prop,
               int seqNumber,
               boolean initiator,
               EncryptionKey key) throws GSSException {

        // Leaves token, offset, length and payload unset, so wrap and getPayload cannot be used on
        // an instance built this way.
        super(tokenType, flags, prop, seqNumber, initiator, key);

	if (flags != null) {
	    this.flags = flags;
	    if ((this.flags[0] & privacyMask[0]) == privacyMask[0]) {
		prop.setPrivacy(true);
	    } else {
		prop.setPrivacy(false);
	    }
	}
	this.privacy = prop.getPrivacy();
    }

    @Override
    byte[] getPayload() throws GSSException {
	// Any other token type raises a failure; the return after it is reached only if the throw
	// helper returns.
	if (tokenType == 3) {
	    return payload;
	}
	I18NException.throwGSSException
	    (GSSException.FAILURE, 0, messages[18],
	     new Integer[] {new Integer(tokenType)});
	return null;
    }

    /**
     * Wraps the data in <code>token</code>.
     */
    @Override
    byte[] wrap() throws GSSException {

	// Only type-1 tokens can be wrapped.
	if (tokenType != 1) {

	    I18NException.throwGSSException
		(GSSException.FAILURE, 0, messages[4],
		 new Integer[] { new Integer(tokenType) });
	}

        try {

	    if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
		debug.out(Debug.OPTS_CAT_MARSHAL, messages[0] +
			  length +
			  messages[11] +
			  offset +
			  messages[2]);
		debug.out(Debug.OPTS_CAT_MARSHAL, token);
	    }

	    int headerOffset = 0;
	    ByteArrayOutputStream os = new ByteArrayOutputStream();

	    byte[] prefix =  buildHeader();

	    byte[] encSeqNumber =
		new SeqNumberCodec().encodeSeqNumber(seqNumber,
						  initiator,
						  key);

	    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[1]);
	    debug.out(Debug.OPTS_CAT_UNMARSHAL, encSeqNumber);

	    // Token header followed by the encoded sequence number
	    byte[] checksumData = new byte [16];
	
	    System.arraycopy(prefix,
			     headerOffset,
			     checksumData,
			     headerOffset,
			     prefix.length);

	    System.arraycopy(encSeqNumber,
			     0,
			     checksumData,
			     headerOffset + prefix.length,
			     encSeqNumber.length);

	    byte[] chkSum = null;

            // The initiator uses 24 and the acceptor 22; decodeToken uses the opposite pairing.
            int keyusage = initiator ? 24 : 22;
	    EncryptedData encData = null;
	    byte[] encryptedData = null;

	    if (privacy) {
		if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
		    debug.out(Debug.OPTS_CAT_MARSHAL, messages[12]);
		}

		// The plaintext is the message followed by the 16-byte block, so the encrypted part
		// carries its own copy of the header for decodeToken to compare.
		byte[] plainTxt = new byte [length + checksumData.length];
		System.arraycopy(token, offset, plainTxt, 0, length);
		System.arraycopy(checksumData, 0, plainTxt, length, checksumData.length);

		encData = new EncryptedData(key, plainTxt,
					    null, keyusage);
		encryptedData = encData.getBytes();
	    } else {
		if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
		    debug.out(Debug.OPTS_CAT_MARSHAL, messages[9]);
		}
		// The checksum covers the 16-byte block and the message, computed before bytes 4 and 5 are
		// filled in below.
		chkSum = computeChecksum(checksumData,
					 token, offset, length,
					 keyusage, key);

		// Bytes 4 and 5 of the header carry the checksum length
		checksumData[4] = (byte) (chkSum.length >>> 8);
		checksumData[5] = (byte) chkSum.length;
	    }

	    os.write(checksumData);
	    // Without encryption the output is block, message, checksum; with encryption it is block
	    // and ciphertext only.
	    if (encryptedData == null) {
		os.write(token);
		os.write(chkSum);
	    } else {
		os.write(encryptedData);
	    }
	    if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
		debug.out(Debug.OPTS_CAT_MARSHAL,
			  messages[13]);
		debug.out(Debug.OPTS_CAT_MARSHAL, checksumData);
		debug.out(Debug.OPTS_CAT_MARSHAL, messages[7]);
		debug.out(Debug.OPTS_CAT_MARSHAL, chkSum);
		debug.out(Debug.OPTS_CAT_MARSHAL, messages[3]);
		debug.out(Debug.OPTS_CAT_MARSHAL, (encryptedData == null) ?
			  token : encryptedData);
		debug.out(Debug.OPTS_CAT_MARSHAL, messages[8]);
		debug.out(Debug.OPTS_CAT_MARSHAL, String.valueOf(key.getEType()));
		debug.out(Debug.OPTS_CAT_MARSHAL, messages[5] + keyusage);
	    }
	    return os.toByteArray();

        } catch (GSSException ge) {
            throw ge;
        } catch (KrbException ke) {

	    // Kerberos errors keep their return code in the GSSException; any other exception is
	    // reported with code 0.
	    I18NException.throwGSSException
		(GSSException.FAILURE, ke.returnCode(), messages[6],
		 new String[] { ke.toString() });

        } catch (Exception e1) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0, messages[10],
			       new String[] { e1.toString() });
        }
	return null;
    }
   
    /**
     * Unwraps <code>token</code>.
     * @return Krb5Token
     */
    @Override
    Krb5Token unwrap() throws GSSException {

	if (tokenType != 2) {
	    I18NException.throwGSSException
		(GSSException.FAILURE, 0, messages[14],
		 new Integer[] {new Integer(tokenType)});
	}

	if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
	    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[15]);
	    debug.out(Debug.OPTS_CAT_UNMARSHAL, token);
	}

	return decodeToken(token);
    }

    protected Krb5Token decodeToken(byte[] token)
	throws GSSException {

        try {

            ParsedToken2 parsedToken = parseToken(token);

	    if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
		debug.out(Debug.OPTS_CAT_UNMARSHAL,
			  messages[25]);
	    }
            byte[] flags = parsedToken.getFlags();
	    byte[] body   = parsedToken.getBody();
	    byte[] unwrapped = null;

	    // Mirrors wrap: a token from the initiator was made with 24, and this end, as acceptor,
	    // uses 24 to check it.
	    int keyusage = initiator ? 22 : 24;

	    privacy = parsedToken.isPrivacy();
	    if (privacy == true) {
		if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
		    debug.out(Debug.OPTS_CAT_UNMARSHAL,
			      messages[24]);
		}
		MessageDecryptor decryptor = new MessageDecryptor();
		decryptor.decrypt(body, key.getBytes(), null, keyusage);
		byte[] decryptedData = decryptor.decryptedData(null);
		byte[] trailer = new byte [16];
		// The last 16 decrypted bytes are the copy of the block appended by wrap; decrypted data
		// shorter than 16 bytes gives a negative size and ends as a FAILURE.
		unwrapped = new byte [decryptedData.length - trailer.length];
		System.arraycopy(decryptedData, 0, unwrapped, 0,
				 unwrapped.length);
		// the encrypted copy of the header must match the header sent
		System.arraycopy(decryptedData, unwrapped.length, trailer, 0,
				 trailer.length);
		// MessageDigest.isEqual compares arrays of different lengths as unequal, so a header of
		// any size other than 16 also fails here.
		if (!MessageDigest.isEqual(trailer, parsedToken.getHeader())) {
		    I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[30]);
		}
	    } else {
		if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
		    debug.out(Debug.OPTS_CAT_UNMARSHAL,
			      messages[32]);
		}
		// The received body is taken as message followed by a fixed 12-byte checksum; a body
		// shorter than 12 bytes gives a negative length and ends as a FAILURE.
		int checkSumBytesLength = 12;
		int dataLength = body.length - checkSumBytesLength;
		unwrapped = new byte [dataLength];
		System.arraycopy(body, 0,
				 unwrapped, 0,
				 dataLength);
		byte[] checksumFromTokenRaw = new byte [checkSumBytesLength];

		System.arraycopy(body, dataLength,
				 checksumFromTokenRaw, 0,
				 checksumFromTokenRaw.length);

		// The checksum is recomputed over the received header and the recovered message with the
		// sender's key usage.
		byte[] unwrappedCheckSum =
		    computeChecksum(parsedToken.getHeader(),
				    unwrapped, 0, unwrapped.length,
				    keyusage, key);

		if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[26] +
			      Thread.currentThread().getName() +
			      messages[28]);
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[29]);
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, parsedToken.getHeader());
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[31]);
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, unwrapped);
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[22]);
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, unwrappedCheckSum);
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[35] + offset + messages[34] + length);
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[33]);
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, String.valueOf(key.getEType()));
		    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[23] + keyusage);
		}

		// The length stated in the header is checked before the bytes, and both mismatches raise
		// BAD_MIC.
		if (parsedToken.getChecksumLength() != unwrappedCheckSum.length) {
		    I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[19]);
		}
		if (!MessageDigest.isEqual(unwrappedCheckSum, checksumFromTokenRaw)) {
		    if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
			debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[21]);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, checksumFromTokenRaw);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, unwrappedCheckSum);
		    }
		    I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[30]);
		}
	    }

	    if (debug.on()) {
		debug.out(Debug.OPTS_CAT_UNMARSHAL,
			  messages[20]);
	    }
            // The sequence number is decoded only after the message has been verified, so a bad
            // token never reaches this step.
            int inSeqNumber =
		new SeqNumberCodec().decodeSeqNumber(parsedToken.getSeqBytes(),
						  initiator,
						  key);

	    MessageProp prop = new MessageProp(privacy);
	    // Passing the parsed flags makes the new token's privacy follow the received flags and not
	    // only the MessageProp built above.
	    return new WrapToken3(3, unwrapped, 0, unwrapped.length,
			      prop, inSeqNumber, initiator, key, flags);

        } catch (GSSException ge) {

	    throw ge;

        } catch (Exception e) {

	    I18NException.throwGSSException(GSSException.FAILURE, 0, messages[27],
			       new String[] { e.toString() });
	}

	return null;
    }

    /**
     * Filled once in the static block and used as the text for debug output and for errors raised
     * in this class.
     */
    private static final String messages[];

    static {
	String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "",
					  "", "", "", "", "", "", "", "", "", "",
					  "", "", "", "", "", "", "", "", "", "",
					  "", "", "", "", "", "" };
	String[] decoded = new String[encoded.length];
	// Each entry goes through the same per-character transform; an empty entry stays empty.
	for (int index = 0; index < encoded.length; index++) {
	    char[] chars = encoded[index].toCharArray();
	    int pos = 0;
	    // Each character is XOR-ed with a repeating five-value mask
	    while (pos < chars.length) {
		int mask;
		// The mask depends only on the character's position modulo 5, so positions 0 and 5 use the
		// same value.
		switch (pos % 5) {
		case 0:
		    mask = 113;
		    break;
		case 1:
		    mask = 76;
		    break;
		case 2:
		    mask = 112;
		    break;
		case 3:
		    mask = 15;
		    break;
		default:
		    mask = 43;
		    break;
		}
		chars[pos] = (char) (chars[pos] ^ mask);
		pos++;
	    }
	    // Interning lets equal results share one String instance.
	    decoded[index] = new String(chars).intern();
	}
	messages = decoded;
    }
}
