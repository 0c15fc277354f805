/*
 * Reads the mech token from an InputStream instead of a stored byte array, and otherwise relies on
 * ArrayWrapToken. The constructor uses the parent constructor that stores no bytes, then keeps the
 * stream. copy reads the mech token from that stream and passes it to the inherited createResult.
 * The resulting usage-3 ArrayWrapToken supplies processData and produceToken.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class StreamWrapToken extends ArrayWrapToken
{
  private java.io.InputStream is = null;

  protected StreamWrapToken(int usage,
                            java.io.InputStream is,
                            MessageProp msgProp,
                            int seqNumber,
                            boolean confidential,
                            EncryptionKey key,
                            KeyInfo keyInfo) throws GSSException
  {
    super(usage, msgProp, seqNumber, confidential, key, keyInfo);

    // A null stream is rejected, but only after the superclass constructor has run.
    if (is != null)
    {
      this.is = is;
    }
    else
    {
      I18NException.throwGSSException(GSSException.FAILURE,
                                      0,
                                      messages[0]);
    }
  }

  @Override
  Krb5Token copy() throws GSSException
  {
    // Only usage 2 may be parsed, as in the array version.
    if (usage != 2)
    {
      I18NException.throwGSSException(GSSException.FAILURE,
                                      0,
                                      messages[1],
                                      new Integer[]{new Integer(usage)});
    }

    // The token comes from the stream, not from tokenBytes, which this class never sets.
    return createResult(readMechToken(is));
  }

  // message texts, each char XORed with a five-value cycle
  private static final String [] messages =
    decode(
        new String [] {
          "",
          ""
        });

  /**
   * Private static, so it hides rather than overrides the parent's decode; each class decodes its
   * own texts with its own mask cycle.
   */
  private static String [] decode(String [] encoded)
  {
    for (int i = 0; i < encoded.length; i++)
    {
      char [] chars = encoded[i].toCharArray();
      for (int j = 0; j < chars.length; j++)
      {
        int mask;
        switch (j % 5)
        {
          case 0:
            mask = 39;
            break;
          case 1:
            mask = 5;
            break;
          case 2:
            mask = 113;
            break;
          case 3:
            mask = 109;
            break;
          default:
            mask = 37;
            break;
        }
        chars[j] = (char) (chars[j] ^ mask);
      }
      encoded[i] = new String(chars).intern();
    }
    return encoded;
  }
}
