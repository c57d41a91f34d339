/*
 * Starts a server whose tickets expire quickly and whose cleaner runs often, then signs the
 * teacher in. It polls for up to about 30 seconds until cas.log records the end of the connection
 * and memcached no longer holds the TGT.
 */
package cas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Test;

/** Job: the scheduled cleaner deletes the expired tickets, recording first the connection end of each expired TGT. */
public class TicketRegistryCleanerIT {

    /** Ticket-granting tickets expire 3 s after their last use, the cleaner runs every 2 s. */
    static final CasServer SHORT = new CasServer(CasServer.MAIN.port + 9,
            "-Dtgt.timeout=3000", "-Dcleaner.startDelay=1000", "-Dcleaner.repeatInterval=2000");

    @AfterClass
    public static void stop() throws Exception {
        SHORT.stop();
    }

    @Test
    public void expiredTicketsAreDeletedAndTheConnectionEndRecorded() throws Exception {
        final File log = new File(SHORT.dir, "cas.log");
        // Deleting the previous log keeps an earlier run's end-of-connection line from satisfying
        // the check.
        log.delete();
        SHORT.start();
        final Browser teacher = new Browser();
        assertNotNull(teacher.login(SHORT, SignInIT.SERVICE, "cdurand", "Prof-2024"));
        final String tgt = teacher.cookies.get("CASTGC");
        // In the memcached text protocol, a VALUE reply means the key is stored, while END alone
        // means it is absent.
        assertTrue(MemcachedTicketRegistryIT.memcached(tgt).startsWith("VALUE"));
        String text = "";
        // The loop stops early once both conditions hold; otherwise each turn waits one second and
        // rereads the log, for at most 30 turns.
        for (int i = 0; i < 30 && !(text.contains("fin de connexion de 1003025") && "END".equals(MemcachedTicketRegistryIT.memcached(tgt))); i++) {
            Thread.sleep(1000);
            text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        }
        assertTrue(text, text.contains("fin de connexion de 1003025"));
        assertEquals("END", MemcachedTicketRegistryIT.memcached(tgt));
    }
}
