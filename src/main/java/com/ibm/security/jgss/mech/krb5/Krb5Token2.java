/*
 * Wraps the Kerberos message carried inside a GSS token: an AP-REQ, AP-REP or KRB-ERROR, which
 * goes on the wire after a two-byte token id. A token of type 1 is serialized by toToken, which
 * either encodes a supplied AP-REQ or builds one from credentials. When it builds one, it puts a
 * GSS checksum (length, channel binding hash, flags, optional delegated KRB-CRED) into a fresh
 * authenticator. A token of type 2 holds a copy of raw inner bytes, and copy reads their token id
 * to produce a type 3 token holding the decoded message. parse reads the same checksum layout that
 * buildChecksumInput writes, filling payload, flags and krbCred for the type 3 getters, while
 * state records which message the object holds and gates the accessors.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;

/**
 * Each constructor accepts tokenType values 1 to 3, but the methods split them by role: toToken
 * requires 1, copy requires 2, and the getSeqNumber, getKrbCred and getPayload accessors require
 * 3.
 */
class Krb5Token2 extends Krb5Token {

    /**
     * Checksum type stored with the checksum bytes in the Checksum that toToken places in a built
     * authenticator.
     */
    public static final int GSS_CHECKSUM_TYPE = 0x8003;

    /**
     * Size of a checksum with no delegation: 4 length bytes + 16 hash bytes + 4 flag bytes = 24,
     * the smallest input parse accepts.
     */
    public static final int MIN_TOKEN_LENGTH = 24;

    /**
     * Width of the channel binding hash field; parse rejects any other declared length.
     */
    public static final int CHECKSUM_LENGTH = 16;

    /**
     * Second byte of every token id, so copy only matches ids whose second byte is zero.
     */
    static final byte RESERVED_BYTE = 0x00;

    /**
     * Token id of an AP-REQ.
     */
    public static final byte[] AP_REQ_ID = { (byte) 0x01, RESERVED_BYTE };

    /**
     * Token id of an AP-REP.
     */
    public static final byte[] AP_REP_ID = { (byte) 0x02, RESERVED_BYTE };

    /**
     * Token id of a KRB-ERROR.
     */
    public static final byte[] KRB_ERROR_ID = { (byte) 0x03, RESERVED_BYTE };

    /**
     * Number of id bytes that toToken writes in front of the encoded message and that copy strips
     * off before decoding.
     */
    public static final int TOKEN_ID_LENGTH = 2;

    /**
     * Object does not contain token.
     */
    static final int STATE_NONE = 0;

    /**
     * Object contains an AP-REQ.
     */
    static final int STATE_AP_REQ = 1;

    /**
     * Object contains an AP-REP.
     */
    static final int STATE_AP_REP = 2;

    /**
     * Object contains an KRB-ERROR.
     */
    static final int STATE_KRB_ERROR = 3;

    /**
     * Set by the AP-REP constructor; toToken and getApRep use it only while state is STATE_AP_REP.
     */
    private APRep apRep = null;

    /**
     * Either passed in or built and cached by toToken, so a second toToken call encodes the same
     * AP-REQ instead of building another.
     */
    private APReq apReq = null;

    /**
     * Set by the KRB-ERROR constructor; used only while state is STATE_KRB_ERROR.
     */
    private KRBError krbError = null;

    /**
     * Kept by reference from the raw-bytes constructor; the parsing paths work on innerBytes
     * instead.
     */
    private byte[] rawToken = null;

    /**
     * Stays STATE_NONE for tokens made from raw bytes, so those tokens fail every state-gated
     * accessor and toToken.
     */
    private int state = STATE_NONE;

    /**
     * These get set by the caller when an AP-REQ is to be built.
     */
    private APOptions apOptions = null;

    /**
     * One of 1, 2 or 3; any other value passed to a constructor is reported through I18NException
     * before the message fields are set.
     */
    private int tokenType;

    /**
     * Placed into a built authenticator as its sequence number.
     */
    private int seqNumber = 0;

    /**
     * When null, buildChecksumInput writes MD5ChannelBinding.zeroHash() in place of a computed
     * binding hash.
     */
    private MD5ChannelBinding authData = null;

    /**
     * Set by parse to the 16 checksum bytes; null until parse runs.
     */
    private byte[] payload = null;

    /**
     * Written little-endian into the checksum by buildChecksumInput and overwritten by parse with
     * the flags read from a checksum.
     */
    private int flags = 0;

    /**
     * When non-null, buildChecksumInput appends it as a delegation; parse sets it only if bytes
     * follow the 24-byte checksum.
     */
    private KRBCred krbCred = null;

    /**
     * Assigned only when toToken builds an AP-REQ, so getAuthenticator returns null for tokens
     * that were given a ready-made APReq.
     */
    private Authenticator authenticator = null;

    /**
     * Supplies the client principal and realm, the ticket and the ticket session key used to
     * encrypt the authenticator.
     */
    private Credentials credentials = null;

    /**
     * Private copy of the inner token, token id included, which copy splits into id and message.
     */
    private byte[] innerBytes = null;

    /**
     * Key placed in the authenticator of a built AP-REQ.
     */
    private EncryptionKey sessionKey = null;

    /**
     * Wraps an already decoded AP-REQ; copy uses this constructor with type 3 after decoding
     * AP-REQ bytes.
     */
    Krb5Token2(int messageType, APReq apReq) throws GSSException {
        switch (messageType) {
        case 1:
        case 2:
        case 3:
            this.tokenType = messageType;
            break;
        default:
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                messages[9], new Integer[] { new Integer(messageType) });
        }
        this.apReq = apReq;
        this.state = STATE_AP_REQ;
    }

    /**
     * Wraps an already decoded AP-REP; copy uses it with type 3.
     */
    Krb5Token2(int messageType, APRep apRep) throws GSSException {
        switch (messageType) {
        case 1:
        case 2:
        case 3:
            this.tokenType = messageType;
            break;
        default:
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                messages[22], new Integer[] { new Integer(messageType) });
        }
        this.apRep = apRep;
        this.state = STATE_AP_REP;
    }

    /**
     * Wraps an already decoded KRB-ERROR; copy uses it with type 3.
     */
    Krb5Token2(int messageType, KRBError krbError) throws GSSException {
        switch (messageType) {
        case 1:
        case 2:
        case 3:
            this.tokenType = messageType;
            break;
        default:
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                messages[17], new Integer[] { new Integer(messageType) });
        }
        this.krbError = krbError;
        this.state = STATE_KRB_ERROR;
    }

    /**
     * Creates a token whose AP-REQ is built from the given credentials.
     */
    Krb5Token2(int messageType, APOptions apOptions, Credentials credentials,
            int seqNumber, MD5ChannelBinding authData, int flags,
            KRBCred krbCred, EncryptionKey sessionKey) throws GSSException {
        switch (messageType) {
        case 1:
        case 2:
        case 3:
            this.tokenType = messageType;
            break;
        default:
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                messages[23], new Integer[] { new Integer(messageType) });
        }
        // State is AP_REQ even though apReq stays null, which makes toToken build the request from
        // these fields.
        this.state = STATE_AP_REQ;
        this.apOptions = apOptions;
        this.credentials = credentials;
        this.seqNumber = seqNumber;
        this.authData = authData;
        this.flags = flags;
        this.krbCred = krbCred;
        // Used as the authenticator's key, not for encryption; the authenticator itself is
        // encrypted with the ticket's session key.
        this.sessionKey = sessionKey;
    }

    /**
     * @param messageType
     *            -- type of the inner token
     * @param rawToken
     * @param offset
     *            -- position in rawToken to begin copying
     * @param length
     *            -- number of bytes of the inner token
     */
    Krb5Token2(int messageType, byte[] rawToken, int offset, int length)
            throws GSSException {
        switch (messageType) {
        case 1:
        case 2:
        case 3:
            this.tokenType = messageType;
            break;
        default:
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                messages[0], new Integer[] { new Integer(messageType) });
        }
        // Save details
        this.rawToken = rawToken;

        // Copying makes later changes to the caller's buffer invisible to copy; an offset plus
        // length beyond the array makes arraycopy throw before innerBytes is filled.
        this.innerBytes = new byte[length];

        System.arraycopy(rawToken, offset, innerBytes, 0, length);

    }

    /**
     * Serializes a type 1 token as the two id bytes followed by the ASN.1 encoding of the held
     * message.
     */
    @Override
    byte[] toToken() throws GSSException {
        if (tokenType != 1) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                messages[4], new Integer[] { new Integer(tokenType) });
        }
        byte[] messageType = null;
        byte[] messageBytes = null;

        try {
            if (state == STATE_AP_REQ) {
                messageType = AP_REQ_ID;
                if (apReq != null) {
                    messageBytes = apReq.asn1Encode();
                } else {
                    // The checksum must exist before the authenticator, which embeds it.
                    byte[] checksumInBytes = buildChecksumInput();

                    // One timestamp supplies both the authenticator time and its microseconds
                    // field, so the two stay consistent.
                    KerberosTime ctime = new KerberosTime(true);
                    Realm clientRealm = credentials.getClient().getRealm();
                    // Realm lookup order: the client principal's realm, then the configured
                    // default realm, then the server's realm; configuration errors are swallowed
                    // so the last fallback can apply.
                    if (clientRealm == null) {
                        try {
                            String defaultRealmName = Config.getInstance().getDefaultRealm();
                            clientRealm = new Realm(defaultRealmName);
                        } catch (RealmException rEx) {
                            // fall back to the server realm
                        } catch (KrbException kEx) {
                            // fall back to the server realm
                        }
                        if (clientRealm == null) {
                            clientRealm = credentials.getServer().getRealm();
                        }
                    }

                    // The authenticator carries the checksum, sessionKey as its key, seqNumber,
                    // and null as its last argument.
                    this.authenticator = new Authenticator(clientRealm,
                            credentials.getClient(),
                            new Checksum(checksumInBytes, GSS_CHECKSUM_TYPE),
                            ctime.getMicroSeconds(), ctime, sessionKey,
                            new Integer(seqNumber),
                            null);
                    // Encryption uses the ticket session key from the credentials, with the AP-REQ
                    // authenticator key usage.
                    EncryptionKey ticketKey = credentials.getSessionKey();

                    EncryptedData encAuthenticator;
                    if (EncryptedData.isDesEncType(ticketKey.getEType())) {
                        encAuthenticator = new EncryptedData(ticketKey, authenticator
                                .asn1Encode(),
                            Des3EType.KD_AP_REQ_AUTH);
                    } else {
                        encAuthenticator = new EncryptedData(ticketKey, authenticator
                                .asn1Encode(),
                            Des3EType.KD_AP_REQ_AUTH);
                    }

                    // Caching the built request in apReq means later calls skip the build and
                    // reuse this encoding.
                    apReq = new APReq(apOptions,
                            credentials.getTicket(),
                            encAuthenticator);
                    messageBytes = apReq.asn1Encode();
                }
            } else if (state == STATE_AP_REP && apRep != null) {
                messageType = AP_REP_ID;
                messageBytes = apRep.asn1Encode();
            } else if (state == STATE_KRB_ERROR && krbError != null) {
                messageType = KRB_ERROR_ID;
                messageBytes = krbError.asn1Encode();
            } else {
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messages[6], new Integer[] { new Integer(state) });
            }
            // Example: a 100-byte AP-REP encoding yields a 102-byte token starting 0x02 0x00.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(messageType, 0, TOKEN_ID_LENGTH);
            baos.write(messageBytes, 0, messageBytes.length);
            // Inner tokens have the leading token ID: AP_REQ, AP_REP, KRB_ERROR
            return baos.toByteArray();

        } catch (GSSException gsse) {
            // Rethrown unchanged so the generic Exception handler below does not rewrap it.
            throw gsse;
        } catch (KrbException krbe) {
            // Kerberos failures keep their return code as the GSS minor status.
            I18NException.throwGSSException(GSSException.FAILURE, krbe
                    .returnCode(), messages[5],
                new String[] { krbe.toString() });
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                messages[7],
                new String[] { e.toString() });
        }
        return null;
    }

    /**
     * Parses the stored inner token, which starts with its token id, into a
     * new token holding the AP-REQ, AP-REP or KRB-ERROR.
     */
    @Override
    Krb5Token copy() throws GSSException {
        // Only type 2 tokens hold innerBytes to parse; others are reported before any decoding.
        if (tokenType != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                messages[30], new Integer[] { new Integer(tokenType) });
        }

        Krb5Token token = null;
        try {
            byte[] messageType = new byte[TOKEN_ID_LENGTH];
            // If innerBytes is shorter than two bytes, the copy here or the negative array size
            // below throws and is reported as FAILURE by the generic handler.
            System.arraycopy(innerBytes, 0, messageType, 0, messageType.length);

            byte[] messageBytes = new byte[innerBytes.length - TOKEN_ID_LENGTH];
            System.arraycopy(innerBytes, TOKEN_ID_LENGTH, messageBytes, 0,
                messageBytes.length);

            // Arrays.equals compares contents, so both bytes must match; for example 0x02 0x00
            // selects the AP-REP decoder.
            if (Arrays.equals(messageType, AP_REQ_ID)) {
                token = new Krb5Token2(3, new APReq(
                        messageBytes));
            } else if (Arrays.equals(messageType, AP_REP_ID)) {
                token = new Krb5Token2(3, new APRep(
                        messageBytes));
            } else if (Arrays.equals(messageType, KRB_ERROR_ID)) {
                token = new Krb5Token2(3, new KRBError(
                        messageBytes));
            } else {
                // An unknown id is reported as DEFECTIVE_TOKEN with both bytes shown as
                // concatenated decimals; 0x05 0x01 appears as "51".
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                    messages[29],
                    new String[] { Byte.toString(messageType[0])
                            + Byte.toString(messageType[1]) });
            }
            return token;

        } catch (GSSException gsse) {
            throw gsse;
        } catch (KrbException krbe) {
            I18NException.throwGSSException(GSSException.FAILURE, krbe
                    .returnCode(), messages[28],
                new String[] { krbe.toString() });
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                messages[27],
                new String[] { e.toString() });
        }
        return null;
    }

    int getState() {
        return state;
    }

    /**
     * Each message getter returns its field only in the matching state and otherwise reports
     * UNAVAILABLE with the current state.
     */
    APRep getApRep() throws GSSException {
        if (state == STATE_AP_REP) {
            return apRep;
        }
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
            messages[21], new Integer[] { new Integer(state) });
        return null;
    }

    APReq getApReq() throws GSSException {
        if (state == STATE_AP_REQ) {
            return apReq;
        }
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
            messages[20], new Integer[] { new Integer(state) });
        return null;
    }

    KRBError getKrbError() throws GSSException {
        if (state == STATE_KRB_ERROR) {
            return krbError;
        }
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
            messages[18], new Integer[] { new Integer(state) });
        return null;
    }

    byte[] getUnsupportedField() throws GSSException {
        // Unconditionally reports UNAVAILABLE; no field is ever returned.
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
            messages[2], new String[] { messages[3] });
        return null;
    }

    /**
     * Builds the GSS checksum placed in the authenticator: checksum length,
     * channel binding hash, flags and an optional delegated KRB-CRED.
     */
    private byte[] buildChecksumInput() throws GSSException {
        // Without a KRB-CRED the result is 4 + 16 + 4 = 24 bytes, exactly MIN_TOKEN_LENGTH, which
        // parse treats as having no delegation.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] bytes = null;

            // Length of checksum -- always 16
            bytes = toLittleEndianBytes(CHECKSUM_LENGTH);
            baos.write(bytes, 0, bytes.length);

            // Channel bindings
            if (authData == null) {
                bytes = MD5ChannelBinding.zeroHash();
            } else {
                // marshal is called on the bindings before computeHash produces the bytes written
                // here.
                authData.marshal();
                bytes = authData.computeHash();
            }
            baos.write(bytes, 0, bytes.length);

            // Flags
            bytes = toLittleEndianBytes(flags);
            baos.write(bytes, 0, bytes.length);

            // Delegation tag
            if (krbCred != null) {
                // Delegation tag 1 in little-endian format
                bytes = toLittleEndianBytes(1, 2);
                // Tag 1 takes two little-endian bytes, matching the two bytes parse skips after
                // the flags.
                baos.write(bytes, 0, bytes.length);

                // The KRB-CRED is encoded once and the same bytes supply both the length field and
                // the body.
                bytes = krbCred.asn1Encode();

                // Length of KRB-CRED message
                byte[] kcredLength = toLittleEndianBytes(bytes.length, 2);
                // Only two bytes are written for the length, which parse reads back with
                // readLittleEndianInt(..., 2).
                baos.write(kcredLength, 0, 2);

                // KRB-CRED
                baos.write(bytes, 0, bytes.length);
            }
            return baos.toByteArray();

        } catch (GSSException gsse) {
            throw gsse;
        } catch (KrbException krbe) {
            I18NException.throwGSSException(GSSException.FAILURE, krbe
                    .returnCode(), messages[25],
                new String[] { krbe.toString() });
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                messages[24],
                new String[] { e.toString() });
        }
        return null;
    }

    /**
     * Parses a GSS checksum: checksum length, channel binding hash, flags and
     * an optional delegated KRB-CRED.
     */
    void parse(byte[] inBuf) throws GSSException {
        // Inputs shorter than the 24-byte checksum are rejected before any field is read.
        if (inBuf.length < MIN_TOKEN_LENGTH) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                messages[11],
                new Integer[] { new Integer(inBuf.length), new Integer(MIN_TOKEN_LENGTH) });
        }
        try {
            byte[] bytes = null;
            int offset = 0;

            // Checksum length is always 16
            int checksumLength = readLittleEndianInt(inBuf);
            // The leading four-byte length must be exactly 16; any other value is DEFECTIVE_TOKEN.
            if (checksumLength != CHECKSUM_LENGTH) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0,
                    messages[16]
                    + checksumLength + messages[13]
                    + CHECKSUM_LENGTH);
            }

            offset += 4;

            // <checksum>
            bytes = new byte[checksumLength];
            // Hash bytes occupy offsets 4 to 19 of the input.
            System.arraycopy(inBuf, offset, bytes, 0,
                bytes.length);
            this.payload = bytes;
            offset += checksumLength;

            // <flags>
            bytes = new byte[4];
            // Flags occupy offsets 20 to 23.
            System.arraycopy(inBuf, offset, bytes, 0,
                bytes.length);
            this.flags = readLittleEndianInt(bytes);
            offset += 4; // sizeof(int)

            /*
             * Check for KRB_CRED
             */
            byte[] kcredLengthBytes = null;
            // With exactly 24 bytes parse returns here and leaves krbCred unchanged.
            if (inBuf.length == MIN_TOKEN_LENGTH) {
                // No <KRB-CRED> follows
                return;
            }

            else {
                // 25 to 27 bytes cannot hold the two-byte tag and two-byte length, so they are
                // rejected.
                if (inBuf.length < 28) {
                    I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                        0, messages[14],
                        new Integer[] { new Integer(inBuf.length), new Integer(28) });
                }

                // <Delegation tag>
                offset += 2; // sizeof(short)

                // <Length of KRB-CRED msg>
                kcredLengthBytes = new byte[2];
                // The tag at offsets 24 to 25 is skipped without checking its value; the length is
                // read from offsets 26 to 27.
                System.arraycopy(inBuf, offset, kcredLengthBytes, 0,
                    kcredLengthBytes.length);
                int kcredLength = readLittleEndianInt(kcredLengthBytes, 2);
                offset += 2; // sizeof(short)
                // The declared length must equal everything after the 28-byte header; for example
                // a 128-byte input must declare 100.
                if (kcredLength != inBuf.length - MIN_TOKEN_LENGTH - 4) {
                    I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                        0, messages[15],
                        new Integer[] { new Integer(kcredLength), new Integer(inBuf.length - MIN_TOKEN_LENGTH - 4) });
                }

                // <KRB-CRED>
                bytes = new byte[kcredLength];
                System.arraycopy(inBuf, offset, bytes, 0,
                    bytes.length);
                // A malformed KRB-CRED surfaces as a KrbException, reported as FAILURE with its
                // return code.
                this.krbCred = new KRBCred(bytes);
            }
        } catch (GSSException gsse) {
            throw gsse;
        } catch (KrbException krbe) {
            I18NException.throwGSSException(GSSException.FAILURE, krbe
                    .returnCode(), messages[10],
                new String[] { krbe.toString() });
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                messages[12],
                new String[] { e.toString() });
        }
    }

    /**
     * Besides needing STATE_AP_REQ, this returns null unless toToken built the authenticator on
     * this object.
     */
    Authenticator getAuthenticator() throws GSSException {
        if (state != STATE_AP_REQ) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                messages[26], new Integer[] { new Integer(state) });
        }
        return this.authenticator;
    }

    /**
     * Permitted only for a type 3 token holding an AP-REQ; any other state or type is reported
     * with both values.
     */
    int getSeqNumber() throws GSSException {
        if (state == STATE_AP_REQ && tokenType == 3) {

        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                messages[19],
                new Integer[] { new Integer(state), new Integer(tokenType) });
        }
        return this.flags;
    }

    /**
     * Null unless parse found a delegation after the checksum, and available only on type 3 AP-REQ
     * tokens.
     */
    KRBCred getKrbCred() throws GSSException {
        if (state == STATE_AP_REQ && tokenType == 3) {

        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                messages[8],
                new Integer[] { new Integer(state), new Integer(tokenType) });
        }
        return this.krbCred;
    }

    /**
     * Null until parse has run; gated like the other type 3 accessors.
     */
    byte[] getPayload() throws GSSException {
        if (state == STATE_AP_REQ && tokenType == 3) {

        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                messages[1],
                new Integer[] { new Integer(state), new Integer(tokenType) });
        }
        return this.payload;
    }

    // NLS STRINGS
    private static final String[] messages = {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""),
    };

    /**
     * Reverses the XOR masking applied to the message table.
     */
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys chosen by its index modulo 5; for example
        // index 7 gives 7 % 5 = 2 and uses 41.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 72;
                break;
            case 1:
                key = 66;
                break;
            case 2:
                key = 41;
                break;
            case 3:
                key = 76;
                break;
            default:
                key = 14;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the canonical instance, so equal table entries share one String.
        return new String(chars).intern();
    }

}
