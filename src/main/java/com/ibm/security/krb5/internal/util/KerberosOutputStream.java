package com.ibm.security.krb5.internal.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class KerberosOutputStream extends BufferedOutputStream
{
  protected int flags = 1283;
  private static Charset charset;

  public KerberosOutputStream(OutputStream paramOutputStream)
  {
    super(paramOutputStream);
  }

  public KerberosOutputStream(OutputStream paramOutputStream, int paramInt) {
    super(paramOutputStream);
    this.flags = paramInt;
  }

  public void writeInt(int paramInt) throws IOException
  {
    writeRawInt(paramInt);
  }

  public void writeShort(int paramInt) throws IOException
  {
    writeRawShort(paramInt);
  }

  public void writeByte(int paramInt) throws IOException
  {
    write(paramInt & 0xFF);
  }

  protected void writeRawInt(int paramInt) throws IOException
  {
    byte[] arrayOfByte = new byte[4];
    arrayOfByte[0] = (byte)(paramInt >>> 24 & 0xFF);
    arrayOfByte[1] = (byte)(paramInt >>> 16 & 0xFF);
    arrayOfByte[2] = (byte)(paramInt >>> 8 & 0xFF);
    arrayOfByte[3] = (byte)(paramInt & 0xFF);
    write(arrayOfByte, 0, 4);
  }

  protected void writeRawShort(int paramInt) throws IOException
  {
    byte[] arrayOfByte = new byte[2];
    arrayOfByte[0] = (byte)((paramInt & 0xFF00) >>> 8 & 0xFF);
    arrayOfByte[1] = (byte)(paramInt & 0xFF);
    write(arrayOfByte, 0, 2);
  }

  protected void writeString(String paramString) throws IOException
  {
  	byte[] arrayOfByte;
      if (paramString == null) {
        writeInt(0);
        return;
      }
    arrayOfByte = paramString.getBytes(charset);
      writeInt(arrayOfByte.length);
      if (arrayOfByte.length > 0)
        write(arrayOfByte);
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
      String str3 = System.getProperty(decodeString(decodeChars("")));
      if (str3 != null && str3.equalsIgnoreCase("")) {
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
