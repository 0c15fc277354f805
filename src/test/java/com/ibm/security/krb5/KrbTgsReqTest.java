/*
 * Runs against an in-process Kerby KDC that is started once for the whole class. It asks for a
 * service ticket with alice's TGT, then checks the returned credentials and the error for an
 * unknown service. It then builds and verifies KRB-SAFE messages with that ticket's credentials,
 * changing one input at a time to get each refusal.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.SeqNumber;

import java.net.InetAddress;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KrbTgsReqTest {

    @TempDir
    static Path dir;

    private static TestKdc kdc;

    private static Credentials service;

    @BeforeAll
    static void startKdc() throws Exception {
        kdc = new TestKdc(dir.toFile(), "alice", "host/server.example.com");
        // The service credentials are fetched once and shared by the static helpers below, so they
        // depend on this setup having run.
        service = new KrbTgsReq(TestKdc.tgt("alice"), new PrincipalName("host/server.example.com", 2)).send().getCreds();
    }

    @AfterAll
    static void stopKdc() throws Exception {
        kdc.server.stop();
    }

    @Test
    void serviceTicketFromTgt() throws Exception {
        KrbTgsRep reply = new KrbTgsReq(TestKdc.tgt("alice"), new PrincipalName("host/server.example.com", 2)).send();
        assertEquals("host/server.example.com@EXAMPLE.COM", reply.getCreds().getServer().toString());
        assertEquals("alice@EXAMPLE.COM", reply.getCreds().getClient().toString());
        assertTrue(reply.getCreds().getSessionKey().getBytes().length >= 16);
        assertEquals("host/server.example.com@EXAMPLE.COM", reply.toCredentialCache().getServer().toString());

        KrbException unknown = assertThrows(KrbException.class,
            () -> new KrbTgsReq(TestKdc.tgt("alice"), new PrincipalName("host/nowhere", 2)).send());
        // In RFC 4120, 7 is KDC_ERR_S_PRINCIPAL_UNKNOWN; the message must name the full principal
        // with the default realm added.
        assertEquals(7, unknown.returnCode());
        assertTrue(unknown.getMessage().contains("host/nowhere@EXAMPLE.COM"), unknown.getMessage());
    }

    private static final byte[] DATA = "transfer 100".getBytes();

    private static HostAddress address(String ip) throws Exception {
        return new HostAddress(InetAddress.getByName(ip));
    }

    private static byte[] safe(KerberosTime time, int seq) throws Exception {
        return new KrbSafeMessage(DATA, service, null, time, new SeqNumber(seq), address("127.0.0.1"),
            address("127.0.0.2")).getEncodedMessage();
    }

    private static byte[] verify(byte[] message, int seq, String sender) throws Exception {
        return new KrbSafeMessage(message, service, null, new SeqNumber(seq), address(sender),
            address("127.0.0.2"), true, true).getDecodedData();
    }

    @Test
    void safeMessageRoundTrip() throws Exception {
        assertArrayEquals(DATA, verify(safe(new KerberosTime(true), 7), 7, "127.0.0.1"));
    }

    @Test
    void safeMessageRefusals() throws Exception {
        byte[] message = safe(new KerberosTime(true), 7);
        byte[] changed = message.clone();
        // ISO-8859-1 maps each byte to one char, so the index of the plain text equals its byte
        // offset; flipping the lowest bit there alters the protected data.
        int at = new String(changed, "ISO-8859-1").indexOf("transfer");
        changed[at] ^= 1;
        assertEquals(41, assertThrows(KrbException.class, () -> verify(changed, 7, "127.0.0.1")).returnCode());
        assertEquals(42, assertThrows(KrbException.class, () -> verify(message, 8, "127.0.0.1")).returnCode());
        assertEquals(38, assertThrows(KrbException.class, () -> verify(message, 7, "127.0.0.3")).returnCode());
        // A timestamp ten minutes old must fail with 37, which is KRB_AP_ERR_SKEW.
        byte[] old = safe(new KerberosTime(System.currentTimeMillis() - 600_000), 7);
        assertEquals(37, assertThrows(KrbException.class, () -> verify(old, 7, "127.0.0.1")).returnCode());
    }
}
