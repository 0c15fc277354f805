/*
 * Stand-in for the vendor JDK's DER value class (com.ibm.security.util.DerValue), which no
 * registry serves: one X.690 DER tag-length-value, written from this project's callers.
 */
package com.ibm.security.util;

import java.io.IOException;

public class DerValue {

    private final byte tag;

    private final byte[] value;

    /** Reads one whole tag-length-value, which must fill the array. */
    public DerValue(byte[] encoding) throws IOException {
        DerInputStream in = new DerInputStream(encoding);
        DerValue read = in.getDerValue();
        if (in.available() != 0) {
            throw new IOException("DER: extra data after the value");
        }
        tag = read.tag;
        value = read.value;
    }

    public DerValue(byte tag, byte[] value) {
        this.tag = tag;
        this.value = value.clone();
    }

    /** Builds an identifier octet from its class bits, constructed form and tag number. */
    public static byte createTag(byte tagClass, boolean constructed, byte number) {
        byte tag = (byte) (tagClass | number);
        if (constructed) {
            tag |= 0x20;
        }
        return tag;
    }

    public byte getTag() {
        return tag;
    }

    /** The tag number, without its class and form bits. */
    public int getTagNumber() {
        return tag & 0x1F;
    }

    /** Returns a stream over the contents octets. */
    public DerInputStream getData() {
        return new DerInputStream(value);
    }

    /** Returns the whole encoding: identifier, length and contents. */
    public byte[] toByteArray() throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.write(tag, value);
        return out.toByteArray();
    }
}
