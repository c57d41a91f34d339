/*
 * Verifies that Status and StatusCode behave as plain values while their calls pass through the
 * trace log aspect, by capturing System.err and searching it for entry and exit lines; also checks
 * that an unknown code name is refused.
 */
package org.jasig.cas.monitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class StatusTest {

    @Test
    public void statusAndCodesRunThroughTheTraceAspect() {
        final PrintStream err = System.err;
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The trace is expected on System.err, so it goes to an autoflushing buffer; the finally
        // block restores the stream even when an assertion fails.
        System.setErr(new PrintStream(log, true));
        try {
            final Status status = new Status(StatusCode.WARN, "text");
            assertSame(StatusCode.WARN, status.getCode());
            assertEquals(300, status.getCode().value());
            assertEquals("text", status.getDescription());
            assertArrayEquals(new StatusCode[] {StatusCode.UNKNOWN, StatusCode.OK, StatusCode.INFO,
                    StatusCode.WARN, StatusCode.ERROR}, StatusCode.values());
            assertSame(StatusCode.ERROR, StatusCode.valueOf("ERROR"));
        } finally {
            System.setErr(err);
        }
        final String trace = log.toString();
        for (final String method : new String[] {"getCode", "value", "getDescription", "values", "valueOf"}) {
            assertTrue(method + " not traced: " + trace, trace.contains("Entering method [" + method + "]"));
        }
        // Also checks the logged return value, which StatusCode.toString renders as the name
        // ERROR.
        assertTrue(trace, trace.contains("Leaving method [valueOf] with return value [ERROR]"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUnknownCodeNameIsRefused() {
        StatusCode.valueOf("FINE");
    }
}
