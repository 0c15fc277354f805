/*
 * Checks that KrbException turns a return code into its error name and can carry a KRBError. Also
 * checks that KRBError parses a KRB-ERROR encoded by Apache Kerby, including the etype and salt
 * offered in its ETYPE-INFO2 pre-authentication data.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.PAData;


import org.apache.kerby.kerberos.kerb.KrbErrorCode;
import org.apache.kerby.kerberos.kerb.type.KerberosTime;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.apache.kerby.kerberos.kerb.type.base.EtypeInfo2;
import org.apache.kerby.kerberos.kerb.type.base.EtypeInfo2Entry;
import org.apache.kerby.kerberos.kerb.type.base.KrbError;
import org.apache.kerby.kerberos.kerb.type.base.MethodData;
import org.apache.kerby.kerberos.kerb.type.pa.PaDataEntry;
import org.apache.kerby.kerberos.kerb.type.pa.PaDataType;
import org.junit.jupiter.api.Test;

class KrbExceptionTest {

    @Test
    void carriesCodeMessageAndError() throws Exception {
        // A code alone gives the error name as the message and no error object.
        KrbException plain = new KrbException(6);
        assertEquals(6, plain.returnCode());
        assertEquals("KDC_ERR_C_PRINCIPAL_UNKNOWN", plain.getMessage());
        assertNull(plain.getError());

        EtypeInfo2Entry entry = new EtypeInfo2Entry();
        entry.setEtype(EncryptionType.AES256_CTS_HMAC_SHA1_96);
        entry.setSalt("EXAMPLE.COMsalty");
        EtypeInfo2 info = new EtypeInfo2();
        info.add(entry);
        MethodData methodData = new MethodData();
        // The e-data is METHOD-DATA with one PA-ETYPE-INFO2 entry, the hint a KDC sends with
        // KDC_ERR_PREAUTH_REQUIRED so that the client can derive its key.
        methodData.add(new PaDataEntry(PaDataType.ETYPE_INFO2, info.encode()));
        KrbError kerbyError = new KrbError();
        kerbyError.setStime(KerberosTime.now());
        kerbyError.setErrorCode(KrbErrorCode.KDC_ERR_PREAUTH_REQUIRED);
        kerbyError.setRealm("EXAMPLE.COM");
        kerbyError.setSname(new org.apache.kerby.kerberos.kerb.type.base.PrincipalName("krbtgt/EXAMPLE.COM"));
        kerbyError.setEtext("pre-authentication required");
        kerbyError.setEdata(methodData.encode());

        KRBError error = new KRBError(kerbyError.encode());
        assertEquals(25, error.errorCode);
        assertEquals("pre-authentication required", error.eText);
        // 18 is AES256 in RFC 3962 numbering and is the etype set on the entry, so getEType reads
        // it from the parsed pre-authentication data.
        assertEquals(18, error.getEType());
        assertEquals("EXAMPLE.COMsalty", PAData.getSaltAndParams(18, error.getPA()).salt);

        // Passing the parsed error keeps the same object, and the message still comes from code
        // 25.
        KrbException withError = new KrbException(error.errorCode, error);
        assertEquals(25, withError.returnCode());
        assertEquals("KDC_ERR_PREAUTH_REQUIRED", withError.getMessage());
        assertSame(error, withError.getError());
    }
}
