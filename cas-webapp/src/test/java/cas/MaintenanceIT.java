package cas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
            lines = new Browser().get(CasServer.MAIN.url("/maintenance/")).body.split("\r?\n");
        } finally {
            webService.stop(0);
        }
        assertEquals(4, lines.length);
        final String head = "[^;]+;cas-webapp;1\\.0-SNAPSHOT;\\d\\d/\\d\\d/\\d{4};";
        assertTrue(lines[0], lines[0].matches(head + "Base annuaire;OK;"));
        assertTrue(lines[1], lines[1].matches(head + "Base administration;OK;"));
        assertTrue(lines[2], lines[2].matches(head + "Chargement de la config;OK;"));
        assertTrue(lines[3], lines[3].matches(head + "WebService Portal_UserService;OK;"));
        assertTrue(new Browser().get(CasServer.MAIN.url("/maintenance/")).body.contains("WebService Portal_UserService;ECHEC;"));
    }
}
