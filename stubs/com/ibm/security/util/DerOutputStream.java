/*
 * Stand-in for the vendor JDK's DER writer (com.ibm.security.util.DerOutputStream), which no
 * registry serves: writes X.690 DER values one after another.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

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

    /** Writes the value, or the encoded values, under the context tag [number], constructed. */
    public DerOutputStream putTagged(int number, byte[] encoded) throws IOException {
        write(DerValue.createTag((byte) 0x80, true, (byte) number), encoded);
        return this;
    }

    public DerOutputStream putInteger(int value) throws IOException {
        write((byte) 0x02, BigInteger.valueOf(value).toByteArray());
        return this;
    }

    public DerOutputStream putGeneralString(String value) throws IOException {
        write((byte) 0x1B, value.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /** Writes a GeneralizedTime of the form YYYYMMDDHHMMSSZ. */
    public DerOutputStream putGeneralizedTime(Date time) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        write((byte) 0x18, format.format(time).getBytes(StandardCharsets.US_ASCII));
        return this;
    }

    /** Returns what was written, as the contents of one value with the given tag. */
    public byte[] wrap(byte tag) throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.write(tag, toByteArray());
        return out.toByteArray();
    }

    public DerOutputStream putOID(ObjectIdentifier oid) throws IOException {
        write(oid.toByteArray());
        return this;
    }

    public DerOutputStream putOctetString(byte[] octets) throws IOException {
        write((byte) 0x04, octets);
        return this;
    }

    /** Writes the bits as a BIT STRING, the first one at index 0. */
    public DerOutputStream putUnalignedBitString(boolean[] bits) throws IOException {
        byte[] value = new byte[1 + (bits.length + 7) / 8];
        value[0] = (byte) (value.length * 8 - 8 - bits.length);
        for (int i = 0; i < bits.length; i++) {
            if (bits[i]) {
                value[1 + i / 8] |= (byte) (0x80 >>> (i % 8));
            }
        }
        write((byte) 0x03, value);
        return this;
    }

    public DerOutputStream putEnumerated(BigInteger value) throws IOException {
        write((byte) 0x0A, value.toByteArray());
        return this;
    }

    public DerOutputStream putSequence(DerValue[] values) throws IOException {
        DerOutputStream members = new DerOutputStream();
        for (DerValue value : values) {
            members.write(value.toByteArray());
        }
        write((byte) 0x30, members.toByteArray());
        return this;
    }
}
