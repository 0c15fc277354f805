package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CryptoUtil;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.ietf.jgss.GSSException;

/**
 * The SGN_CKSUM of an RFC 1964 MIC token over its header and the data: for DES keys the DES MAC
 * of the MD5 hash, for DES3 keys HMAC-SHA1 with the derived checksum key of the usage, for
 * RC4-HMAC keys the HMAC-MD5 signature of RFC 4757 7.2.
 */
class Crypter {

	/** The RFC 4757 message type of MIC signatures. */
	private static final int RC4_MIC_SALT = 15;

	private final byte[] input;

	private final EncryptionKey key;

	private final int usage;

	private byte[] checksum;

	/**
	 * @param withHeader true: the header, which comes before the data, is covered too
	 */
	Crypter(byte[] header, byte[] data, EncryptionKey key, int usage, boolean withHeader) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (withHeader) {
			out.write(header, 0, header.length);
		}
		out.write(data, 0, data.length);
		this.input = out.toByteArray();
		this.key = key;
		this.usage = usage;
	}

	/**
	 * Computes the checksum and returns it.
	 */
	byte[] encrypt() throws GSSException {
		try {
			int eType = key.getEType();
			if (eType == 16) {
				byte[] constant = {(byte) (usage >>> 24), (byte) (usage >>> 16), (byte) (usage >>> 8), (byte) usage,
					Des3EType.KD_CHECKSUM};
				Mac mac = Mac.getInstance("HmacSHA1");
				checksum = CryptoUtil.hmac(mac, Des3EType.deriveKey(key.getBytes(), constant), input);
			} else if (EncryptedData.isRc4HMacEncType(eType)) {
				Mac mac = Mac.getInstance("HmacMD5");
				byte[] signingKey = CryptoUtil.hmac(mac, key.getBytes(), CryptoUtil.SIGNING_LABEL);
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				md5.update(CryptoUtil.usageSalt(RC4_MIC_SALT));
				checksum = Arrays.copyOf(CryptoUtil.hmac(mac, signingKey, md5.digest(input)), 8);
			} else {
				Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
				des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "DES"), new IvParameterSpec(new byte[8]));
				byte[] mac = des.doFinal(MessageDigest.getInstance("MD5").digest(input));
				checksum = Arrays.copyOfRange(mac, mac.length - 8, mac.length);
			}
			return checksum;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, e.toString());
			return null;
		}
	}

	/**
	 * Computes the checksum of a received token's header and data, for verify.
	 */
	Crypter decrypt() throws GSSException {
		encrypt();
		return this;
	}

	boolean verify(byte[] expected) {
		return MessageDigest.isEqual(checksum, expected);
	}
}
