package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.krb5.internal.crypto.MessageDecryptor;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.security.MessageDigest;

/**
 * A checksum (RFC 4120 5.2.9). The keyed types are hmac-sha1-96-aes128 (15) and
 * hmac-sha1-96-aes256 (16) of RFC 3962.
 */
public class Checksum {

	/** The type of KRB-SAFE checksums: the keyed checksum type of the key's encryption type. */
	public static final int SAFECKSUMTYPE_DEFAULT = 0;

	private static final int KRB_SAFE_CKSUM = 15;

	private final int cksumType;

	private final byte[] checksum;

	/**
	 * Carries checksum bytes made elsewhere, such as the GSS checksum (type 0x8003) of RFC 4121.
	 */
	public Checksum(byte[] checksum, int type) {
		this.checksum = checksum.clone();
		this.cksumType = type;
	}

	/**
	 * Computes the keyed checksum of a KRB-SAFE body.
	 */
	public Checksum(int type, byte[] data, EncryptionKey key) throws KrbCryptoException {
		this(type, data, key, KRB_SAFE_CKSUM);
	}

	/**
	 * Computes the keyed checksum with the key for the key usage; SAFECKSUMTYPE_DEFAULT takes
	 * the checksum type of the key's encryption type.
	 */
	public Checksum(int type, byte[] data, EncryptionKey key, int usage) throws KrbCryptoException {
		cksumType = type == SAFECKSUMTYPE_DEFAULT ? new MessageDecryptor(key.getEType()).checksumType() : type;
		checksum = calculate(cksumType, data, key, usage);
	}

	/**
	 * Reads a Checksum from the stream.
	 */
	public Checksum(DerInputStream in) throws IOException {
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
			throw new IOException("Checksum without checksum");
		}
		cksumType = type;
		checksum = value;
	}

	private static byte[] calculate(int type, byte[] data, EncryptionKey key, int usage) throws KrbCryptoException {
		if (type != 15 && type != 16) {
			throw new KrbCryptoException("Unsupported checksum type " + type, true);
		}
		return MessageDecryptor.hmac(new MessageDecryptor(type + 2).calculateChecksum(key.getBytes(), usage), data);
	}

	/**
	 * Returns true when this is the keyed checksum of the KRB-SAFE body with the key.
	 */
	public boolean verifyKeyedChecksum(byte[] data, EncryptionKey key) throws KrbCryptoException {
		return MessageDigest.isEqual(checksum, calculate(cksumType, data, key, KRB_SAFE_CKSUM));
	}

	public byte[] asn1Encode() throws IOException {
		return new DerOutputStream()
			.putTagged(0, new DerOutputStream().putInteger(cksumType).toByteArray())
			.putTagged(1, new DerOutputStream().putOctetString(checksum).toByteArray())
			.wrap((byte) 0x30);
	}
}
