package com.ibm.security.krb5.internal.ccache;

/**
 * Marks the classes of the credentials cache file format: the cache and its reader.
 */
public interface CredentialsCacheInterface {
}
