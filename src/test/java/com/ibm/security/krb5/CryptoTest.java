/*
 * Checks string-to-key against fixed expected keys for two encryption types, that encrypted data
 * decrypts only with its own key and key usage and fails with return code 31 otherwise, and that a
 * keyed checksum verifies only the data it was made over.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.util.DerInputStream;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class CryptoTest {

    private static final String SALT = "ATHENA.MIT.EDUraeburn";

    private static byte[] key(int eType, int iterations) throws KrbException {
        // The iteration count goes in as four big-endian bytes; 1200 becomes 0, 0, 4, 0xB0.
        byte[] params = {(byte) (iterations >>> 24), (byte) (iterations >>> 16), (byte) (iterations >>> 8), (byte) iterations};
        return EncryptionKey.acquireSecretKey("password".toCharArray(), SALT, eType, params).getBytes();
    }

    @Test
    void stringToKeyGivesTheKeysOfRfc3962() throws Exception {
        HexFormat hex = HexFormat.of();
        // Type 17 yields a 16-byte key and type 18 a 32-byte key, as the hex lengths show.
        assertEquals("42263c6e89f4fc28b8df68ee09799f15", hex.formatHex(key(17, 1)));
        assertEquals("fe697b52bc0d3ce14432ba036a92e65bbb52280990a2fa27883998d72af30161", hex.formatHex(key(18, 1)));
        assertEquals("4c01cd46d632d01e6dbe230a01ed642a", hex.formatHex(key(17, 1200)));
        assertEquals("55a6ac740ad17b4846941051e1e8b0a7548d93b0ab30a8bc3ff16280382b8c2a", hex.formatHex(key(18, 1200)));
    }

    @Test
    void encryptedDataDecryptsOnlyWithItsKeyAndUsage() throws Exception {
        for (int eType : new int[] {17, 18}) {
            EncryptionKey key = EncryptionKey.acquireSecretKey("secret".toCharArray(), "EXAMPLE.COMalice", eType, null);
            EncryptionKey other = EncryptionKey.acquireSecretKey("other".toCharArray(), "EXAMPLE.COMalice", eType, null);
            // Seventeen bytes, one past a multiple of 16, so the plaintext does not fill whole
            // 16-byte blocks.
            byte[] plain = "seventeen bytes!!".getBytes(StandardCharsets.US_ASCII);
            byte[] encoded = new EncryptedData(key, plain, 3).asn1Encode();

            assertArrayEquals(plain, new EncryptedData(new DerInputStream(encoded)).decrypt(key, 3));
            // Another key, another usage number and a flipped bit 20 bytes from the end all end in
            // the same code 31.
            assertEquals(31, assertThrows(KrbApErrException.class,
                () -> new EncryptedData(new DerInputStream(encoded)).decrypt(other, 3)).returnCode());
            assertEquals(31, assertThrows(KrbApErrException.class,
                () -> new EncryptedData(new DerInputStream(encoded)).decrypt(key, 4)).returnCode());
            byte[] changed = encoded.clone();
            changed[changed.length - 20] ^= 1;
            assertEquals(31, assertThrows(KrbApErrException.class,
                () -> new EncryptedData(new DerInputStream(changed)).decrypt(key, 3)).returnCode());
        }
    }

    @Test
    void keyedChecksumVerifiesOnlyItsData() throws Exception {
        EncryptionKey key = EncryptionKey.acquireSecretKey("secret".toCharArray(), "EXAMPLE.COMalice", 18, null);
        byte[] data = {1, 2, 3, 4};
        Checksum checksum = new Checksum(Checksum.SAFECKSUMTYPE_DEFAULT, data, key);
        assertTrue(checksum.verifyKeyedChecksum(data, key));
        // Changing only the last byte must make verification fail under the same key.
        assertFalse(checksum.verifyKeyedChecksum(new byte[] {1, 2, 3, 5}, key));
    }
}
