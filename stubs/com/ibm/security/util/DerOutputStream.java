/*
 * Stand-in for the vendor JDK's DER writer (com.ibm.security.util.DerOutputStream), which no
 * registry serves: writes X.690 DER values one after another.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

public class DerOutputStream extends ByteArrayOutputStream {

    /** Writes one tag-length-value with a definite length in its shortest form. */
    public void write(byte tag, byte[] value) throws IOException {
        write(tag);
        int length = value.length;
        if (length < 0x80) {
            write(length);
        } else {
            int count = length > 0xFFFF ? 3 : length > 0xFF ? 2 : 1;
            write(0x80 | count);
            for (int i = count - 1; i >= 0; i--) {
                write(length >>> (8 * i));
            }
        }
        write(value);
    }

    public void putOID(ObjectIdentifier oid) throws IOException {
        write(oid.toByteArray());
    }

    public void putOctetString(byte[] octets) throws IOException {
        write((byte) 0x04, octets);
    }

    /** Writes the bits as a BIT STRING, the first one at index 0. */
    public void putUnalignedBitString(boolean[] bits) throws IOException {
        byte[] value = new byte[1 + (bits.length + 7) / 8];
        value[0] = (byte) (value.length * 8 - 8 - bits.length);
        for (int i = 0; i < bits.length; i++) {
            if (bits[i]) {
                value[1 + i / 8] |= (byte) (0x80 >>> (i % 8));
            }
        }
        write((byte) 0x03, value);
    }

    public void putEnumerated(BigInteger value) throws IOException {
        write((byte) 0x0A, value.toByteArray());
    }

    public void putSequence(DerValue[] values) throws IOException {
        DerOutputStream members = new DerOutputStream();
        for (DerValue value : values) {
            members.write(value.toByteArray());
        }
        write((byte) 0x30, members.toByteArray());
    }
}
