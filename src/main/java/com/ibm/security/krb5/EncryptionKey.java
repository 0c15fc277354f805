package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.krb5.internal.crypto.MessageDecryptor;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;

/**
 * A Kerberos key (RFC 4120 5.2.9): its encryption type, its bytes and, where known, its version.
 */
public class EncryptionKey {

	private static final int KDC_ERR_ETYPE_NOSUPP = 14;

	private final int keyType;

	private final byte[] keyValue;

	private final Integer kvno;

	public EncryptionKey(byte[] keyValue, int keyType, Integer kvno) {
		this.keyValue = keyValue.clone();
		this.keyType = keyType;
		this.kvno = kvno;
	}

	public EncryptionKey(int keyType, byte[] keyValue) {
		this(keyValue, keyType, null);
	}

	/**
	 * Reads an EncryptionKey from the stream.
	 */
	public EncryptionKey(DerInputStream in) throws IOException {
		int type = 0;
		byte[] value = null;
		DerInputStream fields = in.getDerValue().getData();
		while (fields.available() > 0) {
			DerValue field = fields.getDerValue();
			if (field.getTagNumber() == 0) {
				type = field.getData().getInteger();
			} else if (field.getTagNumber() == 1) {
				value = field.getData().getOctetString();
			}
		}
		if (value == null) {
			throw new IOException("EncryptionKey without keyvalue");
		}
		keyType = type;
		keyValue = value;
		kvno = null;
	}

	/**
	 * Makes the key of a password for an encryption type (RFC 3961 string-to-key).
	 *
	 * @param s2kParams the type's string-to-key parameters, or null for its defaults
	 */
	public static EncryptionKey acquireSecretKey(char[] password, String salt, int eType, byte[] s2kParams)
		throws KrbException {
		switch (eType) {
		case 16:
			return new EncryptionKey(Des3EType.stringToKey(new String(password), salt), eType, null);
		case 17:
		case 18:
			return new EncryptionKey(MessageDecryptor.stringToKey(password, salt, s2kParams,
				new MessageDecryptor(eType).keySize()), eType, null);
		default:
			throw new KdcErrException(KDC_ERR_ETYPE_NOSUPP);
		}
	}

	/**
	 * Returns the first of the keys that has the encryption type, or null.
	 */
	public static EncryptionKey findKey(int eType, EncryptionKey[] keys) {
		for (EncryptionKey key : keys) {
			if (key.keyType == eType) {
				return key;
			}
		}
		return null;
	}

	@Override
	public Object clone() {
		return new EncryptionKey(keyValue, keyType, kvno);
	}

	/**
	 * Overwrites the key bytes.
	 */
	public void destroy() {
		Arrays.fill(keyValue, (byte) 0);
	}

	public int getEType() {
		return keyType;
	}

	public int getKeyType() {
		return keyType;
	}

	public Integer getKeyVersionNumber() {
		return kvno;
	}

	public byte[] getBytes() {
		return keyValue.clone();
	}

	public byte[] asn1Encode() throws IOException {
		return new DerOutputStream()
			.putTagged(0, new DerOutputStream().putInteger(keyType).toByteArray())
			.putTagged(1, new DerOutputStream().putOctetString(keyValue).toByteArray())
			.wrap((byte) 0x30);
	}
}
