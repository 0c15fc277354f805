package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * An encryption type of RFC 3961: its sizes, its checksum and its encryption with key usages.
 * Decryption keeps its result, which decryptedData returns.
 */
public abstract class EncryptionKeyTypes {

	private static final int KDC_ERR_ETYPE_NOSUPP = 14;

	public abstract int eType();

	public abstract byte[] decryptedData(byte[] data);

	public abstract int confounderSize();

	public abstract int minimumPadSize();

	public abstract int blockSize();

	public abstract byte[] calculateChecksum(byte[] baseKey, int usage) throws KrbCryptoException;

	public abstract int checksumSize();

	public abstract int checksumType();

	public abstract int keyType();

	public abstract int keySize();

	/** Encryption without a key usage is not supported. */
	public byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws KrbCryptoException {
		throw new UnsupportedOperationException("encryption needs a key usage");
	}

	/** Decryption without a key usage is not supported. */
	public void decrypt(byte[] data, byte[] key, byte[] iv) throws KrbApErrException, KrbCryptoException {
		throw new UnsupportedOperationException("decryption needs a key usage");
	}

	public byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException {
		return encrypt(data, key, (byte[]) null);
	}

	public void decrypt(byte[] data, byte[] key) throws KrbApErrException, KrbCryptoException {
		decrypt(data, key, (byte[]) null);
	}

	public void decrypt(byte[] data, byte[] key, int usage) throws KrbApErrException, KrbCryptoException {
		decrypt(data, key, null, usage);
	}

	public abstract void decrypt(byte[] data, byte[] key, byte[] iv, int usage)
		throws KrbApErrException, KrbCryptoException;

	public byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException {
		return encrypt(data, key, null, usage);
	}

	public abstract byte[] encrypt(byte[] data, byte[] key, byte[] iv, int usage) throws KrbCryptoException;

	/**
	 * Returns the implementation of an encryption type.
	 */
	public static EncryptionKeyTypes getInstance(int eType) throws KdcErrException {
		switch (eType) {
		case 16:
			return new Des3EType();
		case 17:
		case 18:
			return new MessageDecryptor(eType);
		default:
			throw new KdcErrException(KDC_ERR_ETYPE_NOSUPP);
		}
	}

	/**
	 * Returns the encryption types that the [libdefaults] entry of the configuration names,
	 * by name or number, in its order; 18 and 17 where it names none that is supported.
	 */
	public static int[] getTypes(String configName) {
		List<Integer> types = new ArrayList<>();
		try {
			String names = Config.getInstance().getDefault(configName, "libdefaults");
			StringTokenizer tokens = new StringTokenizer(names == null ? "" : names, " ,");
			while (tokens.hasMoreTokens()) {
				int type = typeOf(tokens.nextToken());
				if (type != 0 && !types.contains(type)) {
					types.add(type);
				}
			}
		} catch (KrbException e) {
			// an unreadable configuration names no types
		}
		if (types.isEmpty()) {
			return new int[] {18, 17};
		}
		return types.stream().mapToInt(Integer::intValue).toArray();
	}

	/**
	 * Returns the configured types for which one of the keys is given.
	 */
	public static int[] getTypes(String configName, EncryptionKey[] keys) {
		List<Integer> types = new ArrayList<>();
		for (int type : getTypes(configName)) {
			if (EncryptionKey.findKey(type, keys) != null) {
				types.add(type);
			}
		}
		return types.stream().mapToInt(Integer::intValue).toArray();
	}

	private static int typeOf(String name) {
		switch (name.toLowerCase()) {
		case "16":
		case "des3-cbc-sha1":
		case "des3-cbc-sha1-kd":
		case "des3-hmac-sha1":
			return 16;
		case "17":
		case "aes128-cts":
		case "aes128-cts-hmac-sha1-96":
			return 17;
		case "18":
		case "aes256-cts":
		case "aes256-cts-hmac-sha1-96":
			return 18;
		default:
			return 0;
		}
	}
}
