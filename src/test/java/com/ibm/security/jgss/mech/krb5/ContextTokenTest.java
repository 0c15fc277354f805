/*
 * Exercises the Kerberos GSS context tokens against a local test KDC: an AP-REQ with a GSS
 * checksum and a delegated credential, AP-REP and KRB-ERROR tokens, a token of another mechanism,
 * marshalled channel bindings, and the cleaner that empties the caches of idle contexts. The KDC
 * and one service ticket are made once for the class, and token tests go through parseFramed.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.KrbTgsReq;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.TestKdc;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.kerby.kerberos.kerb.KrbErrorCode;
import org.apache.kerby.kerberos.kerb.type.KerberosTime;
import org.apache.kerby.kerberos.kerb.type.ap.ApRep;
import org.apache.kerby.kerberos.kerb.type.ap.Authenticator;
import org.apache.kerby.kerberos.kerb.type.base.EncryptedData;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.apache.kerby.kerberos.kerb.type.base.KrbError;
import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContextTokenTest {

    @TempDir
    static Path dir;

    private static TestKdc kdc;

    private static Credentials service;

    @BeforeAll
    static void startKdc() throws Exception {
        kdc = new TestKdc(dir.toFile(), "alice", "host/server.example.com");
        service = new KrbTgsReq(TestKdc.tgt("alice"), new PrincipalName("host/server.example.com", 2)).send().getCreds();
    }

    @AfterAll
    static void stopKdc() throws Exception {
        kdc.server.stop();
    }

    /**
     * toToken gives the bare mechanism token and wrapToken adds the GSS framing; extractMechToken
     * on the array and readMechToken on a stream must both strip it back to the same bytes. The
     * inner bytes are then re-parsed and copied, so assertions run on what a receiver sees.
     */
    private static Krb5Token2 parseFramed(Krb5Token2 token) throws Exception {
        byte[] inner = token.toToken();
        byte[] framed = token.wrapToken(inner);
        assertArrayEquals(inner, Krb5Token.extractMechToken(framed, 0, framed.length));
        assertArrayEquals(inner, Krb5Token.readMechToken(new ByteArrayInputStream(framed)));
        return (Krb5Token2) new Krb5Token2(2, inner, 0, inner.length).copy();
    }

    /**
     * Builds a KRB-CRED by hand in DER: a SEQUENCE of fields tagged [0] to [3], with the service
     * ticket inside a SEQUENCE at [2] and, at [3], a part whose octet string is only an empty DER
     * SEQUENCE, all wrapped in application tag 0x76.
     */
    private static KRBCred krbCred() throws Exception {
        DerOutputStream tickets = new DerOutputStream();
        tickets.write(service.getTicket().asn1Encode());
        byte[] encPart = new DerOutputStream()
            .putTagged(0, new DerOutputStream().putInteger(0).toByteArray())
            .putTagged(2, new DerOutputStream().putOctetString(new byte[] {0x30, 0}).toByteArray())
            .wrap((byte) 0x30);
        byte[] fields = new DerOutputStream()
            .putTagged(0, new DerOutputStream().putInteger(5).toByteArray())
            .putTagged(1, new DerOutputStream().putInteger(22).toByteArray())
            .putTagged(2, tickets.wrap((byte) 0x30))
            .putTagged(3, encPart)
            .wrap((byte) 0x30);
        return new KRBCred(new DerValue((byte) 0x76, fields).toByteArray());
    }

    /** The cksumtype of an Authenticator, which Kerby reads only for the types it knows. */
    private static int checksumType(byte[] authenticator) throws Exception {
        // Steps from the outer tagged value into its SEQUENCE and reads fields in order until the
        // one tagged [3]; inside it, the first field of the checksum SEQUENCE holds the type as an
        // INTEGER.
        DerInputStream fields = new DerValue(authenticator).getData().getDerValue().getData();
        while (true) {
            DerValue field = fields.getDerValue();
            if (field.getTagNumber() == 3) {
                return field.getData().getDerValue().getData().getDerValue().getData().getInteger();
            }
        }
    }

    @Test
    void apReqWithGssChecksumAndDelegation() throws Exception {
        KRBCred delegated = krbCred();
        int flags = 0x3E;
        Krb5Token2 parsed = parseFramed(new Krb5Token2(1, new APOptions(), service, 9, null, flags, delegated, null));

        // The service ticket's session key opens the authenticator, which must carry the sequence
        // number 9 given above.
        byte[] plain = parsed.getApReq().authenticator.decrypt(service.getSessionKey(), 11);
        Authenticator authenticator = new Authenticator();
        authenticator.decode(plain);
        assertEquals(Krb5Token2.GSS_CHECKSUM_TYPE, checksumType(plain));
        assertEquals(9, authenticator.getSeqNumber());

        // Parsing the checksum bytes refills the token: the flags come back through getSeqNumber,
        // the payload is 16 zero bytes, and the delegated credential must re-encode to the same
        // DER.
        parsed.parse(authenticator.getCksum().getChecksum());
        assertEquals(flags, parsed.getSeqNumber());
        assertArrayEquals(new byte[16], parsed.getPayload());
        assertArrayEquals(delegated.asn1Encode(), parsed.getKrbCred().asn1Encode());

        // A 20-byte checksum is refused as a defective token.
        assertEquals(GSSException.DEFECTIVE_TOKEN,
            assertThrows(GSSException.class, () -> parsed.parse(new byte[20])).getMajor());
    }

    @Test
    void apRepAndKrbErrorTokensAndForeignMech() throws Exception {
        // The 40-byte zero cipher is never decrypted; only the DER of the AP-REP must survive the
        // framing round trip unchanged.
        EncryptedData encPart = new EncryptedData();
        encPart.setEType(EncryptionType.AES128_CTS_HMAC_SHA1_96);
        encPart.setCipher(new byte[40]);
        ApRep kerbyApRep = new ApRep();
        kerbyApRep.setEncryptedEncPart(encPart);
        byte[] apRep = kerbyApRep.encode();
        assertArrayEquals(apRep, parseFramed(new Krb5Token2(1, new APRep(apRep))).getApRep().asn1Encode());

        KrbError kerbyError = new KrbError();
        kerbyError.setStime(KerberosTime.now());
        kerbyError.setErrorCode(KrbErrorCode.KRB_AP_ERR_SKEW);
        kerbyError.setRealm("EXAMPLE.COM");
        kerbyError.setSname(new org.apache.kerby.kerberos.kerb.type.base.PrincipalName("host/server.example.com"));
        KRBError error = new KRBError(kerbyError.encode());
        // The skew error set through Kerby must read back as code 37.
        assertEquals(37, parseFramed(new Krb5Token2(1, error)).getKrbError().errorCode);

        // A header naming another mechanism's OID must make extractMechToken fail with
        // DEFECTIVE_TOKEN.
        byte[] foreign = new TokenHeader(new Oid("1.3.6.1.5.5.2"), new byte[] {1, 0}).asn1Encode();
        assertEquals(GSSException.DEFECTIVE_TOKEN, assertThrows(GSSException.class,
            () -> Krb5Token.extractMechToken(foreign, 0, foreign.length)).getMajor());
    }

    @Test
    void channelBindingMarshalling() throws Exception {
        ChannelBinding cb = new ChannelBinding(InetAddress.getByName("10.0.0.1"), InetAddress.getByName("10.0.0.2"),
            new byte[] {7, 8});
        // Each address is written as the little-endian word 2, its little-endian length 4 and its
        // four bytes, initiator first; the application data follows as length 2 and the bytes 7,
        // 8.
        byte[] expected = {2, 0, 0, 0, 4, 0, 0, 0, 10, 0, 0, 1, 2, 0, 0, 0, 4, 0, 0, 0, 10, 0, 0, 2, 2, 0, 0, 0, 7, 8};
        assertArrayEquals(expected, new MD5ChannelBinding(cb).marshal());
        assertArrayEquals(new byte[16], MD5ChannelBinding.zeroHash());
        // Equality follows the binding contents, so a shorter application data field makes the
        // objects unequal.
        assertTrue(new MD5ChannelBinding(cb).equals(new MD5ChannelBinding(cb)));
        assertFalse(new MD5ChannelBinding(cb).equals(new MD5ChannelBinding(
            new ChannelBinding(InetAddress.getByName("10.0.0.1"), InetAddress.getByName("10.0.0.2"), new byte[] {7}))));
    }

    @Test
    void cleanerClearsTheCachesOfIdleContexts() throws Exception {
        Map<String, String> idleCache = new HashMap<>(Map.of("k", "v"));
        Map<String, String> busyCache = new HashMap<>(Map.of("k", "v"));
        Krb5Context idle = new Krb5Context(idleCache);
        Krb5Context busy = new Krb5Context(busyCache);
        Krb5Context.getContexts().put("idle", idle);
        Krb5Context.getContexts().put("busy", busy);

        // Every 4 s the cleaner clears the contexts idle for 2 s or more.
        ContextCleanerThread cleaner = new ContextCleanerThread(4);
        cleaner.setDaemon(true);
        long start = System.currentTimeMillis();
        // The idle context is stamped 10 s in the past, far beyond the idle limit, before the
        // thread starts.
        cleaner.touch("idle", start - 10_000);
        cleaner.start();
        Thread.sleep(3000);
        // The busy context is touched after 3 s, so its stamp is recent when the cleaner next
        // sweeps.
        cleaner.touch("busy", System.currentTimeMillis());
        // Polls every 100 ms until the idle context's first cached entry is gone, giving up 10 s
        // after the start so a broken cleaner fails the asserts instead of hanging.
        while (Krb5Context.getCachedEntries(idle)[0] != null && System.currentTimeMillis() - start < 10_000) {
            Thread.sleep(100);
        }

        assertNull(Krb5Context.getCachedEntries(idle)[0]);
        assertTrue(idleCache.isEmpty());
        assertNotNull(Krb5Context.getCachedEntries(busy)[0]);
        assertEquals("v", busyCache.get("k"));
    }
}
