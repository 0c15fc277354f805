/*
 * A privileged action that returns the value of one fixed system property. The property name is
 * built once, in the static initializer, by decode.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedAction;

final class SystemPropertyReader implements PrivilegedAction {
        private static final String propertyName;
        
    @Override
    public Object run() {
        // Returns null when the property is not set.
        return System.getProperty(SystemPropertyReader.propertyName);
    }

    /**
     * Each character is XORed with a key that cycles through five values by position, and the
     * result is interned.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 112;
                    break;
                case 3:
                    key = 38;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
   static
   {
       propertyName = decode("");
   }
}
