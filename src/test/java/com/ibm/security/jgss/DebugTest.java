/*
 * Checks that a Debug object prints only for the categories switched on, with APPLICATION on by
 * default, and that byte arrays come out as spaced uppercase hex.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class DebugTest {

    /**
     * Swaps System.out for an auto-flushing buffer while the action runs and restores the saved
     * stream in the finally block, so a failing action cannot leave later tests writing into the
     * buffer.
     */
    private static String printed(Runnable action) {
        PrintStream saved = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            System.setOut(saved);
        }
        return buffer.toString();
    }

    @Test
    void categoriesSwitchAndGateTheOutput() {
        Debug debug = new Debug();
        assertTrue(debug.on(Debug.OPTS_CAT_APPLICATION), "the default category");
        assertFalse(debug.on(Debug.OPTS_CAT_MIC));

        debug.set(Debug.OPTS_CAT_MIC);
        assertTrue(debug.on(Debug.OPTS_CAT_MIC));
        String text = printed(() -> {
            debug.out(Debug.OPTS_CAT_MIC, "mic text");
            debug.out(Debug.OPTS_CAT_MIC, new byte[] {0x0A, (byte) 0xFE});
            // WRAP was never set, so this call must print nothing.
            debug.out(Debug.OPTS_CAT_WRAP, "wrap text");
        });
        assertTrue(text.contains("mic text"));
        assertTrue(text.contains("0A FE"), text);
        assertFalse(text.contains("wrap text"));

        debug.unset(Debug.OPTS_CAT_MIC);
        assertEquals("", printed(() -> debug.out(Debug.OPTS_CAT_MIC, "mic text")));

        debug.set(Debug.OPTS_ALL);
        assertTrue(debug.on(Debug.OPTS_CAT_WRAP));
        // After OPTS_OFF the no-argument on() must report false, even though OPTS_ALL was set just
        // before.
        debug.set(Debug.OPTS_OFF);
        assertFalse(debug.on());
    }
}
