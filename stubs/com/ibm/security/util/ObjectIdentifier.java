/*
 * Stand-in for the vendor JDK's OBJECT IDENTIFIER class (com.ibm.security.util.ObjectIdentifier),
 * which no registry serves: the dotted form and its DER encoding, handed on to org.ietf.jgss.Oid.
 */
package com.ibm.security.util;

import java.io.IOException;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

public class ObjectIdentifier {

    private final Oid oid;

    /** Parses the dotted form, such as 1.2.840.113554.1.2.2. */
    public ObjectIdentifier(String dotted) throws IOException {
        try {
            oid = new Oid(dotted);
        } catch (GSSException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Reads an OBJECT IDENTIFIER value from the stream. */
    public ObjectIdentifier(DerInputStream in) throws IOException {
        DerValue value = in.getDerValue();
        if (value.getTag() != 0x06) {
            throw new IOException("DER: OBJECT IDENTIFIER expected");
        }
        try {
            oid = new Oid(value.toByteArray());
        } catch (GSSException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Returns the whole DER encoding. */
    byte[] toByteArray() throws IOException {
        try {
            return oid.getDER();
        } catch (GSSException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        return oid.toString();
    }
}
