/*
 * Stand-in for the vendor JDK's hex dump encoder (com.ibm.misc.HexDumpEncoder), which no registry
 * serves: sixteen bytes a line, an offset, the bytes in hex and their printable characters.
 */
package com.ibm.misc;

public class HexDumpEncoder {

    /** Returns the dump with a line separator after every line. */
    public String encodeBuffer(byte[] data) {
        StringBuilder dump = new StringBuilder();
        for (int offset = 0; offset < data.length; offset += 16) {
            int end = Math.min(offset + 16, data.length);
            dump.append(String.format("%04X: ", offset));
            for (int i = offset; i < offset + 16; i++) {
                dump.append(i < end ? String.format("%02X ", data[i]) : "   ");
                if (i == offset + 7) {
                    dump.append(' ');
                }
            }
            dump.append(' ');
            for (int i = offset; i < end; i++) {
                char c = (char) (data[i] & 0xFF);
                dump.append(c >= 0x20 && c < 0x7F ? c : '.');
            }
            dump.append(System.lineSeparator());
        }
        return dump.toString();
    }

    /** Returns the dump without a separator after its last line. */
    public String encode(byte[] data) {
        String dump = encodeBuffer(data);
        return dump.isEmpty() ? dump : dump.substring(0, dump.length() - System.lineSeparator().length());
    }
}
