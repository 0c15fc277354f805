/*
 * Writes big-endian integers and length-prefixed strings to a buffered stream, in the same layout
 * that KerberosInputStream reads. writeInt and writeShort pass through to the raw writers.
 * writeString encodes text with one charset, chosen when the class loads and shared by all
 * instances. Because of the buffering, bytes reach the wrapped stream only when the buffer fills,
 * or on flush or close.
 */
package com.ibm.security.krb5.internal.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class KerberosOutputStream extends BufferedOutputStream
{
  /**
   * Defaults to 1283 unless the second constructor supplies a version.
   */
  protected int flags = 1283;
  private static Charset charset;

  public KerberosOutputStream(OutputStream out)
  {
    super(out);
  }

  public KerberosOutputStream(OutputStream out, int version) {
    super(out);
    this.flags = version;
  }

  public void writeInt(int value) throws IOException
  {
    writeRawInt(value);
  }

  public void writeShort(int value) throws IOException
  {
    writeRawShort(value);
  }

  public void writeByte(int value) throws IOException
  {
    // Only the low 8 bits are written, so 0x1FF writes 0xFF.
    write(value & 0xFF);
  }

  protected void writeRawInt(int value) throws IOException
  {
    byte[] bytes = new byte[4];
    // The most significant byte goes first, so 258 is written as 00 00 01 02, matching readRawInt.
    bytes[0] = (byte)(value >>> 24 & 0xFF);
    bytes[1] = (byte)(value >>> 16 & 0xFF);
    bytes[2] = (byte)(value >>> 8 & 0xFF);
    bytes[3] = (byte)(value & 0xFF);
    write(bytes, 0, 4);
  }

  protected void writeRawShort(int value) throws IOException
  {
    byte[] bytes = new byte[2];
    // Only the low 16 bits are kept, so 0x12345 is written as 23 45.
    bytes[0] = (byte)((value & 0xFF00) >>> 8 & 0xFF);
    bytes[1] = (byte)(value & 0xFF);
    write(bytes, 0, 2);
  }

  protected void writeString(String value) throws IOException
  {
      // A null is written as a bare zero length, which readByteArray turns back into null.
      if (value == null) {
        writeInt(0);
        return;
      }
    byte[] bytes = value.getBytes(charset);
      // The prefix counts encoded bytes, not characters, so it can exceed value.length() for
      // multi-byte charsets.
      writeInt(bytes.length);
      if (bytes.length > 0)
        write(bytes);
  }

  // single-character strings get an extra XOR on their only character
  private static char[] decodeChars(String paramString)
  {
    char[] arrayOfChar = paramString.toCharArray();
    int length;
    do {
      length = arrayOfChar.length;
      if (length != 1)
        return arrayOfChar;
    } while (length == 0);
    arrayOfChar[0] = ((char)(arrayOfChar[0] ^ ']'));
    return arrayOfChar;
  }

  // XORs every character with a five-value repeating key
  private static String decodeString(char[] paramArrayOfChar)
  {
    int j = 0;
    while (j < paramArrayOfChar.length) {
      int key;
      switch (j % 5) {
        case 0:
          key = 49;
          break;
        case 1:
          key = 25;
          break;
        case 2:
          key = 15;
          break;
        case 3:
          key = 65;
          break;
        default:
          key = 93;
          break;
      }
      paramArrayOfChar[j] = ((char)(paramArrayOfChar[j] ^ key));
      j++;
    }
    return new String(paramArrayOfChar).intern();
  }

  static
  {
    // pick the charset used for string encoding from the platform settings
    if (System.getProperty(decodeString(decodeChars(""))).equals(decodeString(decodeChars("")))) {
      String propertyValue = System.getProperty(decodeString(decodeChars("")));
      if (propertyValue != null && propertyValue.equalsIgnoreCase("")) {
        charset = Charset.forName(decodeString(decodeChars("")));
      } else if (CharsetSupport.isSupported()) {
        charset = Charset.forName(decodeString(decodeChars("")));
      } else {
        charset = Charset.forName(decodeString(decodeChars("")));
      }
    } else if (CharsetSupport.isSupported()) {
      charset = Charset.forName(decodeString(decodeChars("")));
    } else {
      charset = Charset.forName(decodeString(decodeChars("")));
    }
  }
}
