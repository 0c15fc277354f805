package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.crypto.EncryptionKeyTypes;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Encrypted data (RFC 4120 5.2.9): the encryption type, the key version if known and the
 * ciphertext of an RFC 3961 encryption with a key usage.
 */
public class EncryptedData {

	private final int eType;

	private final Integer kvno;

	private final byte[] cipher;

	/**
	 * Encrypts the data with the key for the key usage.
	 */
	public EncryptedData(EncryptionKey key, byte[] plain, int usage) throws KrbException {
		eType = key.getEType();
		kvno = key.getKeyVersionNumber();
		cipher = EncryptionKeyTypes.getInstance(eType).encrypt(plain, key.getBytes(), usage);
	}

	/**
	 * Encrypts the data with the key for the key usage, starting from the initial vector (null for zeros).
	 */
	public EncryptedData(EncryptionKey key, byte[] plain, byte[] iv, int usage) throws KrbException {
		eType = key.getEType();
		kvno = key.getKeyVersionNumber();
		cipher = EncryptionKeyTypes.getInstance(eType).encrypt(plain, key.getBytes(), iv, usage);
	}

	/**
	 * Reads an EncryptedData from the stream.
	 */
	public EncryptedData(DerInputStream in) throws IOException {
		int type = 0;
		Integer version = null;
		byte[] data = null;
		DerInputStream fields = in.getDerValue().getData();
		while (fields.available() > 0) {
			DerValue field = fields.getDerValue();
			switch (field.getTagNumber()) {
			case 0:
				type = field.getData().getInteger();
				break;
			case 1:
				version = field.getData().getInteger();
				break;
			case 2:
				data = field.getData().getOctetString();
				break;
			default:
				break;
			}
		}
		if (data == null) {
			throw new IOException("EncryptedData without cipher");
		}
		eType = type;
		kvno = version;
		cipher = data;
	}

	/**
	 * Decrypts with the key for the key usage; a wrong key, usage or ciphertext gives
	 * KrbApErrException 31.
	 */
	public byte[] decrypt(EncryptionKey key, int usage) throws KrbException {
		EncryptionKeyTypes type = EncryptionKeyTypes.getInstance(eType);
		type.decrypt(cipher, key.getBytes(), usage);
		return type.decryptedData(cipher);
	}

	/**
	 * Returns the DER value at the start of decrypted data, without the padding after it.
	 *
	 * @param encoded true when the data starts with a DER value
	 */
	public byte[] reset(byte[] data, boolean encoded) throws IOException {
		return encoded ? new DerInputStream(data).getDerValue().toByteArray() : data;
	}

	/**
	 * Returns true for the DES types des-cbc-crc (1), des-cbc-md4 (2) and des-cbc-md5 (3).
	 */
	public static boolean isDesEncType(int eType) {
		return eType >= 1 && eType <= 3;
	}

	/**
	 * Returns true for the RC4-HMAC types rc4-hmac (23) and rc4-hmac-exp (24).
	 */
	public static boolean isRc4HMacEncType(int eType) {
		return eType == 23 || eType == 24;
	}

	/** The ciphertext. */
	public byte[] getBytes() {
		return cipher.clone();
	}

	public int getEType() {
		return eType;
	}

	public byte[] asn1Encode() throws IOException {
		DerOutputStream fields = new DerOutputStream()
			.putTagged(0, new DerOutputStream().putInteger(eType).toByteArray());
		if (kvno != null) {
			fields.putTagged(1, new DerOutputStream().putInteger(kvno).toByteArray());
		}
		return fields.putTagged(2, new DerOutputStream().putOctetString(cipher).toByteArray())
			.wrap((byte) 0x30);
	}
}
