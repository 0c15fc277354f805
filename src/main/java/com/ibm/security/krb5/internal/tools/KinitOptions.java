/*
 * Turns kinit-style command-line arguments into Kerberos ticket request settings: tri-state
 * forwardable, proxiable and renewable flags, a credentials cache path, a client principal, an
 * optional keystore and a service name. Every literal the code compares against or reports comes
 * from the strings table, which the static initializer fills when the class loads, before any
 * constructor runs. Both constructors fill the public fields and then fall back to defaults. A
 * missing principal is resolved by resolvePrincipal, which first tries the principal stored in an
 * existing cache file and then a user name combined with the configured default realm.
 */
package com.ibm.security.krb5.internal.tools;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.ccache.CCacheInputStream;
import com.ibm.security.krb5.internal.ccache.FileCredentialsCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.AccessController;

/**
 * Fields are set by the constructors and read directly or through the getters at the end of the
 * class.
 */
class KinitOptions {

    public boolean forwardable = false;
    /**
     * The constructor stores 1 for a set option and -1 for a reset one, so 0 means the option
     * never appeared in the arguments.
     */
    public short forwardableFlag = 0x0; /* +:set; -:reset; 0:not specified */
    public short proxiableFlag = 0x0; /* +:set; -:reset; 0:not specified */
    public short renewableFlag = 0x0; /* +:set; -:reset; 0:not specified */
    public boolean optionSet = false;

    public KerberosTime startTime;
    public KerberosTime endTime;

    public String keyTabName;

    public String keyTabPath;
    /**
     * Each constructor either leaves a non-null cache path here or throws a RuntimeException.
     */
    public String cacheName = null; /* null: using default cache name. */
    /**
     * Can stay null when no user name is given and noPassword is set, or when resolvePrincipal
     * finds nothing.
     */
    private PrincipalName principal;
    public String realm;

    String serviceName;

    public boolean verify;
    private boolean addressable = true;
    /**
     * Set by two different options, one of which is the keystore option.
     */
    private boolean noPassword = false;

    /**
     * Accepts a value only once; a second keystore option throws IllegalArgumentException.
     */
    private String keyStore = null;

    /*
     * Strings are stored XOR-encoded and decoded once when the class is loaded.
     */
    private static final String[] strings;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", ""
        };
        // Decoded entries keep the same index as their encoded source, so callers refer to them by
        // position.
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    /**
     * XORs each character with one of five keys picked by its position modulo 5, so the key
     * pattern repeats every five characters. The result is interned.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int key;
            switch (pos % 5) {
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 51;
                    break;
                case 2:
                    key = 29;
                    break;
                case 3:
                    key = 6;
                    break;
                default:
                    key = 73;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Builds options without arguments: only the default cache path and a resolved principal,
     * which may be null. A null default cache path throws a RuntimeException with a localized
     * message.
     */
    public KinitOptions() throws RuntimeException, RealmException {
        cacheName = FileCredentialsCache.getDefaultCachePath();
        if (cacheName == null) {
            I18NException.throwRuntimeException(strings[24]);
        }
        principal = resolvePrincipal();
    }

    /**
     * Makes one pass over the arguments and checks each known option first. The first unmatched
     * token is parsed as the principal, the second becomes serviceName, and any further one
     * throws.
     */
    public KinitOptions(String[] args) throws KrbException, RuntimeException, IOException {
        String username = null;
        int length = args.length;
        String arglist[];
        String temp;
        for (int index = 0; index < length; index++) {
            if (args[index].equals(strings[25])) {
                forwardableFlag = 1; /* forwardable ticket */
            } else if (args[index].equals(strings[41])) {
                forwardableFlag = -1; /* not forwardable ticket */
            } else if (args[index].equals(strings[45])) {
                renewableFlag = 1; /* renewable ticket */
            } else if (args[index].equals(strings[28])) {
                renewableFlag = -1; /* not renewable ticket */
            } else if (args[index].equals(strings[35])) {
                proxiableFlag = 1; /* proxiable ticket */
            } else if (args[index].equals(strings[40])) {
                proxiableFlag = -1; /* not proxiable ticket */
            } else if (args[index].equals(strings[36])) {
                if (index + 1 < length && (args[index + 1]).startsWith("")) {
                    I18NException.throwIllegalArgumentException(strings[39]);
                } else if (index == (length - 1)) {
                    arglist = new String[2];
                    arglist[0] = strings[27];
                    arglist[1] = strings[32];
                    I18NException.throwIllegalArgumentException(strings[33],
                            arglist);
                } else {
                    // The next argument's first five characters must match a fixed prefix,
                    // ignoring case. The rest becomes cacheName, and index is advanced past the
                    // consumed value.
                    temp = (args[index + 1]).substring(0, 5);
                    if (temp.equalsIgnoreCase(strings[46]) == false) {
                        arglist = new String[2];
                        arglist[0] = strings[29];
                        arglist[1] = strings[43];
                        I18NException.throwIllegalArgumentException(strings[53],
                                arglist);
                    }
                    cacheName = args[index + 1].substring(5);
                    index++;
                }
            } else if (args[index].equals(strings[37])) {
                addressable = false;
            } else if (args[index].equals(strings[42])) {
                noPassword = true;
            } else if (args[index].equals(strings[47])) {
                if (keyStore == null) {
                    if (index + 1 < length) {
                        // The pre-increment consumes the following argument as the keystore value,
                        // so the loop does not treat it as a principal.
                        keyStore = args[++index];
                    } else {
                        I18NException.throwIllegalArgumentException(strings[52],
                                new String[]{strings[49]});
                    }
                } else {
                    String[] sa = new String[1];
                    sa[0] = strings[34];
                    I18NException.throwIllegalArgumentException(strings[30], sa);
                }
                // A keystore always implies noPassword, whether or not the value was accepted
                // above.
                noPassword = true;
            } else if (args[index].equalsIgnoreCase(strings[26])) {
                // Prints usage and ends the JVM with status 0, so later arguments are never
                // examined.
                printUsage();
                System.exit(0);
            } else if (username == null) {
                username = args[index];
                try {
                    // Any parse failure is rethrown as an IllegalArgumentException that carries
                    // the offending user name.
                    principal = new PrincipalName(username);
                } catch (Exception e) {
                    arglist = new String[1];
                    arglist[0] = username;
                    I18NException.throwIllegalArgumentException(strings[48],
                            arglist);
                }

                // A principal without a realm takes a default looked up in the configuration. If
                // there is none, the argument is rejected.
                if (principal.getRealm() == null) {
                    String defaultRealm = Config.getInstance().getDefault(strings[44], strings[31]);
                    if (defaultRealm != null) {
                        principal.setRealm(defaultRealm);
                    } else {
                        I18NException.throwIllegalArgumentException(strings[38]);
                    }
                }
            } else {
                if (serviceName == null) {
                    serviceName = args[index];
                } else {
                    I18NException.throwIllegalArgumentException(strings[51]);
                }
            }
        } /* Inside for loop ends here */
        // A principal is only auto-resolved in password mode. With noPassword it may stay null for
        // the caller to handle.
        if (principal == null) {
            if (noPassword == false) {
                principal = resolvePrincipal();
            }
        }
        // cacheName is still null only when no cache option was supplied.
        if (cacheName == null) {
            cacheName = FileCredentialsCache.getDefaultCachePath();
            if (cacheName == null) {
                I18NException.throwRuntimeException(strings[50]);
            }
        }
    }

    /**
     * Stores an override only; the principal's own realm is left unchanged.
     */
    public void setRealm(String realm) throws RealmException {
        this.realm = realm;
    }

    /**
     * Precedence is the explicit override, then the principal's realm, then null.
     */
    public String getRealm() {
        if (realm != null) {
            return realm;
        }
        if (principal != null) {
            return principal.getRealmAsString();
        } else {
            return null;
        }
    }

    /**
     * Returns null when the default realm cannot be read from the configuration, and also when no
     * cached principal can be read and no default realm exists.
     */
    PrincipalName resolvePrincipal() {
        String defaultRealm = null;
        try {
            defaultRealm = Config.getInstance().getDefaultRealm();
        } catch (KrbException exc) {
            return null;
        }
        // A five-character prefix matched case-insensitively is stripped, so a name made of that
        // prefix followed by a path becomes just the path before canonicalization.
        String tkt_cache_name = (String) AccessController.doPrivileged(new SystemPropertyAction(this));
        if (tkt_cache_name != null) {
            if (tkt_cache_name.length() >= 5
                    && tkt_cache_name.substring(0, 5).equalsIgnoreCase(strings[3])) {
                tkt_cache_name = tkt_cache_name.substring(5);
            }
            tkt_cache_name = resolveCachePath(tkt_cache_name);
        }
        if (tkt_cache_name != null) {
            try (FileInputStream fis = new FileInputStream(tkt_cache_name);
                    CCacheInputStream cis = new CCacheInputStream(fis)) {
                // For format version 0x0504 a header section comes before the principal and has to
                // be consumed first.
                int file_version = cis.readLastShort();
                if (file_version == 0x0504) {
                    cis.readPaData();
                }
                PrincipalName principal_name = cis.readPrincipalName();
                String name_realm = principal_name.getRealmAsString();
                // A realm-less cached principal takes the default realm. A cached principal from
                // another realm instead resets the configured default realm to its own, and
                // failures of that reset are ignored.
                if (name_realm == null) {
                    principal_name.setRealm(defaultRealm);
                } else if (name_realm.equals(defaultRealm) != true) {
                    try {
                        Config.getInstance().resetDefaultRealm(name_realm);
                    } catch (KrbException exc) {
                    }
                }
                // Both streams are closed by try-with-resources, including on the exception paths
                // that fall through to the user-name lookup.
                return principal_name;
            } catch (IOException e) {
            } catch (RealmException exc) {
                /*
                 * handled implicitly. If the principal can't be read from the cache,
                 * fall back to the name from SystemPropertyAction2
                 */
            }
        }
        // The user name comes from a privileged property lookup and is logged only when tool
        // debugging is on.
        String username = (String) AccessController.doPrivileged(new SystemPropertyAction2(this));
        if (Krb5Debug.on(Krb5Debug.TOOL)) {
            new Krb5Debug(strings[2] + Thread.currentThread().getName() + strings[0])
                    .out(Krb5Debug.TOOL, strings[1] + username);
        }
        // When the default realm is null, the method skips parsing and returns null.
        if (defaultRealm != null) {
            try {
                PrincipalName principal_name = new PrincipalName(username);
                if (principal_name.getRealm() == null) {
                    principal_name.setRealm(defaultRealm);
                }
                return principal_name;
            } catch (RealmException exc) {
                /* handled implicitly */
            }
        }
        return null;
    }

    /**
     * Returns the canonical path when the file exists or when its parent directory exists, so a
     * cache that is not yet created is still accepted. Otherwise, or on an IOException, it returns
     * null.
     */
    String resolveCachePath(String cachePath) {
        String fname = null;
        if (cachePath == null) {
            return null;
        }
        try {
            fname = new File(cachePath).getCanonicalPath();
            if (new File(fname).exists()
                    || (new File(new File(fname).getParent()).isDirectory())) {
            } else {
                fname = null;
            }
        } catch (IOException e) {
            fname = null;
        }
        return fname;
    }

    /**
     * Builds the usage text from two localized templates, each filled with nine table strings, and
     * prints them concatenated on one line of standard output.
     */
    void printUsage() {

        PropertyResource res = PropertyResource.getGeneralInstance();
        String arg1 = strings[23];
        String arg2 = strings[22];
        String arg3 = strings[21];
        String arg4 = strings[20];
        String arg5 = strings[19];
        String arg6 = strings[18];
        String arg7 = strings[17];
        String arg8 = strings[16];
        String arg9 = strings[15];
        String arg10 = strings[14];
        String arg11 = strings[13];
        String arg12 = strings[12];
        String arg13 = strings[11];
        String arg14 = strings[10];
        String arg15 = strings[9];
        String arg16 = strings[8];
        String arg17 = strings[7];
        String arg18 = strings[6];
        String arg19 = strings[5];
        String arg20 = strings[4];

        String firstpart = res.getFormattedString(arg13, new String[]{arg20, arg1, arg17,
            arg11, arg19, arg2, arg14, arg8, arg16});

        String usage = firstpart + res.getFormattedString(arg10, new String[]{arg12, arg5,
            arg4, arg6, arg15, arg9, arg7, arg18, arg3});
        System.out.println(usage);
    }

    /**
     * False only after the option that clears it was given.
     */
    public boolean getAddressable() {
        return this.addressable;
    }

    public boolean getNoPassword() {
        return this.noPassword;
    }

    public String getKeyStore() {
        return this.keyStore;
    }

    /**
     * May return null; see the notes on the principal field.
     */
    public PrincipalName getPrincipal() {
        return this.principal;
    }
}
