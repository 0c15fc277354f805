/*
 * Builds and checks Kerberos GSS wrap tokens held in a byte array. wrap lays out a fixed prefix,
 * the token header, a random 8-byte confounder, the data and a flag byte, and signs that buffer
 * with hmacChecksum. It encodes the sequence number through MicSequenceCodec and, when privacy is
 * requested, encrypts the body under a key from deriveKey. unwrap and unwrapBytes reverse these
 * steps and return a new mode 3 token whose getPayload yields the recovered data. Each entry point
 * first checks the mode it requires.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CryptoUtil;
import com.ibm.security.krb5.internal.crypto.RandomBytes;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * This class does Krb5WrapToken encoding/decoding
 */
class Krb5WrapToken3 extends Krb5BaseToken {
	
	private static final byte    FLAG_BYTE                   = 0x01;
	private static final int     TOKEN_FLAG                  = 0x01;
	private static final int     CHECKSUM_LENGTH             = 8;
	/**
	 * As a byte this is 0xF0; deriveKey XORs it into every key byte.
	 */
	private static final byte    PAD_MASK                    = (byte)0xFFFFFFF0;
	/**
	 * Fixed prefix placed ahead of the token header in every buffer passed to hmacChecksum, on
	 * both the wrap and unwrap sides.
	 */
	private static final byte[]  HEADER                      = CryptoUtil.usageSalt(13);

	// instance fields
	private byte[]               tokenBytes;
	/**
	 * After the byte-array constructor succeeds, tokenOffset is 0 and tokenBytes.length equals
	 * tokenLength; wrap sizes its buffer from tokenBytes.length and relies on this.
	 */
	private int                  tokenOffset, tokenLength;
	/**
	 * Set only for mode 3 tokens, which unwrapBytes creates to carry the recovered message.
	 */
	private byte[]               payload;
	private Debug                debug                       = new Debug();

	//////////////////////////////////////////////////////////////////////////////

	// This prepares to read the token from the application into a
	// byte array.
	//
	// @param input the input bytes
	// @param offset offset in <code>input</code>
	// @param len Length of data in <code>input</code>
	// @param sequenceNumber Sequence number
	// @param initiator Is the creator of this token the
	//        context initiator?
	protected Krb5WrapToken3 (int mode, byte[] input, int offset, int len,
					MessageProp msgProp,
					int sequenceNumber, boolean initiator,
					EncryptionKey key, KeyInfo keyInfo)
	throws GSSException {
		super(mode, msgProp, sequenceNumber, initiator, key, keyInfo);
		if (input == null) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, errorMessages[3] );
		}
		this.tokenBytes = input;
		this.tokenOffset = offset;
		this.tokenLength = len;
		// Any slice that is not the whole array is copied out. For example, a 10-byte input with
		// offset 2 and len 5 becomes a new 5-byte array holding input[2..6]. If len exceeds the
		// bytes left after offset, errorMessages[4] is raised instead.
		if (offset != 0 || (input.length - offset != len)) {
			if ((input.length - offset) < len ) {	// error !
				I18NException.throwGSSException(GSSException.FAILURE, 0, errorMessages[4], new Integer[]{new Integer(input.length), new Integer(offset), new Integer(len)} );
			}
			else {
				byte[] newTokenBytes = new byte[len];
				System.arraycopy(input, offset, newTokenBytes, 0, len);
				tokenBytes = newTokenBytes;
				tokenOffset = 0;
			}
		}
		if (mode == 3){
			// The payload is a separate copy, so later changes to tokenBytes do not alter what
			// getPayload returns.
			payload = new byte[tokenLength];
			System.arraycopy(tokenBytes, tokenOffset, payload, 0, tokenLength);
		}
	}

	/**
	 * The Stream variant of the constructor is in subclass Krb5StreamWrapToken2
	 */

	protected Krb5WrapToken3 (int mode, MessageProp msgProp,
					int sequenceNumber, boolean initiator,
					EncryptionKey key, KeyInfo keyInfo)
	throws GSSException {
		super(mode, msgProp, sequenceNumber, initiator, key, keyInfo);
	}

	//////////////////////////////////////////////////////////////////////////////

	@Override
	byte[] getPayload() throws GSSException  {
		// Only mode 3 tokens have a payload; any other mode is reported with errorMessages[5].
		if (mode == 3)
			return payload;
		else {
			I18NException.throwGSSException(GSSException.FAILURE, 0, errorMessages[5], new Integer[]{new Integer(mode)} );
			return null;
		}
	}

	//////////////////////////////////////////////////////////////////////////////

	/**
	 * For WRAP_OUT, return text token.
	 *
	 * Any exception needs to be processed by
	 * the caller.
	 */
	@Override
	byte[] wrap() throws GSSException {

		if (mode != 1) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, errorMessages[14], new Integer[]{new Integer(mode)} );
			return null;
		}

		try {
			if (debug.on(Debug.OPTS_CAT_MARSHAL))
				{
					debug.out(Debug.OPTS_CAT_MARSHAL, errorMessages[16] + tokenLength + errorMessages[15] + tokenOffset + errorMessages[18]);
					debug.out(Debug.OPTS_CAT_MARSHAL, tokenBytes);
				}

			ByteArrayOutputStream buf = new ByteArrayOutputStream();

			// set the tag
			byte[] tokenHeader = getTokenHeader();

			// With n data bytes, the buffer is HEADER + token header + 8 + n + 1 long, so the
			// single trailing slot receives the flag byte.
			byte[] padding = new byte[tokenHeader.length + HEADER.length + 8 + tokenBytes.length + 1];

			// A fresh random confounder for every call means identical data never produces
			// identical tokens.
			byte[] confounder = RandomBytes.generate(8);
			System.arraycopy(HEADER, 0, padding, 0, HEADER.length);
			int ptr = HEADER.length;
			System.arraycopy(tokenHeader, 0, padding, ptr, tokenHeader.length);   // token header
			ptr += tokenHeader.length;
			System.arraycopy(confounder, 0, padding, ptr, confounder.length);  // confounder
			ptr += confounder.length;
			System.arraycopy(tokenBytes, tokenOffset, padding, ptr, tokenLength);  // data
			ptr += tokenLength;
			padding[ptr] = FLAG_BYTE;                         // trailing flag byte

			// The HMAC covers the whole laid-out buffer, including prefix, header, confounder,
			// data and flag.
			byte[] checksum = hmacChecksum(key, padding);

			MicSequenceCodec codec = new MicSequenceCodec(initiator, checksum, key);
			byte[] micBytes = codec.computeMic(seqNumber);

			byte[] krb5checkSum;
			// Outside 2478 behavior, the key is derived from the 4-byte big-endian sequence
			// number; otherwise it is derived from the MIC bytes produced by the codec.
			// unwrapBytes makes the same choice, so both sides must agree on the mode.
			boolean needExactSeq = !GSSUtil.is2478Behavior();
			if (needExactSeq) {
				byte[] mic = new byte[4];
				writeBigEndian(seqNumber, mic);
				krb5checkSum = decryptData(key, mic, padding, messageProp.getPrivacy());
			}
			else {
				krb5checkSum = decryptData(key, micBytes, padding, messageProp.getPrivacy());
			}
			// decryptData returns padding.length - 12 bytes when privacy is off. That equals 8 + n
			// + 1 only when HEADER and the token header together are 12 bytes long and crypt keeps
			// the length.
			int krb5checkSumLength = CHECKSUM_LENGTH + tokenBytes.length + 1;
			if (krb5checkSum.length != krb5checkSumLength)
				I18NException.throwGSSException(GSSException.FAILURE, 0, errorMessages[17], new Integer[]{new Integer(krb5checkSum.length), new Integer(krb5checkSumLength)} );
			// Output order is token header, MIC sequence bytes, 8-byte HMAC, then the body.
			// wrapToken frames the result.
			buf.write(tokenHeader);
			buf.write(micBytes);
			buf.write(checksum);
			buf.write(krb5checkSum);

			return wrapToken(buf.toByteArray());
		}
		catch(GSSException exc) {
			// GSSExceptions pass through unchanged; any other exception is turned into a FAILURE
			// carrying its toString text.
			throw exc;
		}
		catch(Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, errorMessages[19], new String[]{e.toString()} );
			return null;
		}
	}

	/**
	 * For UNWRAP_IN, decrypt it
	 *
	 * Any exception needs to be processed by
	 * the caller.
	 */
	@Override
	Krb5Token unwrap() throws GSSException {
		if (mode != 2) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, errorMessages[13], new Integer[]{new Integer(mode)} );
		}

		if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
			debug.out(Debug.OPTS_CAT_UNMARSHAL, errorMessages[10] + tokenLength + errorMessages[12] + tokenOffset + errorMessages[11]);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, tokenBytes);
		}

		// The token is extracted from tokenBytes starting at tokenOffset, which the constructor
		// has already normalized.
		byte[] out = extractMechToken(tokenBytes, tokenOffset, tokenLength);
		return unwrapBytes(out);
	}

	protected Krb5Token unwrapBytes(byte[] out) throws GSSException{
		try {
			Krb5ParsedToken inparsed = parseToken(out);

			MicSequenceCodec codec = new MicSequenceCodec(initiator, inparsed.getChecksum(), key);
			// verifyMic checks the sequence field against the received checksum and yields the
			// sender's sequence number, which later becomes the result token's sequence number.
			int receivedSeqNum = codec.verifyMic(inparsed.getSequenceBytes());

			byte[] checksumBytes, krb5checkSum = null;
			boolean privacy = true;

			int krb5signature = inparsed.getSealAlgorithm();
			// sealed data: decrypt it
			if(krb5signature == Krb5ParsedToken.SEALED) {
				privacy = true;
				boolean needExactSeq = !GSSUtil.is2478Behavior();
				if (needExactSeq) {
					byte[] receivedSeqNumBytes = new byte[4];
					writeBigEndian(receivedSeqNum, receivedSeqNumBytes);
					checksumBytes = computeChecksum(key,receivedSeqNumBytes, inparsed.getData());
				}
				else  {
					checksumBytes = computeChecksum(key,inparsed.getSequenceBytes(), inparsed.getData());
				}
				krb5checkSum = checksumBytes;
			}
			// data sent without encryption
			else if(krb5signature == Krb5ParsedToken.NOT_SEALED) {
				privacy = false;
				krb5checkSum = inparsed.getData();
			}

			else{	 //bad signature
				I18NException.throwGSSException(GSSException.BAD_QOP, 0, errorMessages[8], new Integer[]{new Integer(krb5signature)});
			}

			// The layout is 8 confounder bytes, the data and 1 flag byte, so only the middle is
			// kept. A 20-byte body gives 11 data bytes copied from index 8. computeChecksum
			// guarantees at least 9 bytes on the sealed path.
			byte[] confounder = new byte[krb5checkSum.length - 8 - 1];

			System.arraycopy(krb5checkSum, 8, confounder, 0, confounder.length);
			byte[] header = inparsed.getHeader();

			// This rebuilds the same prefix + header + body buffer that wrap signed, so the HMACs
			// match only if nothing changed.
			byte[] MAC_toHash = new byte[HEADER.length + header.length + krb5checkSum.length];

			System.arraycopy(HEADER, 0, MAC_toHash, 0, HEADER.length);
			int ptr = HEADER.length;
			System.arraycopy(header, 0, MAC_toHash, ptr, header.length);
			ptr += header.length;
			System.arraycopy(krb5checkSum, 0, MAC_toHash, ptr, krb5checkSum.length);

			byte[] MAC = hmacChecksum(key, MAC_toHash);

			// A mismatch raises BAD_MIC before any data is returned.
			if (!MessageDigest.isEqual(MAC, inparsed.getChecksum())) {
				I18NException.throwGSSException(GSSException.BAD_MIC, 0, errorMessages[7]);
			}

			MessageProp msgPropUnwrap = new MessageProp(false);
			msgPropUnwrap.setPrivacy(privacy);

			// The recovered bytes come back as a mode 3 token with privacy set to match the seal
			// algorithm seen, which getPayload can then read.
			return new Krb5WrapToken3(3, confounder, 0, confounder.length,
				msgPropUnwrap, receivedSeqNum, initiator, key, getKeyInfo(krb5signature, key));
		} catch (GSSException exc) {
			throw exc;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, errorMessages[9], new String[]{e.toString()});
			return null;
		}
	}

	private byte[] decryptData(EncryptionKey key, byte[] seqNum, byte[] padding, boolean privacy)
	throws Exception {

		// The first 12 bytes of the laid-out buffer are dropped, and only the rest is returned or
		// encrypted.
		byte[] krb5checkSum = new byte[padding.length - 12];
		try{
			System.arraycopy(padding, 12, krb5checkSum, 0, krb5checkSum.length);

			// only private data needs to be encrypted
			if (privacy == false)
				return krb5checkSum;
		}catch(Exception e) {throw e;}

		// The final argument is true here and false in computeChecksum, which pairs the two
		// directions of CryptoUtil.crypt.
		return CryptoUtil.crypt(deriveKey(key, seqNum), krb5checkSum, 0, krb5checkSum.length, true);
	}

	private byte[] computeChecksum(EncryptionKey key,
		byte[] seqNum, byte[] startHash)  throws Exception {

		byte[] derivedKrb5Key = deriveKey(key, seqNum);

		byte[] checksumBytes = CryptoUtil.crypt(derivedKrb5Key, startHash, 0, startHash.length, false);

		// Fewer than 9 bytes cannot hold the 8-byte prefix plus flag that unwrapBytes strips off.
		if(checksumBytes.length < 8 + 1){
			I18NException.throwGSSException(GSSException.FAILURE, 0,
											errorMessages[6], new Integer[]{new Integer(checksumBytes.length), new Integer(8 + 1)});
		}
		return checksumBytes;

	}

	private byte[] deriveKey (EncryptionKey key, byte[] seqNum) throws Exception {

		byte[] keyBytes = key.getBytes();

		byte[] mask = new byte[keyBytes.length];
		try{
			for (int i = 0; i < keyBytes.length ; i++) {
				// Each key byte is XORed with 0xF0; for example, 0x12 becomes 0xE2. The masked key
				// keeps the original key type and version.
				mask[i] = (byte)(((keyBytes[i]) ^ PAD_MASK ) & 0xFF);
			}

		}catch(Exception e) {throw e;}

		EncryptionKey maskedKey = new EncryptionKey(mask, key.getKeyType(), key.getKeyVersionNumber());

		// The sequence bytes feed key derivation, so each sequence number yields a different key.
		DerivedKey derivedKey = new DerivedKey(maskedKey, seqNum, 0 );
		return derivedKey.derive();
	}

	private byte[] hmacChecksum(EncryptionKey key, byte[] data)
	throws Exception {

		// The digest and MAC algorithms are named by errorMessages[1] and errorMessages[2].
		MessageDigest md = MessageDigest.getInstance(errorMessages[1]);
		byte[] digest = md.digest(data);

		Mac mac = Mac.getInstance(errorMessages[2]);
		// A signing key is first derived as an HMAC of the base key over SIGNING_LABEL, then used
		// to HMAC the digest.
		byte[] confounder = CryptoUtil.hmac(mac, key.getBytes(), CryptoUtil.SIGNING_LABEL);
		byte[] hashingResult = CryptoUtil.hmac(mac, confounder, digest);

		byte[] checksum;
		// Longer results are truncated to 8 bytes; for example, a 20-byte HMAC keeps bytes 0 to 7.
		// Shorter results raise errorMessages[0].
		if (hashingResult.length > CHECKSUM_LENGTH) {
			checksum = new byte[CHECKSUM_LENGTH];
			System.arraycopy(hashingResult, 0, checksum, 0, CHECKSUM_LENGTH);
		}
		else {
			if (hashingResult.length != CHECKSUM_LENGTH)
				I18NException.throwGSSException(GSSException.FAILURE, 0, errorMessages[0], new Integer[]{new Integer(hashingResult.length), new Integer(CHECKSUM_LENGTH)} );
			checksum = hashingResult;
		}
		return checksum;
	}


	// static string area
	private static final String[] errorMessages = new String[20];
	static {
		errorMessages[ 0]=decode("");
		errorMessages[ 1]=decode("");
		errorMessages[ 2]=decode("");
		errorMessages[ 3]=decode("");
		errorMessages[ 4]=decode("");
		errorMessages[ 5]=decode("");
		errorMessages[ 6]=decode("");
		errorMessages[ 7]=decode("");
		errorMessages[ 8]=decode("");
		errorMessages[ 9]=decode("");
		errorMessages[10]=decode("");
		errorMessages[11]=decode("");
		errorMessages[12]=decode("");
		errorMessages[13]=decode("");
		errorMessages[14]=decode("");
		errorMessages[15]=decode("");
		errorMessages[16]=decode("");
		errorMessages[17]=decode("");
		errorMessages[18]=decode("");
		errorMessages[19]=decode("");
	}

	// XOR-decodes an obfuscated string literal
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 17;
					break;
				case 1:
					mask = 25;
					break;
				case 2:
					mask = 80;
					break;
				case 3:
					mask = 121;
					break;
				default:
					mask = 90;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

}
