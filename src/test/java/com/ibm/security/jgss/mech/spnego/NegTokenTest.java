/*
 * Encodes SPNEGO NegTokenInit and NegTokenTarg messages and parses them back, checks that
 * malformed tokens and bad mechanism lists are refused, and checks the interop mode switched by
 * GSSUtil.MS_INTEROP_PROPERTY.
 */
package com.ibm.security.jgss.mech.spnego;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;

class NegTokenTest {

    private static final String KRB5 = "1.2.840.113554.1.2.2";
    private static final String NTLM = "1.3.6.1.4.1.311.2.2.10";

    @Test
    void negTokenInitRoundTrip() throws Exception {
        // Bits 1 and 5 give 34, which toString reports as mutualFlag then confFlag.
        ContextFlags flags = new ContextFlags((1 << 1) | (1 << 5));
        InitNegToken token = new InitNegToken(new MechTypeList(new String[] {KRB5, NTLM}),
            flags, new byte[] {1, 2, 3}, new byte[] {9, 8});

        InitNegToken parsed = new InitNegToken(new DerInputStream(token.encode()));

        assertArrayEquals(new Oid[] {new Oid(KRB5), new Oid(NTLM)}, parsed.getMechTypes().getOids());
        assertArrayEquals(flags.encode(), parsed.getContextFlags().encode());
        assertEquals("ContextFlags: mutualFlag confFlag", parsed.getContextFlags().toString());
        assertArrayEquals(new byte[] {1, 2, 3}, parsed.getMechToken());
        assertArrayEquals(new byte[] {9, 8}, parsed.getMechListMIC());
    }

    @Test
    void refusals() throws Exception {
        DerOutputStream member = new DerOutputStream();
        member.putOctetString(new byte[] {1});
        DerOutputStream token = new DerOutputStream();
        // A SEQUENCE whose only element is tagged context [5] and holds a one-byte OCTET STRING;
        // both parsers must throw IOException on it.
        token.putSequence(new DerValue[] {
            new DerValue(DerValue.createTag((byte) 0x80, true, (byte) 5), member.toByteArray())});
        assertThrows(IOException.class, () -> new InitNegToken(new DerInputStream(token.toByteArray())));
        assertThrows(IOException.class, () -> new TargNegToken(new DerInputStream(token.toByteArray())));

        assertThrows(IllegalArgumentException.class, () -> new MechTypeList(new String[0]));
        // The second list fails because the arc x is not a number.
        assertThrows(IllegalArgumentException.class, () -> new MechTypeList(new String[] {"1.x.3"}));
    }

    @Test
    void negTokenTargRoundTrip() throws Exception {
        TargNegToken token = new TargNegToken(TargNegToken.ACCEPT_INCOMPLETE, new Oid(KRB5),
            new byte[] {4, 5}, new byte[] {6});

        TargNegToken parsed = new TargNegToken(new DerInputStream(token.encode()));

        assertEquals(TargNegToken.ACCEPT_INCOMPLETE, parsed.getNegResult());
        assertEquals(new Oid(KRB5), parsed.getSupportedMech());
        assertArrayEquals(new byte[] {4, 5}, parsed.getResponseToken());
        assertArrayEquals(new byte[] {6}, parsed.getMechListMIC());
    }

    @Test
    void msInteropCarriesTheResponseTokenAsMicAndSkipsAReceivedMic() throws Exception {
        byte[] encoded;
        // With the property set, the encoder carries the response token in the MIC field and the
        // parser skips a received MIC, so getMechListMIC is null.
        System.setProperty(GSSUtil.MS_INTEROP_PROPERTY, "true");
        try {
            encoded = new TargNegToken(TargNegToken.ACCEPT_COMPLETED, new Oid(KRB5),
                new byte[] {7, 7}, null).encode();
            assertNull(new TargNegToken(new DerInputStream(encoded)).getMechListMIC());
        } finally {
            // Clearing in finally keeps the setting from reaching other tests; encoded lives
            // outside the try so the same bytes can be parsed again.
            System.clearProperty(GSSUtil.MS_INTEROP_PROPERTY);
        }
        // Parsed without the property, the same bytes show the response token 7, 7 in the MIC
        // field.
        assertArrayEquals(new byte[] {7, 7}, new TargNegToken(new DerInputStream(encoded)).getMechListMIC());
    }
}
