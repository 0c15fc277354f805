/*
 * Keeps a Kerberos credentials cache backed by a file. It finds the file, reads its version,
 * optional header block, owning principal and credential entries into memory, and can write them
 * back. The static factories pick a path with canonicalPath or getDefaultCachePath. load then
 * reads an existing file with readFile, while create and createDefault call initialize, which
 * writes the version and principal and then rereads the file. addCredential, the find methods and
 * getInitialTgt work only on the in-memory vector, so their changes reach disk only when flush
 * rewrites the whole file.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.util.Iterator;
import java.util.Vector;

public class FileCredentialsCache extends CredentialsCache implements CredentialsCacheInterface {
   /**
    * Format version read from or written to the file; readFile accepts only 1281 to 1284.
    */
   public int version;
   /**
    * Header block, set only when version is 1284 and null for every other accepted version.
    */
   public DefaultPrincipal header;
   public PrincipalName principal;
   public Realm realm;
   /**
    * In-memory Credentials entries, filled by readFile and changed by addCredential; destroy sets
    * it to null.
    */
   private Vector credentials;
   /**
    * Unmasked debug and message text, indexed by position throughout the class.
    */
   private static final String[] stringTable;

   // The strings are stored masked and are unmasked once when the class is loaded.
   static {
      String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", ""
      };
      String[] decoded = new String[encoded.length];
      for (int index = 0; index < encoded.length; index++) {
         decoded[index] = decode(encoded[index]);
      }
      // The table is assigned only after every entry is unmasked, so later code sees complete
      // strings.
      stringTable = decoded;
   }

   /**
    * XORs each character with a mask that repeats every five positions (40, 77, 60, 31, 44). For
    * example, index 7 gives 7 % 5 = 2, so mask 60. Because XOR undoes itself, applying the same
    * cycle to the masked text returns the plain text.
    */
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      for (int index = 0; index < chars.length; index++) {
         int mask;
         switch (index % 5) {
            case 0:
               mask = 40;
               break;
            case 1:
               mask = 77;
               break;
            case 2:
               mask = 60;
               break;
            case 3:
               mask = 31;
               break;
            default:
               mask = 44;
               break;
         }
         chars[index] = (char) (chars[index] ^ mask);
      }
      return new String(chars).intern();
   }

   private FileCredentialsCache() {
   }

   /**
    * Returns null if no usable path exists, if the file is absent, or if reading fails with an
    * IOException or KrbException, which are printed rather than thrown. A supplied principal is
    * stored before readFile, so readFile rejects a file owned by a different principal.
    */
   public static FileCredentialsCache load(PrincipalName principal, String cacheName) {
      try {
         FileCredentialsCache cache = new FileCredentialsCache();
         if (cacheName == null) {
            cache.cachePath = getDefaultCachePath();
            if (Krb5Debug.on(Krb5Debug.CCACHE)) {
               (new Krb5Debug(stringTable[5] + Thread.currentThread().getName() + stringTable[6])).out(Krb5Debug.CCACHE, stringTable[7] + cache.cachePath);
            }
         } else {
            cache.cachePath = canonicalPath(cacheName);
         }
         // canonicalPath can accept a path whose file does not exist yet, so existence is checked
         // again here before reading.
         if (cache.cachePath == null || !(new File(cache.cachePath)).exists()) {
            return null;
         }
         if (principal != null) {
            cache.principal = principal;
            cache.realm = principal.getRealm();
         }
         cache.readFile(cache.cachePath);
         return cache;
      } catch (IOException e) {
         System.out.println(e);
      } catch (KrbException e) {
         System.out.println(e);
      }

      return null;
   }

   public static FileCredentialsCache getDefault2() {
      return load(null, null);
   }

   /**
    * Unlike load, this overwrites or creates the file at the canonical path, and returns null
    * instead of throwing on any I/O or Kerberos failure.
    */
   public static FileCredentialsCache create(PrincipalName principal, String cacheName) {
      try {
         FileCredentialsCache cache = new FileCredentialsCache();
         cache.cachePath = canonicalPath(cacheName);
         if (cache.cachePath == null) {
            return null;
         } else {
            cache.initialize(principal, cache.cachePath);
            return cache;
         }
      } catch (IOException e) {
         return null;
      } catch (KrbException e) {
         return null;
      }
   }

   /**
    * Uses the default path as getDefaultCachePath returns it, which may not pass through
    * canonicalPath when it falls back to the home-directory path.
    */
   static FileCredentialsCache createDefault(PrincipalName principal) {
      try {
         FileCredentialsCache cache = new FileCredentialsCache();
         cache.cachePath = getDefaultCachePath();
         cache.initialize(principal, cache.cachePath);
         return cache;
      } catch (IOException e) {
         return null;
      } catch (KrbException e) {
         return null;
      }
   }

   boolean fileExists(String path) {
      File file = new File(path);
      if (file.exists()) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Chooses the version from a configured cache type, writes a fresh file containing only the
    * version and principal, then rereads it so that every field is rebuilt the same way load
    * builds it.
    */
   synchronized void initialize(PrincipalName principal, String path) throws IOException, KrbException {
      this.principal = principal;
      this.realm = principal.getRealm();
      int ccacheType = -1;

      try {
         String configured = Config.getInstance().getDefault(stringTable[30], stringTable[34]);
         if (configured != null) {
            // A non-numeric value throws NumberFormatException, and the catch below treats it like
            // an out-of-range value.
            ccacheType = Integer.parseInt(configured);
            if (ccacheType < 1 || ccacheType > 4) {
               if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                  (new Krb5Debug(stringTable[24] + Thread.currentThread().getName() + stringTable[31])).out(Krb5Debug.CCACHE, stringTable[25] + ccacheType);
               }
               ccacheType = -1;
            }
         }
      } catch (Exception e) {
         ccacheType = -1;
      }
      if (ccacheType == -1) {
         if (Krb5Debug.on(Krb5Debug.CCACHE)) {
            (new Krb5Debug(stringTable[29] + Thread.currentThread().getName() + stringTable[28])).out(Krb5Debug.CCACHE, stringTable[27]);
         }
         this.version = 1283;
      } else {
         if (Krb5Debug.on(Krb5Debug.CCACHE)) {
            (new Krb5Debug(stringTable[32] + Thread.currentThread().getName() + stringTable[26])).out(Krb5Debug.CCACHE, stringTable[33] + ccacheType);
         }
         // Maps types 1 to 4 onto versions 1281 to 1284. For example, type 2 gives 1282, while a
         // missing or invalid type gives 1283.
         this.version = 1280 + ccacheType;
      }

      CCacheOutputStream output = new CCacheOutputStream(new FileOutputStream(path), this.version);
      try {
         output.writePrincipalName(this.principal);
      } finally {
         output.close();
      }
      // this.principal is already set, so readFile checks that the written principal reads back as
      // a match.
      this.readFile(path);
   }

   synchronized void readFile(String path) throws IOException, KrbException {
      CCacheInputStream input = new CCacheInputStream(new FileInputStream(path));
      try {
         // The version is logged in hex, so 1283 appears as 503.
         this.version = input.readLastShort();
         if (Krb5Debug.on(Krb5Debug.CCACHE)) {
            (new Krb5Debug(stringTable[21] + Thread.currentThread().getName() + stringTable[23])).out(Krb5Debug.CCACHE, stringTable[19] + Integer.toHexString(this.version));
         }

         if (this.version != 1283 && this.version != 1284 && this.version != 1281 && this.version != 1282) {
            I18NException.throwIOException(stringTable[20], new String[]{stringTable[22] + Integer.toHexString(this.version)});
         }

         if (this.version == 1284) {
            this.header = input.readPaData();
         } else {
            this.header = null;
         }

         PrincipalName filePrincipal = input.readPrincipalName();

         // A principal set beforehand by load or initialize must match the file's owner; otherwise
         // the file's own principal is used.
         if (this.principal != null) {
            if (!this.principal.match(filePrincipal)) {
               I18NException.throwIOException(stringTable[18]);
            }
         } else {
            this.principal = filePrincipal;
         }
         this.realm = this.principal.getRealm();
         this.credentials = new Vector();
         // Reads entries until the stream reports no bytes left, and skips any entry that comes
         // back null.
         while (input.available() > 0) {
            Credentials entry = input.readCredentials();

            if (entry != null) {
               this.credentials.addElement(entry);
            }
         }
      } finally {
         input.close();
      }
   }

   @Override
   public void addCredential(Credentials credential) {
      if (this.credentials.isEmpty()) {
         this.credentials.addElement(credential);
      } else {
         boolean found = false;
         for (Iterator iterator = this.credentials.iterator(); iterator.hasNext(); ) {
            Credentials existing = (Credentials)iterator.next();
            if (this.namesEqual(credential.client.getNameStrings(), existing.client.getNameStrings()) && credential.client.getRealmAsString().equalsIgnoreCase(existing.client.getRealmAsString())
                  && this.namesEqual(credential.server.getNameStrings(), existing.server.getNameStrings()) && credential.server.getRealmAsString().equalsIgnoreCase(existing.server.getRealmAsString())) {
               if (credential.endTime.getTime() >= existing.endTime.getTime()) {
                  if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                     (new Krb5Debug(stringTable[8] + Thread.currentThread().getName() + stringTable[13])).out(Krb5Debug.CCACHE, stringTable[12]);
                  }
                  iterator.remove();
               } else {
                  found = true;
               }
            }
         }

         // Reached with found false when no match existed, or when every match was removed, so the
         // new credential is appended at the end.
         if (!found) {
            if (Krb5Debug.on(Krb5Debug.CCACHE)) {
               (new Krb5Debug(stringTable[10] + Thread.currentThread().getName() + stringTable[9])).out(Krb5Debug.CCACHE, stringTable[11]);
            }
            this.credentials.addElement(credential);
         }
      }

   }

   @Override
   public PrincipalName getPrincipal() {
      return this.principal;
   }

   @Override
   public synchronized void flush() throws IOException, Asn1Exception {
      CCacheOutputStream output = new CCacheOutputStream(new FileOutputStream(cachePath), this.version);
      try {
         output.writePrincipalName(this.principal);
         Credentials[] entries;
         if ((entries = this.getCredentials()) != null) {
            for(int index = 0; index < entries.length; ++index) {
               output.writeCredentials(entries[index]);
            }
         }
      } finally {
         output.close();
      }
   }

   /**
    * Returns true only for arrays of equal length whose elements are equal, ignoring case, at each
    * index.
    */
   boolean namesEqual(String[] first, String[] second) {
      if (first.length != second.length) {
         return false;
      } else {
         for(int index = 0; index < first.length; ++index) {
            if (! first[index].equalsIgnoreCase(second[index])) {
               return false;
            }
         }
         return true;
      }
   }

   @Override
   public Credentials[] getCredentials() {
      if (this.credentials.isEmpty()) {
         return null;
      } else {
         Credentials[] entries = new Credentials[this.credentials.size()];
         for(int index = 0; index < this.credentials.size(); ++index) {
            entries[index] = (Credentials)this.credentials.elementAt(index);
         }
         return entries;
      }
   }

   @Override
   public Credentials findCredential(LoginOptions options, PrincipalName name, Realm serverRealm) {
      // With no options this falls back to the two-argument search; otherwise an entry must also
      // have login options that match.
      if (options == null) {
         return this.findCredential(name, serverRealm);
      } else {
         Credentials[] entries = this.getCredentials();
         if (entries == null) {
            return null;
         } else {
            for(int index = 0; index < entries.length; ++index) {
               // The realm's string form is compared with the whole server principal's string
               // form, and the first match in stored order is returned.
               if (name.match(entries[index].client) && serverRealm.toString().equals(entries[index].server.toString()) && entries[index].loginOptions.match(options)) {
                   return entries[index];
               }
            }
            return null;
         }
      }
   }

   @Override
   public Credentials findCredential(PrincipalName name, Realm serverRealm) {
      Credentials[] entries = this.getCredentials();
      if (entries == null) {
         return null;
      } else {
         for(int index = 0; index < entries.length; ++index) {
            if (name.match(entries[index].client) && serverRealm.toString().equals(entries[index].server.toString())) {
               return entries[index];
            }
         }
         return null;
      }
   }

   @Override
   public Credentials getInitialTgt() {
      Credentials[] entries = this.getCredentials();
      if (entries == null) {
         return null;
      } else {
         for(int index = entries.length - 1; index >= 0; --index) {
            if (entries[index].server.toString().startsWith(stringTable[0]) && entries[index].server.getNameStrings().length > 1
                  && entries[index].server.getNameStrings()[1].equals(entries[index].client.getRealmAsString())) {
               return entries[index];
            }
         }
         return null;
      }
   }

   @Override
   public void destroy() {
      this.credentials = null;
      this.principal = null;
      this.realm = null;
      String setting = (String)AccessController.doPrivileged(new CacheFilePropertyAction(this));
      if (setting != null && setting.startsWith(stringTable[17])) {
         File file = new File(cachePath);
         if (file.exists()) {
            file.delete();
            if (Krb5Debug.on(Krb5Debug.CCACHE)) {
               (new Krb5Debug(stringTable[15] + Thread.currentThread().getName() + stringTable[14])).out(Krb5Debug.CCACHE, stringTable[16] + cachePath);
            }
         }
      }
   }

   /**
    * Prefers the path given by the property read through CcnamePropertyAction, if it
    * canonicalizes. Otherwise it builds a path from the user home directory, or the Java home
    * directory when no user home is set, followed by a fixed file name with the user name appended
    * when that name is known.
    */
   public static String getDefaultCachePath() {
      String fileName = stringTable[1];
      String path = (String)AccessController.doPrivileged(new CcnamePropertyAction());
      if (path != null) {
         path = canonicalPath(path);
      }
      if (path == null) {
         String userName = (String)AccessController.doPrivileged(new UserNamePropertyAction());
         String directory = (String)AccessController.doPrivileged(new UserHomePropertyAction());
         if (directory == null) {
            directory = (String)AccessController.doPrivileged(new JavaHomePropertyAction());
         }
         if (userName != null) {
            path = directory + File.separator + fileName + "" + userName;
         } else {
            path = directory + File.separator + fileName;
         }
      }
      if (Krb5Debug.on(Krb5Debug.CCACHE)) {
         (new Krb5Debug(stringTable[4] + Thread.currentThread().getName() + stringTable[3])).out(Krb5Debug.CCACHE, stringTable[2] + path);
      }
      return path;
   }

   /**
    * Returns the canonical form of the path when that file exists, or when its parent is an
    * existing directory, so a new file can still be created there. For example, a path whose
    * parent directory is missing yields null, and so does any IOException.
    */
   static String canonicalPath(String path) {
      if (path == null) {
         return null;
      } else {
         try {
            String canonical = (new File(path)).getCanonicalPath();
            if (!(new File(canonical)).exists()) {
               String parent = (new File(canonical)).getParent();
               if (!(new File(parent)).isDirectory()) {
                  canonical = null;
               }
            }

            return canonical;
         } catch (IOException e) {
            return null;
         }
      }
   }
}
