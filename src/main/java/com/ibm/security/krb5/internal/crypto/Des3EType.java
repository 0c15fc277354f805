/*
 * Encrypts and decrypts Kerberos data with a 24-byte base key and a key usage number, deriving a
 * separate cipher key and MAC key from both for every call. encrypt prepends an 8-byte confounder,
 * zero-pads to whole 8-byte blocks, encrypts through des3encrypt and appends the 20-byte MAC that
 * hmacSha1 computes over the padded plaintext. decrypt reverses this: it splits off the MAC,
 * decrypts, recomputes and compares the MAC, then strips the confounder. deriveKey and makeKey
 * turn a base key and a constant into a new 24-byte key, and stringToKey uses the same path from a
 * password. decrypt stores its plaintext in an instance field that decryptedData returns, so
 * decryptedData must be called after decrypt on the same instance.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.CharsetSupport;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements the DES3-CBC-HMAC_SHA1-KD encryption type.
 */

public final class Des3EType extends EncryptionKeyTypes {


    // key usage numbers

    public static final int KD_AS_REQ_PA_ENC_TS = 1;

    /**
     * These usage values are meant for the usage argument of encrypt and decrypt, which writes
     * them big-endian into the first four bytes of the key derivation constant.
     */
    public static final int KD_KDC_REP_TICKET = 2;

    public static final int KD_AS_REP_ENCPART = 3;

    public static final int KD_TGS_REQ_AD_SESSKEY = 4;

    public static final int KD_TGS_REQ_AD_SUBKEY = 5;

    public static final int KD_TGS_REQ_AUTH_CKSUM = 6;

    public static final int KD_TGS_REQ_AUTH = 7;

    public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;

    public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;

    public static final int KD_AP_REQ_AUTH_CKSUM = 10;

    public static final int KD_AP_REQ_AUTH = 11;

    public static final int KD_AP_REP_ENCPART = 12;

    public static final int KD_KRB_PRIV_ENCPART = 13;

    public static final int KD_KRB_CRED_ENCPART = 14;

    public static final int KD_KRB_SAFE_CKSUM = 15;

    public static final int KD_APP_DATA_ENCRYPT = 16;

    public static final int KD_APP_DATA_CKSUM = 17;

    public static final int KD_KRB_ERROR_CKSUM = 18;

    public static final int KD_AD_KDCISSUED_CKSUM = 19;

    public static final int KD_AD_MTE = 20;

    public static final int KD_AD_ITE = 21;

    public static final int KD_GSS_DES_WRAP = 22;

    public static final int KD_GSS_DES_MIC = 23;

    public static final int KD_GSS_DES_SEQ = 24;

    // Constants used in key derivation
    public static final byte KD_CHECKSUM = (byte) 0x99;

    /**
     * Written into the fifth byte of the derivation constant to derive the cipher key, while
     * KD_INTEGRITY there derives the MAC key, so the two keys differ for the same usage.
     */
    public static final byte KD_ENCRYPTION = (byte) 0xAA;

    public static final byte KD_INTEGRITY = (byte) 0x55;

    // Protocol constants
    public static final int KEY_SIZE = 24;

    /**
     * 21 bytes is three groups of 7, which makeKey widens to three 8-byte groups to give KEY_SIZE
     * 24.
     */
    public static final int NFOLD_SIZE = 21;

    public static final int BLOCK_SIZE = 8;

    /**
     * Length of the MAC appended by encrypt; decrypt rejects input shorter than this.
     */
    public static final int SHA1_DIGEST_SIZE = 20;

    private static final byte[] KERBEROS = new byte[]{};

    /**
     * Used wherever a caller passes a null IV; nothing in this class writes into it.
     */
    private static final byte[] ZERO_IV = {0, 0, 0, 0, 0, 0, 0, 0};

    private static String DES3 = decode("");

    // Message strings, stored obfuscated and decoded at class load
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")};


    /**
     * Holds the plaintext of the last successful decrypt on this instance; it stays null until
     * then and keeps its old value when a decrypt fails.
     */
    private byte[] decrypted = null;

    /*
     * Decodes a stored string by XOR-ing each character with a
     * repeating five-value key.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask depends on the position modulo 5, so the sixth character uses the same mask
            // as the first.
            switch (i % 5) {
                case 0:
                    mask = 54;
                    break;
                case 1:
                    mask = 7;
                    break;
                case 2:
                    mask = 104;
                    break;
                case 3:
                    mask = 75;
                    break;
                default:
                    mask = 18;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning returns the shared canonical instance for equal results.
        return new String(chars).intern();
    }

    @Override
    public int eType() {
        return 16;
    }

    @Override
    public final byte[] decryptedData(byte[] in) {
        // The argument is ignored; the result comes only from the field that decrypt sets.
        return decrypted;
    }

    @Override
    public int confounderSize() {
        // Matches the 8 bytes that encrypt places before the plaintext and decrypt removes.
        return 8;
    }

    @Override
    public int minimumPadSize() {
        // encrypt adds padding only when the length is not already a multiple of BLOCK_SIZE, so no
        // minimum applies.
        return 0;
    }

    @Override
    public int blockSize() {
        return BLOCK_SIZE;
    }

    @Override
    public byte[] calculateChecksum(byte[] baseKey, int usage)
            throws KrbCryptoException {
        return null;
    }

    @Override
    public int checksumSize() {
        return -1;
    }

    @Override
    public int checksumType() {
        return -1;
    }

    @Override
    public int keyType() {
        return 16;
    }

    @Override
    public int keySize() {
        return KEY_SIZE;
    }

    // unsupported

    @Override
    public final byte[] encrypt(byte[] data, byte[] key, byte[] iv)
            throws KrbCryptoException {
        // The variants without a usage number are rejected, since every key used here is derived
        // from a usage.
        I18NException.throwUnsupportedOperationException(strings[15]);
        return null;
    }

    @Override
    public final void decrypt(byte[] data, byte[] key, byte[] iv)
            throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[48]);
    }

    @Override
    public final byte[] encrypt(byte[] data, byte[] key)
            throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[22]);
        return null;
    }

    @Override
    public final void decrypt(byte[] data, byte[] key)
            throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[14]);
    }

    @Override
    public final void decrypt(byte[] data, byte[] key, int usage)
            throws KrbApErrException, KrbCryptoException {
        // A null IV is replaced by ZERO_IV in the four-argument form.
        decrypt(data, key, null, usage);
    }

    @Override
    public final void decrypt(byte[] data, byte[] key, byte[] iv, int usage)
            throws KrbApErrException, KrbCryptoException {
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            new Krb5Debug(strings[38] + Thread.currentThread().getName()
                    + strings[46]).out(Krb5Debug.CRYPTO,
                    DES3 + strings[45] + usage);
        }

        // check inputs
        checkInputs(data, key, iv, usage);
        // Input shorter than the MAC cannot be split into ciphertext and MAC.
        if (data.length < SHA1_DIGEST_SIZE) {
            I18NException.throwIllegalArgumentException(strings[36]);
        }
        if (iv == null)
            iv = ZERO_IV;
        byte[] usageKey = null;
        byte[] usageChecksumKey = null;
        try {
            // generate keys
            byte[] usageBytes = new byte[5];
            // Only the first four bytes are filled; the fifth is set just before each derivation.
            // For usage 2 the constant becomes 00 00 00 02 AA for the cipher key and 00 00 00 02
            // 55 for the MAC key.
            intToBytesMSBF(usage, usageBytes);

            // split data into ciphertext and checksum
            int clen = data.length - SHA1_DIGEST_SIZE;
            byte[] ciphertext = new byte[clen];
            System.arraycopy(data, 0, ciphertext, 0, clen);

            usageBytes[usageBytes.length - 1] = KD_ENCRYPTION;
            usageKey = deriveKey(key, usageBytes);
            byte[] plainData = des3encrypt(ciphertext, iv, usageKey,
                    Cipher.DECRYPT_MODE);

            // check checksum
            byte[] checksum = new byte[SHA1_DIGEST_SIZE];
            System.arraycopy(data, clen, checksum, 0, SHA1_DIGEST_SIZE);

            usageBytes[usageBytes.length - 1] = KD_INTEGRITY;
            usageChecksumKey = deriveKey(key, usageBytes);
            // The MAC covers the decrypted confounder, data and padding, the same bytes encrypt
            // fed to hmacSha1.
            byte[] calculatedChecksum = hmacSha1(plainData, usageChecksumKey);

            if (!Arrays.equals(calculatedChecksum, checksum)) {
                if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                    Krb5Debug krbdbg = new Krb5Debug(strings[41]
                            + Thread.currentThread().getName() + strings[43]);
                    krbdbg.out(Krb5Debug.CRYPTO, DES3 + strings[40]);
                    HexDumpEncoder enc = new HexDumpEncoder();
                    krbdbg.out(Krb5Debug.CRYPTO,
                            DES3 + strings[37] + enc.encodeBuffer(checksum));
                }
                // The confounder is stripped only after the MAC matches, so no plaintext is kept
                // on a mismatch.
                throw new KrbApErrException(31);
            }

            // strip off confounder
            if (plainData.length < 8) {
                throw new KrbApErrException(31,
                        strings[42], null);
            }
            // Only the confounder is removed; any zero padding added by encrypt stays. A 13-byte
            // message encrypted earlier comes back as 16 bytes.
            byte[] temp = new byte[plainData.length - 8];
            System.arraycopy(plainData, 8, temp, 0, temp.length);

            decrypted = temp;
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug krbdbg = new Krb5Debug(strings[47]
                        + Thread.currentThread().getName() + strings[39]);
                krbdbg.out(Krb5Debug.CRYPTO, DES3 + strings[44]);
                krbdbg.out(Krb5Debug.CRYPTO, decrypted);
            }
        } catch (KrbCryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            // Each derived key is zeroed whether the call succeeds or fails; the null checks cover
            // a failure before a key was assigned.
            if (usageKey != null) {
                Arrays.fill(usageKey, (byte) 0);
            }
            if (usageChecksumKey != null) {
                Arrays.fill(usageChecksumKey, (byte) 0);
            }
        }
    }


    @Override
    public final byte[] encrypt(byte[] data, byte[] key, int usage)
            throws KrbCryptoException {
        // A null IV is replaced by ZERO_IV in the four-argument form.
        return encrypt(data, key, null, usage);

    }

    @Override
    public final byte[] encrypt(byte[] data, byte[] key, byte[] iv, int usage)
            throws KrbCryptoException {
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            new Krb5Debug(strings[5] + Thread.currentThread().getName()
                    + strings[4]).out(Krb5Debug.CRYPTO,
                    DES3 + strings[2] + usage);
        }

        checkInputs(data, key, iv, usage);
        if (iv == null)
            iv = ZERO_IV;
        byte[] out;
        byte[] usageKey = null;
        byte[] usageChecksumKey = null;
        try {

            // generate key for encryption operation
            byte[] usageBytes = new byte[5];
            // Both keys come from one 5-byte buffer: the usage fills bytes 0 to 3 and only the
            // fifth byte changes between the two derivations.
            intToBytesMSBF(usage, usageBytes);
            usageBytes[usageBytes.length - 1] = KD_ENCRYPTION;
            usageKey = deriveKey(key, usageBytes);

            // generate key for checksum operation
            usageBytes[usageBytes.length - 1] = KD_INTEGRITY;
            usageChecksumKey = deriveKey(key, usageBytes);

            // compute padding length
            int paddingLength = 0;
            // Pads the data alone, not the confounder, which is already one block. For 13 bytes, n
            // is 5 and paddingLength is 3, so temp holds 8 + 13 + 3 = 24 bytes.
            int n = data.length % BLOCK_SIZE;
            if (n != 0) {
                paddingLength = BLOCK_SIZE - n;
            }

            // generate confounder
            byte[] confounder = RandomBytes.generate(8);
            byte[] temp = new byte[confounder.length + data.length
                    + paddingLength];
            // concatenate confounder and plaintext
            System.arraycopy(confounder, 0, temp, 0, confounder.length);
            System.arraycopy(data, 0, temp, confounder.length, data.length);
            // pad with 0s
            if (paddingLength != 0) {
                Arrays.fill(temp, confounder.length + data.length,
                        temp.length, (byte) 0);
            }

            byte[] plainData = temp;
            byte[] ciphertext = des3encrypt(plainData, iv, usageKey,
                    Cipher.ENCRYPT_MODE);
            // The MAC is taken over the padded plaintext, not the ciphertext, so decrypt must
            // decrypt before it can check it.
            byte[] checksum = hmacSha1(plainData, usageChecksumKey);

            // generate output
            out = new byte[ciphertext.length + checksum.length];
            System.arraycopy(ciphertext, 0, out, 0, ciphertext.length);
            System.arraycopy(checksum, 0, out, ciphertext.length,
                    checksum.length);

            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug krbdbg = new Krb5Debug(strings[0]
                        + Thread.currentThread().getName() + strings[1]);
                krbdbg.out(Krb5Debug.CRYPTO, DES3 + strings[3]);
                krbdbg.out(Krb5Debug.CRYPTO, out);
            }
        } catch (KrbCryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            if (usageKey != null) {
                Arrays.fill(usageKey, (byte) 0);
            }
            if (usageChecksumKey != null) {
                Arrays.fill(usageChecksumKey, (byte) 0);
            }
        }
        return out;
    }

    // private methods

    private void checkInputs(byte[] data, byte[] key, byte[] iv, int usage) {
        // Data and key must be non-null and the key exactly 24 bytes; a null IV is allowed and an
        // IV that is given must be exactly 8 bytes.
        if (data == null) {
            I18NException.throwIllegalArgumentException(strings[29]);
        }
        if (key == null) {
            I18NException.throwIllegalArgumentException(strings[28]);
        }
        if (key.length != KEY_SIZE)
            I18NException.throwIllegalArgumentException(strings[26],
                    new Integer[]{new Integer(KEY_SIZE), new Integer(key.length)});
        if (iv != null && iv.length != BLOCK_SIZE)
            I18NException.throwIllegalArgumentException(strings[27],
                    new Integer[]{new Integer(BLOCK_SIZE), new Integer(iv.length)});
    }

    public static final byte[] des3encrypt(byte[] in, byte[] iv, byte[] key,
                                           int mode) throws KrbCryptoException {
        try {
            // A new Cipher is created and initialised on each call, so no cipher state carries
            // over between calls.
            Cipher cipher = Cipher.getInstance(strings[10]);
            SecretKeySpec secretKey = new SecretKeySpec(key, strings[13]);
            // deriveKey passes a null IV here, so its block encryptions always start from ZERO_IV.
            if (iv == null)
                iv = ZERO_IV;
            IvParameterSpec ivps = new IvParameterSpec(iv);

            cipher.init(mode, secretKey, ivps, new SecureRandom());
            // doFinal processes the whole input in one call, so the output length follows the
            // input length.
            byte[] out = cipher.doFinal(in);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug krbdbg = new Krb5Debug(strings[11]
                        + Thread.currentThread().getName() + strings[9]);
                krbdbg.out(Krb5Debug.CRYPTO, DES3 + strings[12]);
                krbdbg.out(Krb5Debug.CRYPTO, out);
            }
            return out;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /*
     * Computes the checksum of the given data using the given key.
     */
    static final byte[] hmacSha1(byte[] data, byte[] key)
            throws KrbCryptoException {
        byte[] digest = null;


        try {
            // setup hmac
            Mac hmac = Mac.getInstance(strings[20]);
            SecretKeySpec macKey = new SecretKeySpec(key,
                    strings[21]);
            hmac.init(macKey);

            // generate checksum
            hmac.update(data);
            digest = hmac.doFinal();
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }

        // check result
        if (digest.length != SHA1_DIGEST_SIZE) {
            throw new KrbCryptoException(strings[19], new Integer[]{
                    new Integer(digest.length),
                    new Integer(SHA1_DIGEST_SIZE)});

        }
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug krbdbg = new Krb5Debug(strings[18]
                    + Thread.currentThread().getName() + strings[16]);
            krbdbg.out(Krb5Debug.CRYPTO, DES3 + strings[17]);
            krbdbg.out(Krb5Debug.CRYPTO, digest);
        }

        return digest;
    }

    /**
     * Writes the 32-bit value big-endian into out[0..3] and leaves later bytes untouched; out must
     * hold at least four bytes. Usage 258 gives 00 00 01 02.
     */
    final static void intToBytesMSBF(int i, byte[] out) {
        out[0] = (byte) (i >>> 24);
        out[1] = (byte) (i >>> 16);
        out[2] = (byte) (i >>> 8);
        out[3] = (byte) i;
    }

    /**
     * Returns a new 4-byte big-endian array for the int form of deriveKey.
     */
    private final static byte[] intToBytesMSBF(int i) {
        byte[] result = new byte[4];
        result[0] = (byte) (i >>> 24);
        result[1] = (byte) (i >>> 16);
        result[2] = (byte) (i >>> 8);
        result[3] = (byte) i;
        return result;
    }

    public static final byte[] stringToKey(String pass) throws KrbCryptoException {
        if (pass == null) {
            I18NException.throwIllegalArgumentException(strings[6]);
        }

        // The password is folded by NFold to 21 bytes, widened by makeKey to 24, then passed
        // through deriveKey with the KERBEROS constant.
        return deriveKey(makeKey(new NFold(pass).fold(NFOLD_SIZE)), KERBEROS);
    }

    public static final byte[] stringToKey(String pass, String salt)
            throws KrbCryptoException {
        // The salt is appended directly to the password with no separator; a null salt uses the
        // password alone.
        if (salt != null) {
            return stringToKey(pass + salt);
        }
        return stringToKey(pass);
    }

    public static final byte[] deriveKey(byte[] input, String constant)
            throws KrbCryptoException {
        if (constant == null) {
            I18NException.throwIllegalArgumentException(strings[25]);
        }
        byte[] target = null;
        try {
            String encoding = null;
            // CharsetSupport.isSupported decides which encoding name is used to turn the constant
            // into bytes.
            if (CharsetSupport.isSupported())
                encoding = strings[23];
            else
                encoding = strings[24];
            target = constant.getBytes(encoding);
        } catch (Exception e) {
            // If that encoding fails, the platform default charset is used instead, so the call
            // falls back rather than throwing.
            target = constant.getBytes();
        }
        return deriveKey(input, target);
    }

    public static final byte[] deriveKey(byte[] input, int constant)
            throws KrbCryptoException {
        // A 4-byte constant is never BLOCK_SIZE long, so it always goes through NFold in the
        // byte-array form.
        return deriveKey(input, intToBytesMSBF(constant));

    }

    public static final byte[] deriveKey(byte[] input, byte[] constant)
            throws KrbCryptoException {
        if (input == null)
            I18NException.throwIllegalArgumentException(strings[30]);
        if (constant == null)
            I18NException.throwIllegalArgumentException(strings[32]);

        // The base key must already be a full 24-byte key; stringToKey meets this by calling
        // makeKey first.
        if (input.length != KEY_SIZE)
            I18NException.throwIllegalArgumentException(strings[31],
                    new Integer[]{new Integer(KEY_SIZE), new Integer(input.length)});

        byte[] encrBlock = null;
        byte[] rawkey = new byte[NFOLD_SIZE];
        byte[] cipherState;

        // if constant.length is the block size (8), then just set the initial
        // cipherState to constant
        // else, do the NFold.
        if (constant.length == BLOCK_SIZE) {
            // A 5-byte usage constant from encrypt or decrypt takes the NFold branch, while an
            // 8-byte constant is used as it is.
            cipherState = new byte[BLOCK_SIZE];
            System.arraycopy(constant, 0, cipherState, 0, BLOCK_SIZE);
        } else {
            NFold nfold = new NFold(constant);
            cipherState = nfold.fold(BLOCK_SIZE);
        }

        // loop, encrypting the blocks, until we have "enough"
        for (int copied = 0; copied < NFOLD_SIZE; copied += BLOCK_SIZE) {
            // Each block is encrypted under the base key and then becomes the input to the next
            // encryption. The trace is: copied 0 takes 8 bytes, copied 8 takes 8 more, copied 16
            // takes the last 5 and breaks, so three encryptions fill the 21 bytes.
            encrBlock = des3encrypt(cipherState, null, input,
                    Cipher.ENCRYPT_MODE);

            // The last block is copied only in part, leaving exactly NFOLD_SIZE bytes.
            if ((NFOLD_SIZE - copied) > BLOCK_SIZE) {
                System.arraycopy(encrBlock, 0, rawkey, copied, BLOCK_SIZE);
            } else {
                System.arraycopy(encrBlock, 0, rawkey, copied,
                        (NFOLD_SIZE - copied));
                break;
            }

            // copy over the cipherState to get ready for the next block
            System.arraycopy(encrBlock, 0, cipherState, 0, BLOCK_SIZE);
        }

        // The block buffers are zeroed once the raw bytes are taken; rawkey itself is not cleared
        // here.
        Arrays.fill(cipherState, (byte) 0);
        Arrays.fill(encrBlock, (byte) 0);

        // The 21 raw bytes are widened into the 24-byte key that is returned.
        byte[] result = makeKey(rawkey);

        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug krbdbg = new Krb5Debug(strings[33]
                    + Thread.currentThread().getName() + strings[34]);
            krbdbg.out(Krb5Debug.CRYPTO, DES3 + strings[35]);
            krbdbg.out(Krb5Debug.CRYPTO, result);
        }

        return result;
    }

    /*
     * creates a des-3 EDE key from a 21 byte array
     *
     * each 7 bytes is expanded to an 8-byte des key,
     * then the three keys are stringed
     * together to make 24-bytes
     */

    private static final byte[] makeKey(byte[] b21) {

        // Only an array of exactly 21 bytes is accepted.
        if (b21 == null) {
            I18NException.throwIllegalArgumentException(strings[8]);
        }

        if (b21.length != NFOLD_SIZE) {
            I18NException.throwIllegalArgumentException(strings[7], new Integer[]{new Integer(b21.length),
                    new Integer(NFOLD_SIZE)});
        }

        byte[] three_des_key = new byte[KEY_SIZE];

        // for each 7 bytes in the input, we want to add 1 byte forward
        // to a total of 3 output groupings of 8 bytes.
        // Then, we call DesKeyParity on each 8-byte group.

        for (int i = 0; i < 3; i++) {
            // Group i takes input bytes 7i to 7i+6 into key bytes 8i to 8i+6, so group 1 reads
            // bytes 7 to 13 into 8 to 14.
            System.arraycopy(b21, i * 7, three_des_key, i * 8, 7);

            // now, adjust the last byte (the "spare" byte) with
            // correct parity
            byte sparebyte =
                    (byte) (((three_des_key[i * 8] & 0xFF & 0x01) << 1) // add
                            // 1st
                            // byte's
                            // 1st
                            // bit
                            | ((three_des_key[(i * 8) + 1] & 0xFF & 0x01) << 2)
                            | ((three_des_key[(i * 8) + 2] & 0xFF & 0x01) << 3)
                            | ((three_des_key[(i * 8) + 3] & 0xFF & 0x01) << 4)
                            | ((three_des_key[(i * 8) + 4] & 0xFF & 0x01) << 5)
                            | ((three_des_key[(i * 8) + 5] & 0xFF & 0x01) << 6)
                            | ((three_des_key[(i * 8) + 6] & 0xFF & 0x01) << 7));

            // The eighth byte collects the lowest bit of each of the seven copied bytes, shifted
            // to bits 1 to 7. Low bits of 1,0,1,0,0,0,1 give (1<<1)|(1<<3)|(1<<7) = 0x8A.
            three_des_key[(i * 8) + 7] = sparebyte;
            // DesKeyParity.setParity is applied to the finished 8-byte group at its offset before
            // the next group is built.
            DesKeyParity.setParity(three_des_key, i * 8);
        }

        return three_des_key;
    }

}
