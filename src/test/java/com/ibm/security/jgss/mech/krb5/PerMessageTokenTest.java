/*
 * Round-trips per-message tokens under AES keys derived from one password: MIC tokens through
 * Krb5WrapToken, wrap tokens through WrapToken3, the streaming KrbWrapStreamToken and
 * Krb5WrapToken4, and sequence numbers through both codecs. Each case also flips one bit of the
 * data or token and checks the major code of the resulting GSSException.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.util.function.IntFunction;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;

class PerMessageTokenTest {

    private static final byte[] DATA = "the message of the token".getBytes();

    private static EncryptionKey key(int eType) throws Exception {
        return EncryptionKey.acquireSecretKey("secret".toCharArray(), "EXAMPLE.COMalice", eType, null);
    }

    /**
     * Flips the lowest bit of one byte in a copy, so shared input such as DATA stays intact for
     * later rounds.
     */
    private static byte[] changed(byte[] bytes, int at) {
        byte[] copy = bytes.clone();
        copy[at] ^= 1;
        return copy;
    }

    private static int major(Executable action) {
        return assertThrows(GSSException.class, action::run).getMajor();
    }

    /**
     * Its run may throw any checked exception, so major can take lambdas that call token methods
     * directly.
     */
    interface Executable {
        void run() throws Exception;
    }

    @Test
    void micTokens() throws Exception {
        for (int eType : new int[] {17, 18}) {
            EncryptionKey key = key(eType);
            byte[] token = Krb5WrapToken.create(1, DATA, 0, DATA.length, new MessageProp(true), 42, true, key, null)
                .toToken();

            // The receiver starts with sequence 0, so the 42 it reports comes from the token;
            // finish must rebuild byte for byte the token the sender made.
            Krb5WrapToken received = (Krb5WrapToken) Krb5WrapToken.create(2, token, 0, token.length,
                new MessageProp(true), 0, false, key, null).copy();
            received.append(DATA, 0, DATA.length);
            assertEquals(42, received.getSeqNumber());
            assertArrayEquals(token, received.finish());

            byte[] framed = received.wrapToken(token);
            // The stream constructor must read the GSS-framed form of the same token.
            Krb5WrapToken streamed = (Krb5WrapToken) Krb5WrapToken.create(2, new ByteArrayInputStream(framed),
                new MessageProp(true), 0, false, key, null).copy();
            streamed.append(DATA, 0, DATA.length);
            assertEquals(42, streamed.getSeqNumber());

            // A bit changed in the data, or in byte 12 of the token, must both end in BAD_MIC once
            // the data is appended.
            assertEquals(GSSException.BAD_MIC, major(() -> received.append(changed(DATA, 3), 0, DATA.length)));
            byte[] badToken = changed(token, 12);
            assertEquals(GSSException.BAD_MIC, major(() -> ((Krb5WrapToken) Krb5WrapToken.create(2, badToken, 0,
                badToken.length, new MessageProp(true), 0, false, key, null).copy()).append(DATA, 0, DATA.length)));
        }
    }

    private static void assertWrapRoundTrip(IntFunction<Krb5Token3> sender, java.util.function.Function<byte[], Krb5Token3> receiver,
        boolean privacy) throws Exception {
        // The int argument is unused; the receiver starts from MessageProp(false), so the privacy
        // reported after unwrap must come from the token.
        byte[] token = sender.apply(0).wrap();
        Krb5Token3 unwrapped = (Krb5Token3) receiver.apply(token).unwrap();
        assertArrayEquals(DATA, unwrapped.getPayload());
        assertEquals(7, unwrapped.seqNumber);
        assertEquals(privacy, unwrapped.messageProp.getPrivacy());
        // A flipped byte 20 is expected to give FAILURE with privacy and BAD_MIC without; byte 12
        // gives BAD_MIC in both.
        int expected = privacy ? GSSException.FAILURE : GSSException.BAD_MIC;
        assertEquals(expected, major(() -> receiver.apply(changed(token, 20)).unwrap()));
        assertEquals(GSSException.BAD_MIC, major(() -> receiver.apply(changed(token, 12)).unwrap()));
    }

    @Test
    void wrapTokensWithAndWithoutPrivacy() throws Exception {
        for (int eType : new int[] {17, 18}) {
            EncryptionKey key = key(eType);
            for (boolean privacy : new boolean[] {true, false}) {
                assertWrapRoundTrip(i -> token3(() -> new WrapToken3(1, DATA, 0, DATA.length,
                        new MessageProp(0, privacy), 7, true, key, null)),
                    t -> token3(() -> new WrapToken3(2, t, 0, t.length, new MessageProp(false), 0, false, key, null)),
                    privacy);
                // The stream receiver gets the token split after its first 10 bytes, so it must
                // read across the boundary of two streams.
                assertWrapRoundTrip(i -> token3(() -> new WrapToken3(1, DATA, 0, DATA.length,
                        new MessageProp(0, privacy), 7, true, key, null)),
                    // a stream that delivers the token in two parts
                    t -> token3(() -> new KrbWrapStreamToken(2, null, new SequenceInputStream(
                        new ByteArrayInputStream(t, 0, 10), new ByteArrayInputStream(t, 10, t.length - 10)),
                        new MessageProp(false), 0, false, key)),
                    privacy);
                assertWrapRoundTrip(i -> token3(() -> new Krb5WrapToken4(1, DATA, 0, DATA.length,
                        new MessageProp(0, privacy), 7, true, key, null)),
                    t -> token3(() -> new Krb5WrapToken4(2, t, 0, t.length, new MessageProp(false), 0, false, key, null)),
                    privacy);
            }
        }
    }

    interface Maker {
        Krb5Token3 make() throws Exception;
    }

    /**
     * Turns checked exceptions into IllegalStateException because IntFunction and Function cannot
     * throw them; tampering must therefore be caught in unwrap, since a failure while building the
     * token is not a GSSException.
     */
    private static Krb5Token3 token3(Maker maker) {
        try {
            return maker.make();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void sequenceNumberCodecs() throws Exception {
        SeqNumberCodec codec = new SeqNumberCodec();
        EncryptionKey aes = key(18);
        // Encrypting with true and decrypting with false, over the same 8-byte array and key, must
        // give back 1234567.
        byte[] seq = codec.encryptSeqNumber(1234567, true, new byte[8], aes);
        assertEquals(1234567, codec.decryptSeqNumber(seq, false, new byte[8], aes));

        EncryptionKey rc4 = new EncryptionKey(new byte[16], 23, null);
        byte[] seed = {1, 2, 3, 4, 5, 6, 7, 8};
        byte[] mic = new MicSequenceCodec(true, seed, rc4).computeMic(99);
        assertEquals(99, new MicSequenceCodec(false, seed, rc4).verifyMic(mic));
        // Checking a MIC with the same direction it was made for must fail as BAD_MIC, while the
        // opposite direction reads back 99.
        assertEquals(GSSException.BAD_MIC, major(() -> new MicSequenceCodec(true, seed, rc4).verifyMic(mic)));
    }
}
