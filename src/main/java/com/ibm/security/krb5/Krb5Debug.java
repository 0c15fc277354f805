package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug
{
  private HexDumpEncoder hexEncoder = new HexDumpEncoder();
  private String prefix;
  public static final int ALL = 1;
  public static final int OFF = 2;
  public static final int CCACHE = 3;
  public static final int AS = 4;
  public static final int CONFIG = 5;
  public static final int EXCEPTION = 6;
  public static final int CRYPTO = 7;
  public static final int KTAB = 8;
  public static final int KDC = 9;
  public static final int RCACHE = 10;
  public static final int TGS = 11;
  public static final int TOOL = 12;
  public static final int UTIL = 13;
  public static final int LAST = 13;
  private static final int CATEGORY_COUNT = 13 + 1;
  private static BitSet enabledCategories;
  private static String configValue;
  private static String configSource;
  private static String summary;
  private static final String[] categoryNames;
  private static final String[] obfuscatedStrings;

  public Krb5Debug()
  {
    this(null);
  }

  public Krb5Debug(String paramString)
  {
    if (paramString != null)
      this.prefix = paramString;
    else
      this.prefix = "";
  }

  public void out(int paramInt, String paramString)
  {
    String str1 = Thread.currentThread().getName();
    if ((paramInt == 1) || (paramInt == 2))
      return;
    try {
      if (!on(paramInt))
        return;
      String str2;
      if (this.prefix != null)
        str2 = categoryNames[paramInt] + this.prefix + " " + (this.prefix.indexOf(str1) > 0 ? "" : str1) + " " + paramString;
      else {
        str2 = categoryNames[paramInt] + " " + (this.prefix.indexOf(str1) > 0 ? "" : str1) + " " + paramString;
      }
      System.out.println(str2);
      System.out.flush();
    }
    catch (Exception localException)
    {
      System.out.println(obfuscatedStrings[17] + localException.toString());
      enabledCategories = new BitSet(CATEGORY_COUNT);
      refreshSummary();
    }
  }

  public void out(int paramInt, byte[] paramArrayOfByte)
  {
    String str1 = Thread.currentThread().getName();
    if ((paramInt == 1) || (paramInt == 2))
      return;
    try {
      if (!on(paramInt))
        return;
      if (paramArrayOfByte == null)
      {
        String str2;
        if (this.prefix != null)
          str2 = categoryNames[paramInt] + this.prefix + obfuscatedStrings[16];
        else
          str2 = categoryNames[paramInt] + obfuscatedStrings[15];
        System.out.println(str2);
        System.out.flush();
        return;
      }

      String str2 = this.hexEncoder.encodeBuffer(paramArrayOfByte);
      String str3;
      if (this.prefix != null)
        str3 = categoryNames[paramInt] + this.prefix + " " + (this.prefix.indexOf(str1) > 0 ? "" : str1) + " " + str2;
      else {
        str3 = categoryNames[paramInt] + " " + (this.prefix.indexOf(str1) > 0 ? "" : str1) + " " + str2;
      }

      System.out.println(str3);
      System.out.flush();
    }
    catch (Throwable localThrowable) {
      enabledCategories = new BitSet(CATEGORY_COUNT);
      refreshSummary();
    }
  }

  void printHexLabeled(int paramInt, byte[] paramArrayOfByte, String paramString) {
    out(paramInt, paramArrayOfByte);
  }

  public static boolean on()
  {
    return (enabledCategories.get(1)) || (enabledCategories.get(9)) || (enabledCategories.get(3)) || (enabledCategories.get(5)) || (enabledCategories.get(6)) || (enabledCategories.get(7)) || (enabledCategories.get(4)) || (enabledCategories.get(11)) || (enabledCategories.get(8)) || (enabledCategories.get(10)) || (enabledCategories.get(13)) || (enabledCategories.get(12));
  }

  public static boolean on(int paramInt)
  {
    return (enabledCategories.get(paramInt)) || (enabledCategories.get(1));
  }

  public synchronized void set(int paramInt)
  {
    if (paramInt == 2) {
      enabledCategories = new BitSet(CATEGORY_COUNT);
    }
    else if (isValidCategory(paramInt))
      enabledCategories.set(paramInt);
  }

  private boolean isValidCategory(int paramInt)
  {
    return (paramInt >= 1) && (paramInt <= 13);
  }

  public void unset(int paramInt)
  {
    if (paramInt == 2)
      return;
    if (paramInt == 1)
      enabledCategories = new BitSet(CATEGORY_COUNT);
    else if (isValidCategory(paramInt))
      enabledCategories.clear(paramInt);
  }

  @Override
  public String toString()
  {
    return summary;
  }

  private static synchronized void refreshSummary()
  {
    String str = obfuscatedStrings[5];

    if (enabledCategories.get(1)) {
      summary = str + obfuscatedStrings[14];
      return;
    }
    if (!on()) {
      summary = str + obfuscatedStrings[4];
      return;
    }

    StringBuffer localStringBuffer = new StringBuffer(str);
    if (enabledCategories.get(9))
      localStringBuffer.append(obfuscatedStrings[3]);
    if (enabledCategories.get(5))
      localStringBuffer.append(obfuscatedStrings[12]);
    if (enabledCategories.get(6))
      localStringBuffer.append(obfuscatedStrings[8]);
    if (enabledCategories.get(3))
      localStringBuffer.append(obfuscatedStrings[1]);
    if (enabledCategories.get(4))
      localStringBuffer.append(obfuscatedStrings[7]);
    if (enabledCategories.get(11))
      localStringBuffer.append(obfuscatedStrings[9]);
    if (enabledCategories.get(7))
      localStringBuffer.append(obfuscatedStrings[13]);
    if (enabledCategories.get(8))
      localStringBuffer.append(obfuscatedStrings[6]);
    if (enabledCategories.get(10))
      localStringBuffer.append(obfuscatedStrings[11]);
    if (enabledCategories.get(13))
      localStringBuffer.append(obfuscatedStrings[10]);
    if (enabledCategories.get(12)) {
      localStringBuffer.append(obfuscatedStrings[2]);
    }

    int i = localStringBuffer.length() - 1;

    if (localStringBuffer.charAt(i) == ' ')
      localStringBuffer.setCharAt(i, ']');
    else {
      localStringBuffer.append("");
    }

    summary = localStringBuffer.toString();
  }

  public void out(int paramInt, Exception paramException)
  {
    if (paramException == null)
      return;
    try {
      if ((paramInt != 6) && (!on(paramInt)))
        return;
      System.out.println(paramException.toString());

      System.out.flush();
    }
    catch (Exception localException)
    {
      System.out.println(obfuscatedStrings[38] + localException.toString());
      enabledCategories = new BitSet(CATEGORY_COUNT);
      refreshSummary();
    }
  }

  public void exception(int paramInt, Exception paramException)
  {
    if (paramException == null)
      return;
    try {
      if ((paramInt != 6) && (!on(paramInt)))
        return;
      String str = this.prefix != null ? categoryNames[paramInt] + this.prefix : categoryNames[paramInt];
      System.out.println(str);
      paramException.printStackTrace();
      System.out.flush();
    }
    catch (Exception localException)
    {
      System.out.println(obfuscatedStrings[0] + localException.toString());
      enabledCategories = new BitSet(CATEGORY_COUNT);
      refreshSummary();
    }
  }

  private static void parseConfig() {
    if (configValue == null) {
      enabledCategories.set(2);
      return;
    }

    Object localObject = null;

    StringTokenizer localStringTokenizer = new StringTokenizer(configValue, obfuscatedStrings[21]);

    while (localStringTokenizer.hasMoreTokens()) {
      String str = localStringTokenizer.nextToken();
      if (str.equalsIgnoreCase(obfuscatedStrings[36])) {
        enabledCategories = new BitSet(CATEGORY_COUNT);

        return;
      }if (str.equalsIgnoreCase(obfuscatedStrings[37])) {
        enabledCategories.set(1);
        break;
      }

      if (str.equalsIgnoreCase(obfuscatedStrings[29]))
        enabledCategories.set(9);
      else if (str.equalsIgnoreCase(obfuscatedStrings[18]))
        enabledCategories.set(3);
      else if (str.equalsIgnoreCase(obfuscatedStrings[31]))
        enabledCategories.set(4);
      else if (str.equalsIgnoreCase(obfuscatedStrings[24]))
        enabledCategories.set(11);
      else if (str.equalsIgnoreCase(obfuscatedStrings[26]))
        enabledCategories.set(7);
      else if ((str.equalsIgnoreCase(obfuscatedStrings[22])) || (str.equalsIgnoreCase(obfuscatedStrings[20])))
        enabledCategories.set(5);
      else if (str.equalsIgnoreCase(obfuscatedStrings[27]))
        enabledCategories.set(8);
      else if ((str.equalsIgnoreCase(obfuscatedStrings[28])) || (str.equalsIgnoreCase(obfuscatedStrings[23])))
        enabledCategories.set(6);
      else if (str.equalsIgnoreCase(obfuscatedStrings[34]))
        enabledCategories.set(10);
      else if (str.equalsIgnoreCase(obfuscatedStrings[19]))
        enabledCategories.set(13);
      else if ((str.equalsIgnoreCase(obfuscatedStrings[30])) || (str.equalsIgnoreCase(obfuscatedStrings[33])))
      {
        enabledCategories.set(12);
      }
      else if ((str.equalsIgnoreCase(obfuscatedStrings[32])) || (str.equalsIgnoreCase(obfuscatedStrings[25])) || (str.equalsIgnoreCase("")) || (str.equalsIgnoreCase(obfuscatedStrings[35])))
      {
        System.out.println(configSource);
        System.out.flush();
        System.exit(0);
      }
    }

    if (enabledCategories.isEmpty())
      enabledCategories.set(9);
  }

  // First decoding step: a single-character string gets its character XORed with 0x55.
  private static char[] decodeChars(String paramString)
  {
    char[] arrayOfChar = paramString.toCharArray();
    if ((arrayOfChar.length < 2) && (arrayOfChar.length != 0))
      arrayOfChar[0] ^= 0x55;
    return arrayOfChar;
  }

  // Second decoding step: XOR every character with a repeating five-value key.
  private static String decodeString(char[] paramArrayOfChar)
  {
    for (int i = 0; i < paramArrayOfChar.length; i++) {
      int key;
      switch (i % 5)
      {
      case 0:
        key = 59;
        break;
      case 1:
        key = 90;
        break;
      case 2:
        key = 64;
        break;
      case 3:
        key = 96;
        break;
      default:
        key = 85;
      }

      paramArrayOfChar[i] = (char)(paramArrayOfChar[i] ^ key);
    }
    return new String(paramArrayOfChar).intern();
  }

  static
  {
    String[] strings = new String[39];
    for (int i = 0; i < strings.length; i++)
      strings[i] = decodeString(decodeChars(""));
    obfuscatedStrings = strings;
    enabledCategories = new BitSet(CATEGORY_COUNT);

    String[] names = new String[CATEGORY_COUNT];
    for (int i = 0; i < names.length; i++)
      names[i] = decodeString(decodeChars(""));
    categoryNames = names;

    String usage = decodeString(decodeChars(""));
    try
    {
      configSource = usage;
      configValue = (String)AccessController.doPrivileged(new SystemPropertyReader());

      parseConfig();
      refreshSummary();
    }
    catch (Exception localException) {
      System.err.println(decodeString(decodeChars("")) + localException.toString());

      enabledCategories.set(9);
      configValue = null;
    }
  }
}
