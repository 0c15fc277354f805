/*
 * Stand-in for the vendor JDK's DER reader (com.ibm.security.util.DerInputStream), which no
 * registry serves: reads X.690 DER values one after another from a byte array.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class DerInputStream {

    private final byte[] buffer;

    private int position;

    public DerInputStream(byte[] data) {
        buffer = data.clone();
    }

    /** The number of bytes not read yet. */
    public int available() {
        return buffer.length - position;
    }

    /** Reads the next tag-length-value. */
    public DerValue getDerValue() throws IOException {
        if (position >= buffer.length) {
            throw new IOException("DER: no more data");
        }
        byte tag = buffer[position++];
        if ((tag & 0x1F) == 0x1F) {
            throw new IOException("DER: multi-byte tags are not supported");
        }
        int length = readLength();
        if (length > buffer.length - position) {
            throw new IOException("DER: length " + length + " exceeds the data");
        }
        byte[] value = new byte[length];
        System.arraycopy(buffer, position, value, 0, length);
        position += length;
        return new DerValue(tag, value);
    }

    private int readLength() throws IOException {
        if (position >= buffer.length) {
            throw new IOException("DER: missing length");
        }
        int first = buffer[position++] & 0xFF;
        if (first < 0x80) {
            return first;
        }
        int count = first & 0x7F;
        // At most three length octets are accepted here, so any value of 16777216 bytes or more
        // fails, whereas the library's DerInputStream also accepts four length octets.
        if (count == 0 || count > 3 || count > buffer.length - position) {
            throw new IOException("DER: bad length");
        }
        int length = 0;
        for (int i = 0; i < count; i++) {
            length = (length << 8) | (buffer[position++] & 0xFF);
        }
        return length;
    }

    private byte[] getContents(int expectedTag) throws IOException {
        DerValue value = getDerValue();
        if (value.getTag() != (byte) expectedTag) {
            throw new IOException("DER: tag " + (value.getTag() & 0xFF) + " found, "
                + expectedTag + " expected");
        }
        return value.getData().buffer;
    }

    /** Reads a SEQUENCE and returns its members; the size is only a first guess. */
    public DerValue[] getSequence(int startSize) throws IOException {
        DerInputStream members = new DerInputStream(getContents(0x30));
        List<DerValue> values = new ArrayList<>(startSize);
        while (members.position < members.buffer.length) {
            values.add(members.getDerValue());
        }
        return values.toArray(new DerValue[0]);
    }

    public int getInteger() throws IOException {
        byte[] value = getContents(0x02);
        if (value.length == 0 || value.length > 5 || (value.length == 5 && value[0] != 0)) {
            throw new IOException("DER: INTEGER out of range");
        }
        return new BigInteger(value).intValue();
    }

    public String getGeneralString() throws IOException {
        return new String(getContents(0x1B), StandardCharsets.UTF_8);
    }

    /** Reads a GeneralizedTime of the form YYYYMMDDHHMMSS[.fff]Z. */
    public Date getGeneralizedTime() throws IOException {
        String text = new String(getContents(0x18), StandardCharsets.US_ASCII);
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            if (text.length() < 15 || !text.endsWith("Z")) {
                throw new ParseException(text, 0);
            }
            // Only the first fourteen characters are parsed, so any fraction is dropped and the
            // result has whole seconds, whereas the library keeps milliseconds.
            return format.parse(text.substring(0, 14));
        } catch (ParseException e) {
            throw new IOException("DER: bad GeneralizedTime " + text);
        }
    }

    public byte[] getOctetString() throws IOException {
        return getContents(0x04);
    }

    /** Reads a BIT STRING and returns its bits, the first one at index 0. */
    public boolean[] getUnalignedBitString() throws IOException {
        byte[] value = getContents(0x03);
        if (value.length == 0 || value[0] < 0 || value[0] > 7 || (value.length == 1 && value[0] != 0)) {
            throw new IOException("DER: bad BIT STRING");
        }
        boolean[] bits = new boolean[(value.length - 1) * 8 - value[0]];
        for (int i = 0; i < bits.length; i++) {
            bits[i] = (value[1 + i / 8] & (0x80 >>> (i % 8))) != 0;
        }
        return bits;
    }

    public BigInteger getEnumerated() throws IOException {
        byte[] value = getContents(0x0A);
        if (value.length == 0) {
            throw new IOException("DER: empty ENUMERATED");
        }
        return new BigInteger(value);
    }

    public ObjectIdentifier getOID() throws IOException {
        return new ObjectIdentifier(this);
    }
}
