/*
 * Supplies a PrivilegedAction whose run reads one system property, whose name is computed once
 * when the class loads by passing a fixed character array through decodeString. The owner passed
 * to the constructor is stored, but run does not consult it.
 */
package com.ibm.security.krb5.internal.tools;

import java.security.PrivilegedAction;

class SystemPropertyAction
  implements PrivilegedAction
{
  final KinitOptions owner;
  private static final String propertyName;
  
  SystemPropertyAction(KinitOptions owner)
  {
    this.owner = owner;
  }

  @Override
  public Object run()
  {
    // Returns the property's value as set when run is called, or null if it is not set.
    return System.getProperty(propertyName);
  }

  // XORs every character with a five-value repeating key
  private static String decodeString(char[] paramArrayOfChar)
  {
    int j = 0;
    while (j < paramArrayOfChar.length) {
      int key;
      switch (j % 5) {
        case 0:
          key = 69;
          break;
        case 1:
          key = 102;
          break;
        case 2:
          key = 76;
          break;
        case 3:
          key = 67;
          break;
        default:
          key = 91;
          break;
      }
      // Each index selects its key by j % 5, so index 7 uses the third value, 76. decodeString
      // changes the caller's array in place.
      paramArrayOfChar[j] = ((char)(paramArrayOfChar[j] ^ key));
      j++;
    }
    return new String(paramArrayOfChar).intern();
  }

  static
  {
    // Runs once per class load, so every run call looks up the same name.
    propertyName = decodeString("".toCharArray());
  }
}
