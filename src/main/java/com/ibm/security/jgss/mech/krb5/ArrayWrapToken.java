/*
 * Builds outgoing wrap tokens from a byte-array slice and parses incoming ones back into tokens
 * that can check and return the message. The usage value set at construction decides which methods
 * may run: 1 allows toToken, 2 allows copy, and 3 allows processData and produceToken. On the
 * sending side, toToken writes a header, an encoded sequence number and the encrypted message,
 * then passes the result to wrapToken. On the receiving side, copy extracts the mech token and
 * hands it to createResult, which checks the token type and decodes the sequence number.
 * createResult then builds a usage-3 instance holding the parsed checksum and payload.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class ArrayWrapToken extends WrapToken
{
  /**
   * After initToken, offset is always 0 and length equals tokenBytes.length, since any other slice
   * is copied into an array of exactly len bytes.
   */
  private byte [] tokenBytes = null;
  private int offset;
  private int length;

  /**
   * Set only for usage 3 and left null otherwise; produceToken returns it.
   */
  private byte [] tokenCopy = null;
  private Debug debug = new Debug();

  protected ArrayWrapToken(int usage,
                           byte [] token,
                           int offset,
                           int len,
                           MessageProp msgProp,
                           int seqNumber,
                           boolean confidential,
                           EncryptionKey key,
                           KeyInfo keyInfo) throws GSSException
  {

    super(usage, msgProp, seqNumber, confidential, key, keyInfo);

    initToken(token, offset, len);
  }

  /**
   * Stores no byte array, so tokenBytes stays null; StreamWrapToken uses this and supplies its own
   * copy.
   */
  protected ArrayWrapToken(int usage,
                           MessageProp msgProp,
                           int seqNumber,
                           boolean confidential,
                           EncryptionKey key,
                           KeyInfo keyInfo)
    throws GSSException
  {
    super(usage, msgProp, seqNumber, confidential, key, keyInfo);
  }


  // built by createResult from a parsed token
  private ArrayWrapToken(int usage,
                         byte [] token,
                         int offset,
                         int len,
                         MessageProp msgProp,
                         int seqNumber,
                         boolean confidential,
                         EncryptionKey key,
                         byte [] checksum,
                         byte [] payload,
                         KeyInfo keyInfo) throws GSSException
  {

    // The parsed checksum and payload go to the superclass, where processData later reads them as
    // checksum and payload.
    super(usage,
          msgProp,
          seqNumber,
          confidential,
          key,
          checksum,
          payload, keyInfo);

    initToken(token, offset, len);
  }

  private void initToken(byte [] token,
                         int offset,
                         int len) throws GSSException
  {
    // Null is rejected before token.length is read below.
    if (token == null)
    {
      I18NException.throwGSSException(GSSException.FAILURE,
                                      0,
                                      strings[9]);
    }

    // Check if token is a subset of the given token array
    if (offset != 0 || (token.length - offset) != len)
    {
      // Example: length 10, offset 2, len 8 leaves 8 bytes, so the slice is copied; len 9 leaves 8
      // < 9 and throws; offset 0, len 4 copies the first 4 bytes.
      if ((token.length - offset) < len)
      {
         I18NException.throwGSSException(GSSException.FAILURE,
                                         0,
                                         strings[10],
                                         new Integer[] {new Integer(token.length),
                                                        new Integer(offset),
                                                        new Integer(len)});
      }

      byte [] tmpToken = new byte[len];
      System.arraycopy(token, offset, tmpToken, 0, len);
      token = tmpToken;
      offset = 0;
    }

    // If no copy was made, the caller's own array is stored, so later changes to it show through
    // here.
    tokenBytes = token;
    this.offset = offset;
    this.length = len;

    // Keeps a separate copy so produceToken's bytes are not tied to tokenBytes.
    if (usage == 3)
    {
      // Want to keep a copy of the payload.
      tokenCopy = new byte[length];
      System.arraycopy(tokenBytes, this.offset, tokenCopy, 0, length);
    }
  }

  @Override
  byte [] toToken() throws GSSException
  {
    // Only usage 1 may be marshalled; other usages fail with UNAVAILABLE.
    if (usage != 1)
    {
      I18NException.throwGSSException(GSSException.UNAVAILABLE,
                                      0,
                                      strings[2],
                                      new Integer[]{new Integer(usage)});
    }

    try
    {
      if (debug.on(Debug.OPTS_CAT_MARSHAL))
      {
        debug.out(Debug.OPTS_CAT_MARSHAL, strings[4] + length + strings[3] + offset + strings[1]);
        debug.out(Debug.OPTS_CAT_MARSHAL, tokenBytes);
      }

      ByteArrayOutputStream bos = new ByteArrayOutputStream();

      // The header is built once because it is both written out and passed to the Crypter.
      byte []header = buildHeader();

      // generate token header...
      bos.write(header);

      // followed by the encoded sequence number and the encrypted data
      int keyUsage = SequenceGenerator.next();
      Crypter crypter = new Crypter(header, tokenBytes, encryptionKey, keyUsage, true);
      byte[] encrypted = crypter.encrypt();

      SeqNumberCodec encoder = new SeqNumberCodec();

      // The sequence number is encoded from the encrypted bytes, so encryption must happen first;
      // the output order is header, sequence number, encrypted data.
      byte [] eSeqNum = encoder.encryptSeqNumber(seqNumber,
                                       confidential,
                                       encrypted,
                                       encryptionKey);

      bos.write(eSeqNum);

      bos.write(encrypted);

      return wrapToken(bos.toByteArray());
    }
    catch (GSSException ge)
    {
      // GSSExceptions pass through unchanged, so only other exceptions are turned into FAILURE
      // carrying their text.
      throw ge;


    }
    catch (Exception e)
    {
      I18NException.throwGSSException(GSSException.FAILURE,
                                      0,
                                      strings[0],
                                      new String[]{e.toString()});
    }

    // Reached only if throwGSSException returns without throwing.
    return null;
  }

  @Override
  Krb5Token copy() throws GSSException
  {
    // Only usage 2 may be parsed; the stored slice is reduced to its mech token and passed to
    // createResult.
    if (usage != 2)
    {
      I18NException.throwGSSException(GSSException.FAILURE,
                                      0,
                                      strings[5],
                                      new Integer[]{new Integer(usage)});
    }

    if (debug.on(Debug.OPTS_CAT_UNMARSHAL))
    {
      debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[6] + length + strings[8] + offset + strings[7]);
      debug.out(Debug.OPTS_CAT_UNMARSHAL, tokenBytes);
    }

    return createResult(extractMechToken(tokenBytes, offset, length));

  }

  protected Krb5Token createResult(byte [] token)
    throws GSSException
  {
    try
    {
      ParsedToken pTok = parseToken(token);

      // try grabbing the token type
      int tokenType = pTok.getTokenType();

      // Any token type other than 2 or 5 fails with BAD_QOP before decoding starts.
      if (tokenType != 2 &&
                tokenType != 5)
      {
         I18NException.throwGSSException(GSSException.BAD_QOP,
                                         0,
                                         strings[12],
                                         new Integer[]{new Integer(tokenType)});
      }

      byte [] eSeqNum = pTok.getEncryptedSeqNumber();

      SeqNumberCodec decoder = new SeqNumberCodec();
      // The checksum from the parsed token is also used to decode the sequence number.
      int seqNumber = decoder.decryptSeqNumber(eSeqNum,
                                     confidential,
                                     pTok.getChecksum(),
                                     encryptionKey);

      MessageProp msgProp = new MessageProp(false);

      // Passing offset 0 and token.length means initToken stores the array without copying it, and
      // usage 3 makes it fill tokenCopy; keyInfo is chosen from the parsed token type, not taken
      // from this instance.
      return new ArrayWrapToken(3,
                                token,
                                0,
                                token.length,
                                msgProp,
                                seqNumber,
                                confidential,
                                encryptionKey,
                                pTok.getChecksum(),
                                pTok.getPayload(),
                                chooseKeyInfo(tokenType, encryptionKey));
    }
    catch (GSSException ge)
    {
      throw ge;
    }
    catch (Exception e)
    {
      I18NException.throwGSSException(GSSException.FAILURE,
                                      0,
                                      strings[13],
                                      new String[]{e.toString()});
    }

    return null;
  }

  @Override
  void processData(byte [] data, int offset, int len)
    throws GSSException
  {
    // Only the usage-3 tokens built by createResult hold the checksum and payload this needs.
    if (usage != 3)
    {
      I18NException.throwGSSException(GSSException.UNAVAILABLE,
                                      0,
                                      strings[15],
                                      new Integer[]{new Integer(usage)});
    }

    // Copies the slice so the Crypter gets exactly len bytes starting at index 0.
    byte [] dataArray = new byte [len];
    System.arraycopy(data, offset, dataArray, 0, len);

    int keyUsage = SequenceGenerator.next();

    Crypter crypter = new Crypter(checksum, dataArray, encryptionKey, keyUsage, true).decrypt();

    // If the decrypted data does not match the stored payload, the call fails with BAD_MIC.
    if (!crypter.verify(payload))
    {
      I18NException.throwGSSException(GSSException.BAD_MIC,
                                      0,
                                      strings[14]);
    }
  }

  @Override
  byte [] produceToken() throws GSSException
  {
    if (usage != 3)
    {
      I18NException.throwGSSException(GSSException.UNAVAILABLE,
                                      0,
                                      strings[11],
                                      new Integer[]{new Integer(usage)});
    }

    // Returns the stored array itself, so a caller that changes it also changes what later calls
    // return.
    return tokenCopy;
  }

  // message texts, each char XORed with a five-value cycle
  private static final String [] strings =
    decode(
        new String [] {
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          ""
        });

  /**
   * Rewrites the given array in place and returns it; the mask depends only on the character's
   * position modulo 5.
   */
  private static String [] decode(String [] encoded)
  {
    for (int i = 0; i < encoded.length; i++)
    {
      char [] chars = encoded[i].toCharArray();
      for (int j = 0; j < chars.length; j++)
      {
        int mask;
        // Example: j = 7 gives 7 % 5 = 2, so mask 100, the same mask as j = 2.
        switch (j % 5)
        {
          case 0:
            mask = 22;
            break;
          case 1:
            mask = 1;
            break;
          case 2:
            mask = 100;
            break;
          case 3:
            mask = 52;
            break;
          default:
            mask = 3;
            break;
        }
        chars[j] = (char) (chars[j] ^ mask);
      }
      // Interned so equal texts share a single String instance.
      encoded[i] = new String(chars).intern();
    }
    return encoded;
  }
}
