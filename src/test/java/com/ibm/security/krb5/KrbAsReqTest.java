/*
 * Builds an AS-REQ with KrbAsReq and decodes its bytes with Apache Kerby. The first test checks
 * the request body, the requested etypes and the PA-ENC-TIMESTAMP, which it decrypts with the same
 * key. The second test checks that the constructor refuses TGS-only KDC options and a client
 * principal with no realm.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerInputStream;

import java.util.List;

import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.apache.kerby.kerberos.kerb.type.kdc.AsReq;
import org.apache.kerby.kerberos.kerb.type.kdc.KdcReqBody;
import org.apache.kerby.kerberos.kerb.type.pa.PaDataType;
import org.apache.kerby.kerberos.kerb.type.pa.PaEncTsEnc;
import org.junit.jupiter.api.Test;

class KrbAsReqTest {

    @Test
    void encodesTheRequestWithEncryptedTimestamp() throws Exception {
        EncryptionKey key = EncryptionKey.acquireSecretKey("secret".toCharArray(), "EXAMPLE.COMalice", 17, null);
        // The time is rounded down to whole seconds because the GeneralizedTime in the request has
        // no fraction, so the decoded till can equal it exactly; for example 1700000000123 becomes
        // 1700000000000, and adding 3600000 makes it one hour later.
        long till = System.currentTimeMillis() / 1000 * 1000 + 3600_000;
        KrbAsReq request = new KrbAsReq(key, new KDCOptions(), new PrincipalName("alice@EXAMPLE.COM"),
            new PrincipalName("krbtgt/EXAMPLE.COM@EXAMPLE.COM", 2), null, new KerberosTime(till), null,
            new int[] {18, 17}, null);

        AsReq decoded = new AsReq();
        decoded.decode(request.encodeRequest());

        KdcReqBody body = decoded.getReqBody();
        assertEquals("alice", body.getCname().getName());
        assertEquals("EXAMPLE.COM", body.getRealm());
        assertEquals("krbtgt/EXAMPLE.COM", body.getSname().getName());
        assertEquals(till, body.getTill().getTime());
        // Etypes 18 and 17 come back in the order given, as the AES256 and AES128 types.
        assertEquals(List.of(EncryptionType.AES256_CTS_HMAC_SHA1_96, EncryptionType.AES128_CTS_HMAC_SHA1_96),
            body.getEtypes());
        assertTrue(body.getNonce() >= 0);

        byte[] encTs = decoded.getPaData().findEntry(PaDataType.ENC_TIMESTAMP).getPaDataValue();
        PaEncTsEnc timestamp = new PaEncTsEnc();
        // RFC 4120 assigns key usage 1 to PA-ENC-TIMESTAMP, so decryption succeeds only if the
        // request used that usage.
        timestamp.decode(new EncryptedData(new DerInputStream(encTs)).decrypt(key, 1));
        assertTrue(Math.abs(timestamp.getPaTimestamp().getTime() - System.currentTimeMillis()) < 60_000);
    }

    @Test
    void refusesOptionsOfOtherRequestsAndAClientWithoutRealm() throws Exception {
        PrincipalName client = new PrincipalName("alice@EXAMPLE.COM");
        // In RFC 4120, bits 2, 4, 28, 30 and 31 are forwarded, proxy, enc-tkt-in-skey, renew and
        // validate, which are options of TGS requests; setting any one of them alone must fail
        // with code 101.
        for (int option : new int[] {2, 4, 28, 30, 31}) {
            KDCOptions options = new KDCOptions();
            options.set(option, true);
            assertEquals(101, assertThrows(KrbException.class,
                () -> new KrbAsReq(null, options, client, null, null, null, null, new int[] {17}, null)).returnCode());
        }
        assertThrows(RealmException.class, () -> new KrbAsReq(null, null, new PrincipalName("alice"),
            null, null, null, null, new int[] {17}, null));
    }
}
