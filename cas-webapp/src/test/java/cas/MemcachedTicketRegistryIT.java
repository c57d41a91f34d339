/*
 * Runs a separate node that keeps tickets in memcached. It signs in and checks the TGT key
 * directly over memcached's text protocol. It then restarts the node and checks that the same
 * browser is signed in again without a password. Finally it checks that the node's session listing
 * shows a ticket added after the restart but not the earlier one.
 */
package cas;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.Test;

/** Job: the tickets live in memcached, so the single sign-on outlives a restart; a node lists only the tickets it added. */
public class MemcachedTicketRegistryIT {

    /**
     * Port offset 8 from the main server. The class stops this node after its test.
     */
    static final CasServer NODE = new CasServer(CasServer.MAIN.port + 8);

    @AfterClass
    public static void stop() throws Exception {
        NODE.stop();
    }

    /** The first line memcached answers to a get of the key: "VALUE key ..." or "END". */
    static String memcached(final String key) throws Exception {
        // The test needs a memcached running on its default port on the local host.
        final Socket socket = new Socket("127.0.0.1", 11211);
        try {
            // "get key" ends with CRLF in the text protocol. Only the first reply line is read, so
            // any value data after it is ignored.
            socket.getOutputStream().write(("get " + key + "\r\n").getBytes("US-ASCII"));
            // ISO-8859-1 maps every byte to a character, so the value bytes cannot break decoding
            // of the line.
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1")).readLine();
        } finally {
            socket.close();
        }
    }

    @Test
    public void signOnOutlivesARestartAndTheNodeListsOnlyItsOwnTickets() throws Exception {
        NODE.start();
        final Browser pupil = new Browser();
        final String ticket = pupil.login(NODE, SignInIT.SERVICE, "lmartin", "Eleve-2024");
        assertTrue(new Browser().get(NODE.url("/serviceValidate?ticket=" + ticket + "&service=" + SignInIT.SERVICE)).body
                .contains("<cas:user>UT1001025</cas:user>"));
        final String tgt = pupil.cookies.get("CASTGC");
        // The CASTGC cookie value is the memcached key, so a reply starting with "VALUE" and that
        // key shows the ticket is stored there.
        assertTrue(memcached(tgt).startsWith("VALUE " + tgt));

        NODE.stop();
        NODE.start();
        // Only the old cookie is sent, so a ticket here means the sign-on was recovered after the
        // restart.
        pupil.get(NODE.url("/login?service=" + SignInIT.SERVICE));
        assertNotNull("signed in again without password", pupil.ticket());
        assertTrue(new Browser().get(NODE.url("/serviceValidate?ticket=" + pupil.ticket() + "&service=" + SignInIT.SERVICE))
                .body.contains("<cas:user>UT1001025</cas:user>"));

        final Browser teacher = new Browser();
        assertNotNull(teacher.login(NODE, SignInIT.SERVICE, "cdurand", "Prof-2024"));
        final String sessions = new Browser().get(NODE.url("/statistics/ssosessions/getSsoSessions")).body;
        assertTrue(sessions, sessions.contains(teacher.cookies.get("CASTGC")));
        // The pre-restart TGT still signs in above but is not listed, because the listing holds
        // only tickets this node added since it started.
        assertFalse("added before the restart", sessions.contains(tgt));
    }
}
