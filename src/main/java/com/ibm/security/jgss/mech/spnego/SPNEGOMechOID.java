package com.ibm.security.jgss.mech.spnego;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 ** The <b>oid</b> class encapsulates the object identifier used
 ** to represent the <b>SPNEGO</b> family of mechanisms.
 ** 
 **/
public final class SPNEGOMechOID {

    public static final Oid MechOID;
    private static final String oidText;

    static {
            
        oidText = decode("");
        Oid oid = null;            

        try {                
            oid = new Oid(oidText);
        } catch(GSSException ex) {
            // MechOID is left null if the oid text cannot be parsed.
        }

        MechOID = oid;

    }

    /**
     * Decodes a string by XORing each character with a repeating five-value key.
     */
    private static String decode(String s) {

        char[] chars = s.toCharArray();
        for(int i = 0; i < chars.length; i++) {
            int key;
            switch(i % 5) {
            case 0:
                key = 10;
                break;
            case 1:
                key = 22;
                break;
            case 2:
                key = 39;
                break;
            case 3:
                key = 25;
                break;
            default:
                key = 82;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars).intern();
    }

}
