/*
 * Reads big-endian integers and length-prefixed byte arrays and strings from a buffered stream.
 * readString builds on readByteArray, which builds on readInt and readRawInt. Text is decoded with
 * one charset, chosen when the class loads and shared by every instance. The strings table holds
 * the text fragments that debug output and error messages are built from.
 */
package com.ibm.security.krb5.internal.util;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.krb5.Krb5Debug;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class KerberosInputStream extends BufferedInputStream
{
  /**
   * Holds 1283 until readLastShort stores the most recently read short here.
   */
  protected int lastShort = 1283;
  private boolean bigEndian = true;
  private static Charset charset;
  private static final String[] strings;

  public KerberosInputStream(InputStream in)
  {
    super(in);
  }

  public int readNumber(int byteCount) throws IOException {
  	int value = 0;
    byte[] bytes = new byte[byteCount];
    // readNBytes returns fewer than byteCount bytes only when the stream ends first.
    if (readNBytes(bytes, 0, byteCount) != byteCount)
      throw new EOFException();
    // In big-endian order the first byte is most significant, so with byteCount 3, bytes 01 02 03
    // give 0x010203.
    for (int k = 0; k < byteCount; k++)
        if (this.bigEndian)
          value |= (bytes[k] & 0xFF) << 8 * (byteCount - k - 1);
        else
          value |= (bytes[k] & 0xFF) << 8 * k;
    return value;
  }

  public int readShort() throws IOException { return readRawShort(); }

  public int readInt() throws
    IOException
  {
    return readRawInt();
  }

  public int readLastShort() throws IOException {
    this.lastShort = readRawShort();
    return this.lastShort;
  }

  protected int readRawInt()
    throws IOException
  {
    byte[] t = new byte[4];
    if (readNBytes(t, 0, 4) != 4)
      throw new EOFException();
    // Bytes 00 00 01 02 give 258. A first byte of 0x80 or above gives a negative int.
    return ((t[3] & 0xFF) | (t[2] & 0xFF) << 8 | (t[1] & 0xFF) << 16 | (t[0] & 0xFF) << 24);
  }

  protected int readRawShort() 
  		throws IOException {
    byte[] t = new byte[2];
    if (readNBytes(t, 0, 2) != 2)
      throw new EOFException();
    // The result ranges from 0 to 65535 and is never negative, so bytes FF FE give 65534.
    return ((t[1] & 0xFF) | (t[0] & 0xFF) << 8);
  }

  protected String readString() throws IOException {
    byte[] bytes = readByteArray();
    // readByteArray returns null for a zero length, so an empty string reads back as null, not "".
    if (bytes != null) {
      String value = new String(bytes, charset);
      if (Krb5Debug.on(Krb5Debug.KDC))
        new Krb5Debug(strings[2]+ Thread.currentThread()
          .getName() + strings[0]).out(Krb5Debug.KDC, 
          strings[1]+value);
      return value;
    }
    return null;
  }

  protected byte[] readByteArray() throws IOException {
    int length = readInt();
    byte[] bytes = null;
      // A length is rejected when it exceeds available(), which counts only bytes that can be read
      // without blocking, so data that has not yet arrived fails here.
      if (length < 0)
        throw new IOException(strings[3]+length);
      if (length > available())
        throw new IOException(strings[7]+length);
    if (length > 0) {
      bytes = new byte[length];
      // A single read call must return the whole array; a shorter read raises an IOException
      // rather than being retried.
      int bytesRead = read(bytes, 0, length);
        if (bytesRead != length) {
          throw new IOException(strings[10]+length+strings[8]+bytesRead+strings[9]);
        }
      if (Krb5Debug.on(Krb5Debug.KDC)) {
        new Krb5Debug(strings[4] + 
        			Thread.currentThread().getName() + strings[6])
        	.out(Krb5Debug.KDC,strings[5] + new HexDumpEncoder().encodeBuffer(bytes));
      }

    }

    return bytes;
  }

  // single-character strings get an extra XOR on their only character
  private static char[] decodeChars(String paramString)
  {
    char[] arrayOfChar = paramString.toCharArray();
    int length;
    // The loop body runs once. Any length other than 1 returns the array unchanged, and length 1
    // leaves the loop because its condition is false.
    do {
      length = arrayOfChar.length;
      if (length != 1)
        return arrayOfChar;
    } while (length == 0);
    arrayOfChar[0] = ((char)(arrayOfChar[0] ^ 'e'));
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
          key = 62;
          break;
        case 1:
          key = 17;
          break;
        case 2:
          key = 27;
          break;
        case 3:
          key = 118;
          break;
        default:
          key = 101;
          break;
      }
      paramArrayOfChar[j] = ((char)(paramArrayOfChar[j] ^ key));
      j++;
    }
    return new String(paramArrayOfChar).intern();
  }

  static
  {
    // Entries 0 to 2 are used by readString's debug output, and entries 3 to 10 by readByteArray's
    // errors and debug output.
    strings = new String[] {
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars(""))
    };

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
