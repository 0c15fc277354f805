/*
 * Checks that KinitOptions takes the principal from the arguments and sets the cache to the file
 * cache's default path. It also checks that a principal with no realm is refused with
 * IllegalArgumentException.
 */
package com.ibm.security.krb5.internal.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.internal.ccache.FileCredentialsCache;

import org.junit.jupiter.api.Test;

class KinitOptionsTest {

    @Test
    void principalAndDefaultCache() throws Exception {
        KinitOptions options = new KinitOptions(new String[] {"alice@EXAMPLE.COM"});
        assertEquals("alice@EXAMPLE.COM", options.getPrincipal().toString());
        assertEquals(FileCredentialsCache.getDefaultCachePath(), options.cacheName);

        assertThrows(IllegalArgumentException.class, () -> new KinitOptions(new String[] {"alice"}));
    }
}
