/*
 * Gets TGTs from a local test KDC with a password and with a keytab, checks the fail-over
 * bookkeeping of KdcHostTracker, and checks the error codes for a wrong password and an unknown
 * principal. One TestKdc, holding alice and bob, serves every test.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import javax.security.auth.kerberos.KeyTab;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KrbAsReqBuilderTest {

    @TempDir
    static Path dir;

    private static TestKdc kdc;

    @BeforeAll
    static void startKdc() throws Exception {
        kdc = new TestKdc(dir.toFile(), "alice", "bob");
    }

    @AfterAll
    static void stopKdc() throws Exception {
        kdc.server.stop();
    }

    /**
     * Points the request at krbtgt/EXAMPLE.COM so the reply is a ticket-granting ticket, and
     * returns the same builder for chaining.
     */
    private static KrbAsReqBuilder builder(KrbAsReqBuilder builder) {
        builder.setTarget(new PrincipalName(new String[] {"krbtgt", "EXAMPLE.COM"}, 2));
        return builder;
    }

    private static void assertTgt(Credentials creds, String client) {
        assertEquals(client + "@EXAMPLE.COM", creds.getClient().toString());
        assertEquals("krbtgt/EXAMPLE.COM@EXAMPLE.COM", creds.getServer().toString());
        int eType = creds.getSessionKey().getEType();
        assertTrue(eType == 17 || eType == 18, "etype " + eType);
        assertTrue(creds.getEndTime().getTime() > System.currentTimeMillis());
    }

    @Test
    void tgtWithPasswordAfterKdcFailOver() throws Exception {
        // Clears failure marks from earlier requests so the assertions below see only this one.
        KdcHostTracker.resetFailed();
        KrbAsReqBuilder request = builder(new KrbAsReqBuilder(new PrincipalName("alice@EXAMPLE.COM"), "secret".toCharArray()));

        assertTgt(request.action().getCreds(), "alice");
        assertEquals("alice@EXAMPLE.COM", request.getCCreds().getClient().toString());

        String dead = "localhost:" + kdc.deadPort;
        String live = "localhost:" + kdc.port;
        // After the request the dead port must be marked failed, and ordering must move it behind
        // the live host although it is listed first.
        assertTrue(KdcHostTracker.isFailed(dead));
        assertArrayEquals(new String[] {live, dead}, KdcHostTracker.getOrderedHosts(dead + " " + live));
    }

    @Test
    void tgtWithKeytab() throws Exception {
        File keytab = new File(dir.toFile(), "bob.keytab");
        // The KDC writes bob's keys into a keytab in the temp directory, which the builder reads
        // in place of a password.
        kdc.server.exportPrincipal("bob@EXAMPLE.COM", keytab);
        assertTgt(builder(new KrbAsReqBuilder(new PrincipalName("bob@EXAMPLE.COM"), KeyTab.getInstance(keytab)))
            .action().getCreds(), "bob");
    }

    @Test
    void wrongPasswordAndUnknownPrincipalAreRefused() throws Exception {
        // After the pre-auth retry, the KDC's refusal of the timestamp: 24 from MIT, 31 from Kerby.
        KrbException wrong = assertThrows(KrbException.class, () -> builder(
            new KrbAsReqBuilder(new PrincipalName("alice@EXAMPLE.COM"), "wrong".toCharArray())).action());
        assertTrue(wrong.returnCode() == 24 || wrong.returnCode() == 31, "code " + wrong.returnCode());
        // The exception's code and that of the KRB-ERROR it carries must match.
        assertEquals(wrong.returnCode(), wrong.getError().errorCode);
        // An unknown principal is refused with code 6.
        assertEquals(6, assertThrows(KrbException.class, () -> builder(
            new KrbAsReqBuilder(new PrincipalName("nobody@EXAMPLE.COM"), "secret".toCharArray())).action()).returnCode());
    }
}
