/*
 * Keeps one process-wide set of enabled debug categories in a static BitSet and prints messages,
 * hex dumps or exceptions to standard output only when their category or ALL is enabled. The
 * static initializer builds the string tables, reads a configuration value through a privileged
 * action, and hands it to parseConfig, after which refreshSummary caches the text that toString
 * returns. Each instance carries only a prefix and a hex encoder; the category set is shared, so
 * set and unset on any instance change what every instance prints. A failure while printing
 * replaces the set with an empty one, which silences all later output.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug
{
  /**
   * Used only by the byte-array out to turn data into a hex dump.
   */
  private HexDumpEncoder hexEncoder = new HexDumpEncoder();
  /**
   * Never null after construction, because a null argument becomes the empty string.
   */
  private String prefix;
  /**
   * Category numbers are bit indexes into enabledCategories and indexes into categoryNames; ALL
   * and OFF are control values that out never prints under.
   */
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
  /**
   * LAST + 1 = 14, so index 13 fits and index 0 stays unused.
   */
  private static final int CATEGORY_COUNT = LAST + 1;
  /**
   * Static and shared by all instances; reset paths assign a new empty BitSet rather than clearing
   * this one.
   */
  private static BitSet enabledCategories;
  private static String configValue;
  /**
   * Printed by parseConfig just before it ends the process.
   */
  private static String configSource;
  /**
   * Cached text for toString, rebuilt only by refreshSummary.
   */
  private static String summary;
  /**
   * Indexed by category number; each printed line begins with the entry for its category.
   */
  private static final String[] categoryNames;
  private static final String[] obfuscatedStrings;

  public Krb5Debug()
  {
    this(null);
  }

  public Krb5Debug(String prefix)
  {
    if (prefix != null)
      this.prefix = prefix;
    else
      this.prefix = "";
  }

  /**
   * Builds category name, prefix, thread name and message into one line. The thread name is left
   * out when the prefix holds it at an index above zero. For example, KDC (9) with prefix ">>>" on
   * thread "main" prints categoryNames[9] followed by ">>> main " and the message.
   */
  public void out(int category, String message)
  {
    String threadName = Thread.currentThread().getName();
    if ((category == ALL) || (category == OFF))
      return;
    try {
      // True when this category's bit or the ALL bit is set.
      if (!on(category))
        return;
      String line;
      if (this.prefix != null)
        line = categoryNames[category] + this.prefix + " " + (this.prefix.indexOf(threadName) > 0 ? "" : threadName) + " " + message;
      else {
        line = categoryNames[category] + " " + (this.prefix.indexOf(threadName) > 0 ? "" : threadName) + " " + message;
      }
      System.out.println(line);
      System.out.flush();
    }
    catch (Exception e)
    {
      System.out.println(obfuscatedStrings[17] + e.toString());
      enabledCategories = new BitSet(CATEGORY_COUNT);
      refreshSummary();
    }
  }

  public void out(int category, byte[] data)
  {
    String threadName = Thread.currentThread().getName();
    if ((category == ALL) || (category == OFF))
      return;
    try {
      if (!on(category))
        return;
      // A null array prints a fixed text from the string table with no thread name.
      if (data == null)
      {
        String line;
        if (this.prefix != null)
          line = categoryNames[category] + this.prefix + obfuscatedStrings[16];
        else
          line = categoryNames[category] + obfuscatedStrings[15];
        System.out.println(line);
        System.out.flush();
        return;
      }

      String hexDump = this.hexEncoder.encodeBuffer(data);
      String line;
      if (this.prefix != null)
        line = categoryNames[category] + this.prefix + " " + (this.prefix.indexOf(threadName) > 0 ? "" : threadName) + " " + hexDump;
      else {
        line = categoryNames[category] + " " + (this.prefix.indexOf(threadName) > 0 ? "" : threadName) + " " + hexDump;
      }

      System.out.println(line);
      System.out.flush();
    }
    catch (Throwable t) {
      enabledCategories = new BitSet(CATEGORY_COUNT);
      refreshSummary();
    }
  }

  void printHexLabeled(int category, byte[] data, String label) {
    out(category, data);
  }

  /**
   * True if ALL or any of the eleven named categories is set. The OFF bit is not checked, so a set
   * holding only OFF reads as off.
   */
  public static boolean on()
  {
    return (enabledCategories.get(ALL)) || (enabledCategories.get(KDC)) || (enabledCategories.get(CCACHE)) || (enabledCategories.get(CONFIG)) || (enabledCategories.get(EXCEPTION)) || (enabledCategories.get(CRYPTO)) || (enabledCategories.get(AS)) || (enabledCategories.get(TGS)) || (enabledCategories.get(KTAB)) || (enabledCategories.get(RCACHE)) || (enabledCategories.get(UTIL)) || (enabledCategories.get(TOOL));
  }

  public static boolean on(int category)
  {
    return (enabledCategories.get(category)) || (enabledCategories.get(ALL));
  }

  /**
   * OFF swaps in an empty set; numbers outside ALL..LAST are ignored. The lock is this instance,
   * so calls on different instances are not serialized against each other.
   */
  public synchronized void set(int category)
  {
    if (category == OFF) {
      enabledCategories = new BitSet(CATEGORY_COUNT);
    }
    else if (isValidCategory(category))
      enabledCategories.set(category);
  }

  private boolean isValidCategory(int category)
  {
    return (category >= ALL) && (category <= LAST);
  }

  /**
   * OFF is ignored here, while ALL clears every category; any other valid number clears just its
   * own bit.
   */
  public void unset(int category)
  {
    if (category == OFF)
      return;
    if (category == ALL)
      enabledCategories = new BitSet(CATEGORY_COUNT);
    else if (isValidCategory(category))
      enabledCategories.clear(category);
  }

  @Override
  public String toString()
  {
    return summary;
  }

  /**
   * ALL and the nothing-enabled case each get one fixed text. Otherwise one piece per enabled
   * category is appended in this fixed order, independent of the numeric order.
   */
  private static synchronized void refreshSummary()
  {
    String header = obfuscatedStrings[5];

    if (enabledCategories.get(ALL)) {
      summary = header + obfuscatedStrings[14];
      return;
    }
    if (!on()) {
      summary = header + obfuscatedStrings[4];
      return;
    }

    StringBuffer text = new StringBuffer(header);
    if (enabledCategories.get(KDC))
      text.append(obfuscatedStrings[3]);
    if (enabledCategories.get(CONFIG))
      text.append(obfuscatedStrings[12]);
    if (enabledCategories.get(EXCEPTION))
      text.append(obfuscatedStrings[8]);
    if (enabledCategories.get(CCACHE))
      text.append(obfuscatedStrings[1]);
    if (enabledCategories.get(AS))
      text.append(obfuscatedStrings[7]);
    if (enabledCategories.get(TGS))
      text.append(obfuscatedStrings[9]);
    if (enabledCategories.get(CRYPTO))
      text.append(obfuscatedStrings[13]);
    if (enabledCategories.get(KTAB))
      text.append(obfuscatedStrings[6]);
    if (enabledCategories.get(RCACHE))
      text.append(obfuscatedStrings[11]);
    if (enabledCategories.get(UTIL))
      text.append(obfuscatedStrings[10]);
    if (enabledCategories.get(TOOL)) {
      text.append(obfuscatedStrings[2]);
    }

    // A trailing space left by the last appended piece is turned into the closing bracket.
    int last = text.length() - 1;

    if (text.charAt(last) == ' ')
      text.setCharAt(last, ']');
    else {
      text.append("");
    }

    summary = text.toString();
  }

  /**
   * EXCEPTION-category calls print even when that category is disabled; other categories still
   * need on(category). A null exception prints nothing.
   */
  public void out(int category, Exception exception)
  {
    if (exception == null)
      return;
    try {
      if ((category != EXCEPTION) && (!on(category)))
        return;
      System.out.println(exception.toString());

      System.out.flush();
    }
    catch (Exception e)
    {
      System.out.println(obfuscatedStrings[38] + e.toString());
      enabledCategories = new BitSet(CATEGORY_COUNT);
      refreshSummary();
    }
  }

  /**
   * The header line goes to standard output, while printStackTrace writes the trace to standard
   * error.
   */
  public void exception(int category, Exception exception)
  {
    if (exception == null)
      return;
    try {
      if ((category != EXCEPTION) && (!on(category)))
        return;
      String line = this.prefix != null ? categoryNames[category] + this.prefix : categoryNames[category];
      System.out.println(line);
      exception.printStackTrace();
      System.out.flush();
    }
    catch (Exception e)
    {
      System.out.println(obfuscatedStrings[0] + e.toString());
      enabledCategories = new BitSet(CATEGORY_COUNT);
      refreshSummary();
    }
  }

  /**
   * A null value sets only the OFF bit, so the empty-set default below is skipped and on() stays
   * false.
   */
  private static void parseConfig() {
    if (configValue == null) {
      enabledCategories.set(OFF);
      return;
    }

    // Tokens are split on the delimiter characters from the string table; matching is
    // case-insensitive, and unrecognized tokens are ignored.
    StringTokenizer tokens = new StringTokenizer(configValue, obfuscatedStrings[21]);

    while (tokens.hasMoreTokens()) {
      String token = tokens.nextToken();
      // This token empties the set and returns at once, skipping the KDC default.
      if (token.equalsIgnoreCase(obfuscatedStrings[36])) {
        enabledCategories = new BitSet(CATEGORY_COUNT);

        return;
      }if (token.equalsIgnoreCase(obfuscatedStrings[37])) {
        enabledCategories.set(ALL);
        break;
      }

      if (token.equalsIgnoreCase(obfuscatedStrings[29]))
        enabledCategories.set(KDC);
      else if (token.equalsIgnoreCase(obfuscatedStrings[18]))
        enabledCategories.set(CCACHE);
      else if (token.equalsIgnoreCase(obfuscatedStrings[31]))
        enabledCategories.set(AS);
      else if (token.equalsIgnoreCase(obfuscatedStrings[24]))
        enabledCategories.set(TGS);
      else if (token.equalsIgnoreCase(obfuscatedStrings[26]))
        enabledCategories.set(CRYPTO);
      else if ((token.equalsIgnoreCase(obfuscatedStrings[22])) || (token.equalsIgnoreCase(obfuscatedStrings[20])))
        enabledCategories.set(CONFIG);
      else if (token.equalsIgnoreCase(obfuscatedStrings[27]))
        enabledCategories.set(KTAB);
      else if ((token.equalsIgnoreCase(obfuscatedStrings[28])) || (token.equalsIgnoreCase(obfuscatedStrings[23])))
        enabledCategories.set(EXCEPTION);
      else if (token.equalsIgnoreCase(obfuscatedStrings[34]))
        enabledCategories.set(RCACHE);
      else if (token.equalsIgnoreCase(obfuscatedStrings[19]))
        enabledCategories.set(UTIL);
      else if ((token.equalsIgnoreCase(obfuscatedStrings[30])) || (token.equalsIgnoreCase(obfuscatedStrings[33])))
      {
        enabledCategories.set(TOOL);
      }
      else if ((token.equalsIgnoreCase(obfuscatedStrings[32])) || (token.equalsIgnoreCase(obfuscatedStrings[25])) || (token.equalsIgnoreCase("")) || (token.equalsIgnoreCase(obfuscatedStrings[35])))
      {
        // These tokens print configSource and end the whole JVM with status 0 during class
        // initialization.
        System.out.println(configSource);
        System.out.flush();
        System.exit(0);
      }
    }

    // When no token matched, only KDC is enabled by default.
    if (enabledCategories.isEmpty())
      enabledCategories.set(KDC);
  }

  // First decoding step: a single-character string gets its character XORed with 0x55.
  private static char[] decodeChars(String paramString)
  {
    // Empty strings and strings of two or more characters pass through unchanged.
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
      // The key repeats every five positions; for example index 7 gives 7 % 5 = 2 and key 64.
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
    // Interning makes equal decoded strings share one instance.
    return new String(paramArrayOfChar).intern();
  }

  static
  {
    String[] strings = new String[39];
    for (int i = 0; i < strings.length; i++)
      strings[i] = decodeString(decodeChars(""));
    obfuscatedStrings = strings;
    // Created before parseConfig runs, since parsing sets bits in it.
    enabledCategories = new BitSet(CATEGORY_COUNT);

    String[] names = new String[CATEGORY_COUNT];
    for (int i = 0; i < names.length; i++)
      names[i] = decodeString(decodeChars(""));
    categoryNames = names;

    String usage = decodeString(decodeChars(""));
    try
    {
      configSource = usage;
      // doPrivileged runs the read with this class's own permissions, so callers without
      // property-read permission can still load the class.
      configValue = (String)AccessController.doPrivileged(new SystemPropertyReader());

      parseConfig();
      refreshSummary();
    }
    catch (Exception e) {
      System.err.println(decodeString(decodeChars("")) + e.toString());

      enabledCategories.set(KDC);
      configValue = null;
    }
  }
}
