/*
 * Stand-in for the vendor JDK provider's AES key specification (com.ibm.crypto.provider.AESKeySpec),
 * which no registry serves: it carries the raw key bytes.
 */
package com.ibm.crypto.provider;

import java.security.spec.KeySpec;

public class AESKeySpec implements KeySpec {

    private final byte[] key;

    public AESKeySpec(byte[] key) {
        this.key = key.clone();
    }
}
