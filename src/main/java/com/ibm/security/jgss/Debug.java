/*
 * Provides per-category debug tracing. Each instance holds a bit set of enabled categories, filled
 * from a debug property read once at class load or taken from a caller. The out methods print a
 * text line or a hex dump of bytes, prefixed with the category name and thread name, only when
 * that category or the all bit is on. Class loading builds the message table and category names
 * before the static block reads the property, so every instance parses the same property string.
 * set, unset and on let callers change and query the bits later, and toString reports them.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.io.PrintStream;
import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug {

   /**
    * Bit index that acts as a wildcard: on(int) treats every category as enabled while it is set,
    * and out refuses it as a category.
    */
   public final static int OPTS_ALL = 1;
   
   /**
    * set and unset never store this as a bit: set(OPTS_OFF) replaces the bit set with an empty
    * one, and unset(OPTS_OFF) does nothing.
    */
   public final static int OPTS_OFF = 2;
   
   public final static int OPTS_CAT_APPLICATION = 3;
   
   public final static int OPTS_CAT_CONTEXT = 4;
   
   public final static int OPTS_CAT_CREDENTIAL = 5;
   
   public final static int OPTS_CAT_MARSHAL = 6;
   
   public final static int OPTS_CAT_MIC = 7;
   
   public final static int OPTS_CAT_PROVIDER = 8;
   
   public final static int OPTS_CAT_WRAP = 9;
   
   public final static int OPTS_CAT_UNMARSHAL = 10;
   
   public final static int OPTS_CAT_QOP = 11;

   /**
    * Sizes the bit sets so that indexes 0 through 11 fit; no option constant uses index 0.
    */
   private final int optionCount = 12;
   
   /**
    * Bit i is on when category i is enabled. It is replaced by a fresh empty set whenever output
    * fails or all options are turned off, which stops tracing for this instance.
    */
   private BitSet enabledOptions = new BitSet(optionCount);
   
   private HexDumpEncoder hexEncoder = new HexDumpEncoder();

   /**
    * Raw debug property, read once in the static block; null means unset, and loadOptions then
    * enables only OPTS_CAT_APPLICATION.
    */
   private static String debugProperty;
   
   /**
    * loadOptions prints this just before it ends the process on one particular token.
    */
   private static String debugError;

   /**
    * Built before categoryNames and the static block, because static initializers run in textual
    * order and the static block reads entry 37 through getPackageVersion.
    */
   private static final String[] stringTable = buildStringTable();

   /**
    * Indexed by the option constants, so its twelve entries line up with indexes 0 through 11; out
    * uses entry i as the line prefix.
    */
   private static final String[] categoryNames = new String[] {
      decodeString(
         decodeToChars("")).intern(),
      decodeString(
         decodeToChars("")).intern(),
      decodeString(
         decodeToChars("")).intern(),
      decodeString(
         decodeToChars("")).intern(),
      decodeString(
         decodeToChars("")).intern(),
      decodeString(
         decodeToChars("")).intern(),
      decodeString(
         decodeToChars("")).intern(),
      decodeString(
         decodeToChars("")).intern(),
      decodeString(
         decodeToChars("")).intern(),
      decodeString(
         decodeToChars("")).intern(),
      decodeString(
         decodeToChars("")).intern(),
      decodeString(
         decodeToChars("")).intern() };

   static {
      try {
         // The property is read under doPrivileged so the lookup runs with this class's
         // permissions; any failure is reported on System.err and the property is treated as
         // unset.
         debugProperty = (String) AccessController.doPrivileged(
            new DebugPropertyAction());
      } catch (Exception e) {
         System.err.println(
            decodeString(
               decodeToChars("")).intern() + e.toString());
         debugProperty = null;
      }

      debugError = decodeString(
         decodeToChars("")).intern();

      // Print the package version when the debug property asks for it.
      String versionOption = decodeString(
         decodeToChars("")).intern();
      // equalsIgnoreCase returns false for a null argument, so nothing is printed when the
      // property is unset.
      if (versionOption.equalsIgnoreCase(debugProperty)) {
         PrintStream out = System.out;
         StringBuilder text = new StringBuilder();
         text.append(decodeString(
            decodeToChars("")).intern());
         text.append(getPackageVersion(decodeString(
            decodeToChars("")).intern()));
         out.println(text.toString());
      }
   }

   /** Debug constructor. */
   public Debug() {

      try {
         // loadOptions adds bits to the empty set made by the field initializer; if it throws, the
         // message goes to System.out and the options restart empty.
         loadOptions();
      }
      catch (Exception e) {
         System.out.println(stringTable[38] + e.toString());
         enabledOptions = new BitSet(optionCount);
      }
   }

   /** Debug constructor. */
   public Debug(BitSet options) {

      try {
         if (options != null) {
            // The caller's BitSet is stored by reference, so set and unset on this instance change
            // the caller's object until set(OPTS_OFF) or unset(OPTS_ALL) swaps in a new set.
            enabledOptions = options;
         } else {
            loadOptions();
         }
      }
      catch (Exception e) {
         System.out.println(stringTable[36] + e.toString());
         new BitSet(optionCount);
      }
   }

   /** Outputs a string to System.out. */
   public void out(int i, String s) {

      // Get the current thread name.
      String threadName = Thread.currentThread().getName();
      
      try {
         // OPTS_ALL and OPTS_OFF are not output categories.
         if (i == OPTS_ALL || i == OPTS_OFF)
            return;

         // Print only if the category is enabled.
         if (on(i)) {

            // Output the thread name only if it wasn't already
            // included in s.
            if (s.indexOf(threadName) >= 0) {
               // Example: on thread main with s containing main, the printed line is the category
               // name, two spaces and then s.
               threadName = "";
            }
            System.out.println(
               categoryNames[i] + " " + threadName + " " + s);
            System.out.flush();
         }
      } catch (Exception e) {
         // Reached, for example, when s is null, since indexOf then throws, or when i is negative
         // or beyond the name table. The options are cleared, so later calls print nothing.
         System.out.println(stringTable[34] + e.toString());
         enabledOptions = new BitSet(optionCount);
      }
   }


   /** Outputs bytes to System.out. */
   public void out(int i, byte[] data) {

      // Get the current thread name.
      String threadName = Thread.currentThread().getName();
      
      try {
         // OPTS_ALL and OPTS_OFF are not output categories.
         if (i == OPTS_ALL || i == OPTS_OFF)
            return;

         // Print only if the category is enabled.
         if (on(i)) {
            // A null byte array gets a fixed note instead of a hex dump.
            if (data == null) {
               // The note printed for null data carries no thread name, unlike the hex dump line.
               System.out.println(categoryNames[i] + stringTable[35]);
               System.out.flush();
               return;
            } else {
               // The instance's single encoder turns the whole array into hex dump text before
               // anything is printed.
               String bytes = hexEncoder.encodeBuffer(data);
               System.out.println(categoryNames[i] + " " + threadName + " " + bytes);
               System.out.flush();
            }
         }
      } catch (Throwable e) {
         // Any Throwable, not only Exception, is swallowed here without a message, and clearing
         // the options turns tracing off for this instance.
         enabledOptions = new BitSet(optionCount);
      }
   }

   /** Dumps bytes to System.out. */
   void dumpBytes(int i, byte[] data, String s) {

      // The label line comes first and the dump second, both under category i, so either both
      // print or neither does.
      out(i, s);
      out(i, data);
   }

   /** Returns true if any options are turned on. */
   public boolean on() {

      // Checks the wildcard and the nine categories one by one; bit 0 and the OPTS_OFF bit, which
      // a caller's BitSet could hold, do not count.
      return (
         enabledOptions.get(OPTS_ALL)
            || enabledOptions.get(OPTS_CAT_APPLICATION)
            || enabledOptions.get(OPTS_CAT_CONTEXT)
            || enabledOptions.get(OPTS_CAT_CREDENTIAL)
            || enabledOptions.get(OPTS_CAT_MARSHAL)
            || enabledOptions.get(OPTS_CAT_MIC)
            || enabledOptions.get(OPTS_CAT_PROVIDER)
            || enabledOptions.get(OPTS_CAT_WRAP)
            || enabledOptions.get(OPTS_CAT_UNMARSHAL)
            || enabledOptions.get(OPTS_CAT_QOP));
   }

   /** Returns true if a specific option is turned on. */
   public boolean on(int i) {

      // A category reads as on when its own bit or the wildcard bit is set; a negative i makes
      // BitSet.get throw.
      return (enabledOptions.get(i) || enabledOptions.get(OPTS_ALL));
   }

   /** Sets the specified option. */
   public void set(int i) {

      // Turning everything off swaps in a new set instead of clearing bits, so a BitSet passed to
      // the constructor keeps its bits.
      if (i == OPTS_OFF) {
         enabledOptions = new BitSet(optionCount);
      } else {
         enabledOptions.set(i);
      }
   }

   /** Unsets the specified option. */
   public void unset(int i) {

      if (i == OPTS_OFF)
         return;
      // Clearing the wildcard also drops every category, so unset(OPTS_ALL) is a full reset rather
      // than a return to the categories that were set one by one.
      if (i == OPTS_ALL) {
         enabledOptions = new BitSet(optionCount);
      } else {
         enabledOptions.clear(i);
      }
   }

   /** Returns a string of the current options. */
   @Override
   public String toString() {

      String s = (getClass().getName() + "");

      // OPTS_ALL is turned on.
      if (enabledOptions.get(OPTS_ALL)) {
         // With the wildcard on, one localized message, looked up by key through the general
         // PropertyResource, stands in for the category list.
         PropertyResource pr = PropertyResource.getGeneralInstance();
         s += (pr.getString(stringTable[24]) + "");
         return s;
      }

      // No OPTS are turned on.
      if (!on()) {
         // on() is false here, so no category bit is set, and a different localized message is
         // used.
         PropertyResource pr = PropertyResource.getGeneralInstance();
         s += (pr.getString(stringTable[27]) + "");
         return s;
      }

      // One or more options are turned on.
      if (enabledOptions.get(OPTS_CAT_APPLICATION))
         s = s + stringTable[29];
      if (enabledOptions.get(OPTS_CAT_CONTEXT))
         s = s + stringTable[33];
      if (enabledOptions.get(OPTS_CAT_CREDENTIAL))
         s = s + stringTable[31];
      if (enabledOptions.get(OPTS_CAT_MARSHAL))
         s = s + stringTable[32];
      if (enabledOptions.get(OPTS_CAT_MIC))
         s = s + stringTable[28];
      if (enabledOptions.get(OPTS_CAT_PROVIDER))
         s = s + stringTable[26];
      if (enabledOptions.get(OPTS_CAT_WRAP))
         s = s + stringTable[25];
      if (enabledOptions.get(OPTS_CAT_UNMARSHAL))
         s = s + stringTable[30];
      if (enabledOptions.get(OPTS_CAT_QOP))
         s = s + stringTable[23];

      // The appended texts follow constant order, so the result lists enabled categories from
      // application through QOP.
      return (s + "");
   }

   /** Turns on debug options from the debug property. */
   private void loadOptions() {
      // If debug property is not set,
      // the default will be OPTS_CAT_APPLICATION.
      if (debugProperty == null) {
         // An unset property turns on only the application category.
         enabledOptions.set(OPTS_CAT_APPLICATION);
         return;
      }

      // The debug property is set: tokenize it and
      // turn on the corresponding options.
      StringTokenizer tokens =
         new StringTokenizer(debugProperty, stringTable[10]);

      // Tokens are split on the delimiter characters in entry 10 and compared ignoring case; a
      // token that matches no entry is skipped.
      while (tokens.hasMoreTokens()) {
         String curtok = tokens.nextToken();

         if (curtok.equalsIgnoreCase(stringTable[22])) {
            // The off token clears everything and returns before the empty check below, so tracing
            // stays fully off and later tokens are never read.
            enabledOptions = new BitSet(optionCount);
            return;
         } else if (
            curtok.equalsIgnoreCase(stringTable[13])) {
            // The all token returns at once: bits set by earlier tokens stay set, and later tokens
            // are not read.
            enabledOptions.set(OPTS_ALL);
            return;
         } else if (
            curtok.equalsIgnoreCase(stringTable[14])
               || curtok.equalsIgnoreCase(stringTable[19])) {
            // Several categories accept two or four spellings, and each spelling sets the same
            // bit.
            enabledOptions.set(OPTS_CAT_APPLICATION);
         } else if (
            curtok.equalsIgnoreCase(stringTable[17])
               || curtok.equalsIgnoreCase(stringTable[6])) {
            enabledOptions.set(OPTS_CAT_CONTEXT);
         } else if (curtok.equalsIgnoreCase(stringTable[8])) {
            enabledOptions.set(OPTS_CAT_WRAP);
         } else if (curtok.equalsIgnoreCase(stringTable[7])) {
            enabledOptions.set(OPTS_CAT_MIC);
         } else if (
            curtok.equalsIgnoreCase(stringTable[3])
               || curtok.equalsIgnoreCase(stringTable[5])) {
            enabledOptions.set(OPTS_CAT_MARSHAL);
         } else if (
            curtok.equalsIgnoreCase(stringTable[11])
               || curtok.equalsIgnoreCase(stringTable[9])) {
            enabledOptions.set(OPTS_CAT_UNMARSHAL);
         } else if (
            curtok.equalsIgnoreCase(stringTable[12])
               || curtok.equalsIgnoreCase(stringTable[21])
               || curtok.equalsIgnoreCase(stringTable[18])
               || curtok.equalsIgnoreCase(stringTable[0])) {
            enabledOptions.set(OPTS_CAT_PROVIDER);
         } else if (
            curtok.equalsIgnoreCase(stringTable[16])
               || curtok.equalsIgnoreCase(stringTable[4])
               || curtok.equalsIgnoreCase(stringTable[2])
               || curtok.equalsIgnoreCase(stringTable[1])) {
            enabledOptions.set(OPTS_CAT_CREDENTIAL);
         } else if (
            curtok.equalsIgnoreCase(stringTable[20])) {
            enabledOptions.set(OPTS_CAT_QOP);
         } else if (
            curtok.equalsIgnoreCase(stringTable[15])) {
            System.out.println(debugError);
            System.out.flush();
            // This token prints the stored error text and ends the whole process with status 1,
            // not just this parse.
            System.exit(1);
         }
      }
      // Example: a property made only of unrecognized tokens sets nothing in the loop and ends
      // here with the application category on.
      if (enabledOptions.isEmpty()) {
         // If no option was set,
         // the default will be OPTS_CAT_APPLICATION.
         enabledOptions.set(OPTS_CAT_APPLICATION);
      }
   }

   private static String getPackageVersion(String classname) {
      // Fallback text, returned when the class cannot be loaded or its package or implementation
      // version is missing; any such exception is swallowed.
      String version = stringTable[37];
      try {
         String s =
            Class.forName(
               classname).getPackage().getImplementationVersion();
         version = s.substring(s.indexOf("") + 1);
      } catch (Exception e) {
      }
      return version;
   }

   /*
    * Decrypt a string of characters and return string.
    */
   private static String decodeString(char[] enc) {
      int length = enc.length;
      int i = 0;
      while (i < length) {
         int key;
         // The key cycles through five fixed values by index modulo 5; for example index 7 gives 7
         // % 5 = 2 and key 0x48, and indexes 0, 5 and 10 all use 0x5c.
         switch (i % 5) {
            case 0:
               key = 0x5c;
               break;
            case 1:
               key = 0x37;
               break;
            case 2:
               key = 0x48;
               break;
            case 3:
               key = 0x18;
               break;
            default:
               key = 0x6a;
               break;
         }
         // XOR overwrites the caller's array in place, so decoding the same array twice would
         // restore its input.
         enc[i] = (char) (enc[i] ^ key);
         i++;
      }
      // Interning makes equal results share one instance; the callers' extra intern returns that
      // same object.
      return new String(enc).intern();
   }

   /*
    * Convert a string to a character array; a single character gets
    * an extra XOR.
    */
   private static char[] decodeToChars(String str) {
      char[] array = str.toCharArray();
      int length;
      do {
         length = array.length;
         // The loop body returns on its first pass for any length other than one, so only a
         // single-char array reaches the step below.
         if (length != 1) {
            return array;
         }
      } while (length == 0);
      // The lone char gets 0x6a here and then the index-0 key 0x5c in decodeString.
      array[0] ^= 0x6a;
      return array;
   }

   /*
    * Decode the table of message strings.
    */
   private static String[] buildStringTable() {
      // Thirty-nine entries, indexes 0 to 38. loadOptions, toString, the constructors, out and
      // getPackageVersion read them by fixed index.
      String[] result = new String[39];
      result[0] = decodeString(
         decodeToChars("")).intern();
      result[1] = decodeString(
         decodeToChars("")).intern();
      result[2] = decodeString(
         decodeToChars("")).intern();
      result[3] = decodeString(
         decodeToChars("")).intern();
      result[4] = decodeString(
         decodeToChars("")).intern();
      result[5] = decodeString(
         decodeToChars("")).intern();
      result[6] = decodeString(
         decodeToChars("")).intern();
      result[7] = decodeString(
         decodeToChars("")).intern();
      result[8] = decodeString(
         decodeToChars("")).intern();
      result[9] = decodeString(
         decodeToChars("")).intern();
      result[10] = decodeString(
         decodeToChars("")).intern();
      result[11] = decodeString(
         decodeToChars("")).intern();
      result[12] = decodeString(
         decodeToChars("")).intern();
      result[13] = decodeString(
         decodeToChars("")).intern();
      result[14] = decodeString(
         decodeToChars("")).intern();
      result[15] = decodeString(
         decodeToChars("")).intern();
      result[16] = decodeString(
         decodeToChars("")).intern();
      result[17] = decodeString(
         decodeToChars("")).intern();
      result[18] = decodeString(
         decodeToChars("")).intern();
      result[19] = decodeString(
         decodeToChars("")).intern();
      result[20] = decodeString(
         decodeToChars("")).intern();
      result[21] = decodeString(
         decodeToChars("")).intern();
      result[22] = decodeString(
         decodeToChars("")).intern();
      result[23] = decodeString(
         decodeToChars("")).intern();
      result[24] = decodeString(
         decodeToChars("")).intern();
      result[25] = decodeString(
         decodeToChars("")).intern();
      result[26] = decodeString(
         decodeToChars("")).intern();
      result[27] = decodeString(
         decodeToChars("")).intern();
      result[28] = decodeString(
         decodeToChars("")).intern();
      result[29] = decodeString(
         decodeToChars("")).intern();
      result[30] = decodeString(
         decodeToChars("")).intern();
      result[31] = decodeString(
         decodeToChars("")).intern();
      result[32] = decodeString(
         decodeToChars("")).intern();
      result[33] = decodeString(
         decodeToChars("")).intern();
      result[34] = decodeString(
         decodeToChars("")).intern();
      result[35] = decodeString(
         decodeToChars("")).intern();
      result[36] = decodeString(
         decodeToChars("")).intern();
      result[37] = decodeString(
         decodeToChars("")).intern();
      result[38] = decodeString(
         decodeToChars("")).intern();
         return result;
   }
}
