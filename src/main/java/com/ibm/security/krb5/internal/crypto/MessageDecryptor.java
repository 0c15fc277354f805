/*
 * Implements AES Kerberos encryption with key usages. Every operation first derives a key for the
 * usage from the base key with deriveKey, using a five-byte usage constant that ends in 0x99, 0xAA
 * or 0x55. encrypt puts a random one-block confounder before the data, encrypts with AES in CTS
 * mode and appends a 12-byte HMAC of the plaintext. decrypt reverses these steps, checks the HMAC
 * and stores the plaintext without the confounder for decryptedData to return.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The aes128-cts-hmac-sha1-96 (17) and aes256-cts-hmac-sha1-96 (18) encryption types of
 * RFC 3962, on the simplified profile of RFC 3961: the length of the key chooses AES-128 or
 * AES-256.
 */
public class MessageDecryptor extends EncryptionKeyTypes {

	private static final int BLOCK_SIZE = 16;

	private static final int HMAC_SIZE = 12;

	private static final int DEFAULT_ITERATIONS = 4096;

	private static final byte CHECKSUM = (byte) 0x99;

	private static final byte ENCRYPTION = (byte) 0xAA;

	private static final byte INTEGRITY = (byte) 0x55;

	private static final int KRB_AP_ERR_BAD_INTEGRITY = 31;

	private final int eType;

	/**
	 * Set only by a successful decrypt; it is null before that, and a failed decrypt leaves the
	 * previous value in place.
	 */
	private byte[] decrypted;

	public MessageDecryptor() {
		this(18);
	}

	public MessageDecryptor(int eType) {
		this.eType = eType;
	}

	@Override
	public int eType() {
		return eType;
	}

	@Override
	public byte[] decryptedData(byte[] data) {
		return decrypted;
	}

	@Override
	public int confounderSize() {
		return BLOCK_SIZE;
	}

	@Override
	public int minimumPadSize() {
		return 0;
	}

	@Override
	public int blockSize() {
		return BLOCK_SIZE;
	}

	/**
	 * Returns the checksum key that the base key gives for the usage.
	 */
	@Override
	public byte[] calculateChecksum(byte[] baseKey, int usage) throws KrbCryptoException {
		return deriveKey(baseKey, usageConstant(usage, CHECKSUM));
	}

	@Override
	public int checksumSize() {
		return HMAC_SIZE;
	}

	@Override
	public int checksumType() {
		// Checksum types 15 and 16 are the HMAC-SHA1-96 checksums of the AES128 and AES256
		// encryption types.
		return eType == 17 ? 15 : 16;
	}

	@Override
	public int keyType() {
		return eType;
	}

	@Override
	public int keySize() {
		// Only type 17 gives 16-byte keys; any other type, including 18, gives 32 bytes.
		return eType == 17 ? 16 : 32;
	}

	/**
	 * Encrypts a random confounder and the data with AES-CTS and appends the truncated HMAC-SHA1
	 * of both.
	 */
	@Override
	public byte[] encrypt(byte[] data, byte[] key, byte[] iv, int usage) throws KrbCryptoException {
		byte[] plain = new byte[BLOCK_SIZE + data.length];
		System.arraycopy(RandomBytes.generate(BLOCK_SIZE), 0, plain, 0, BLOCK_SIZE);
		System.arraycopy(data, 0, plain, BLOCK_SIZE, data.length);
		// The ciphertext is as long as the plaintext because CTS needs no padding. For example, 10
		// data bytes give 26 bytes of ciphertext and 38 bytes in all once the HMAC is added.
		byte[] cipher = aesCts(deriveKey(key, usageConstant(usage, ENCRYPTION)), iv, plain, Cipher.ENCRYPT_MODE);
		// The HMAC covers the plaintext with its confounder, not the ciphertext.
		byte[] hmac = hmac(deriveKey(key, usageConstant(usage, INTEGRITY)), plain);
		byte[] out = Arrays.copyOf(cipher, cipher.length + HMAC_SIZE);
		System.arraycopy(hmac, 0, out, cipher.length, HMAC_SIZE);
		return out;
	}

	@Override
	public void decrypt(byte[] data, byte[] key, byte[] iv, int usage) throws KrbApErrException, KrbCryptoException {
		// Anything shorter than one confounder block plus the 12-byte HMAC cannot be valid, so
		// input of 27 bytes or fewer fails at once.
		if (data.length < BLOCK_SIZE + HMAC_SIZE) {
			throw new KrbApErrException(KRB_AP_ERR_BAD_INTEGRITY);
		}
		int length = data.length - HMAC_SIZE;
		byte[] plain = aesCts(deriveKey(key, usageConstant(usage, ENCRYPTION)), iv,
			Arrays.copyOf(data, length), Cipher.DECRYPT_MODE);
		byte[] hmac = hmac(deriveKey(key, usageConstant(usage, INTEGRITY)), plain);
		// The two HMACs are compared with MessageDigest.isEqual; on a mismatch the decrypted field
		// is left unchanged.
		if (!MessageDigest.isEqual(hmac, Arrays.copyOfRange(data, length, data.length))) {
			throw new KrbApErrException(KRB_AP_ERR_BAD_INTEGRITY);
		}
		decrypted = Arrays.copyOfRange(plain, BLOCK_SIZE, plain.length);
	}

	/**
	 * The string-to-key of RFC 3962 4: PBKDF2-HMAC-SHA1 of the password and salt, then the
	 * derived key for the constant "kerberos".
	 *
	 * @param params the iteration count, 4 bytes big-endian, or null for 4096
	 */
	public static byte[] stringToKey(char[] password, String salt, byte[] params, int keySize)
		throws KrbCryptoException {
		int iterations = DEFAULT_ITERATIONS;
		if (params != null) {
			if (params.length != 4) {
				throw new KrbCryptoException("Bad string-to-key parameters", true);
			}
			// The count is read big-endian; for example, bytes 00 00 10 00 give 4096.
			iterations = ((params[0] & 0xFF) << 24) | ((params[1] & 0xFF) << 16)
				| ((params[2] & 0xFF) << 8) | (params[3] & 0xFF);
		}
		byte[] saltBytes = salt.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		try {
			byte[] tkey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
				.generateSecret(new PBEKeySpec(password, saltBytes, iterations, keySize * 8)).getEncoded();
			// The constant is folded to exactly one block, which deriveKey then uses unchanged.
			return deriveKey(tkey, new NFold("kerberos").fold(BLOCK_SIZE));
		} catch (GeneralSecurityException e) {
			throw new KrbCryptoException(e.toString(), true);
		}
	}

	/**
	 * DK(key, constant) of RFC 3961 5.1: the constant, n-folded to a block, encrypted again
	 * and again until the blocks fill a key.
	 */
	static byte[] deriveKey(byte[] key, byte[] constant) throws KrbCryptoException {
		// A constant that is already one block long is used as it is; the five-byte usage
		// constants are n-folded to 16 bytes.
		byte[] block = constant.length == BLOCK_SIZE ? constant : new NFold(constant).fold(BLOCK_SIZE);
		byte[] derived = new byte[key.length];
		try {
			Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			// Each round encrypts the previous block. A 32-byte key takes two rounds and a 16-byte
			// key takes one, and the last copy is cut to the bytes that remain.
			for (int copied = 0; copied < derived.length; copied += BLOCK_SIZE) {
				block = aes.doFinal(block);
				System.arraycopy(block, 0, derived, copied, Math.min(BLOCK_SIZE, derived.length - copied));
			}
		} catch (GeneralSecurityException e) {
			throw new KrbCryptoException(e.toString(), true);
		}
		return derived;
	}

	/**
	 * Returns HMAC-SHA1 of the data, truncated to 96 bits.
	 */
	public static byte[] hmac(byte[] key, byte[] data) throws KrbCryptoException {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			return Arrays.copyOf(mac.doFinal(data), HMAC_SIZE);
		} catch (GeneralSecurityException e) {
			throw new KrbCryptoException(e.toString(), true);
		}
	}

	private static byte[] usageConstant(int usage, byte kind) {
		// Usage 2 with the ENCRYPTION byte gives 00 00 00 02 AA.
		return new byte[] {(byte) (usage >>> 24), (byte) (usage >>> 16), (byte) (usage >>> 8), (byte) usage, kind};
	}

	private static byte[] aesCts(byte[] key, byte[] iv, byte[] data, int mode) throws KrbCryptoException {
		try {
			Cipher cipher = Cipher.getInstance("AES/CTS/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "AES"),
				new IvParameterSpec(iv == null ? new byte[BLOCK_SIZE] : iv));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new KrbCryptoException(e.toString(), true);
		}
	}
}
