/*
 * Reads /maintenance/ as plain text with one line per check. Each line has semicolon-separated
 * fields ending with the check name and OK or ECHEC. The portal web service check is backed by a
 * stub that runs only during the first request, so a later request reports ECHEC for that check.
 * The second test sends 32 concurrent requests and checks that every answer still has its four
 * lines.
 */
package cas;

import static cas.ValidationIT.simultaneously;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.servers.CatalogueServer;

/** Job: /maintenance/ checks the directory, the administration, the settings and the portal web service. */
public class MaintenanceIT {

    @BeforeClass
    public static void start() throws Exception {
        CasServer.MAIN.start();
    }

    @Test
    public void oneLinePerCheckAndTheWebServiceFailsWhenItsServerStops() throws Exception {
        final HttpServer webService = CatalogueServer.start();
        final String[] lines;
        try {
            // The stub is stopped in finally, so it is down before the second request whatever the
            // first one returned.
            lines = new Browser().get(CasServer.MAIN.url("/maintenance/")).body.split("\r?\n");
        } finally {
            webService.stop(0);
        }
        assertEquals(4, lines.length);
        // The shared prefix is a first field without semicolons, the module name and version, and
        // a dd/mm/yyyy-shaped date. Each line must then end with ";" after its status.
        final String head = "[^;]+;cas-webapp;1\\.0-SNAPSHOT;\\d\\d/\\d\\d/\\d{4};";
        assertTrue(lines[0], lines[0].matches(head + "Base annuaire;OK;"));
        assertTrue(lines[1], lines[1].matches(head + "Base administration;OK;"));
        assertTrue(lines[2], lines[2].matches(head + "Chargement de la config;OK;"));
        assertTrue(lines[3], lines[3].matches(head + "WebService Portal_UserService;OK;"));
        // Same server, but with the stub stopped only the web service check turns to ECHEC.
        assertTrue(new Browser().get(CasServer.MAIN.url("/maintenance/")).body.contains("WebService Portal_UserService;ECHEC;"));
    }

    @Test
    public void simultaneousRequestsEachGetAllTheirLines() throws Exception {
        final List<Callable<String>> requests = new ArrayList<Callable<String>>();
        for (int i = 0; i < 32; i++) {
            requests.add(new Callable<String>() {
                public String call() throws Exception {
                    return new Browser().get(CasServer.MAIN.url("/maintenance/")).body;
                }
            });
        }
        for (final String page : simultaneously(requests)) {
            // The stub is stopped by now, yet each page must still count four lines.
            assertEquals(page, 4, page.split("\r?\n").length);
        }
    }
}
