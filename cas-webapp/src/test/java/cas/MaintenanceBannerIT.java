package cas;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Test;

/** Job: the login page shows the maintenance banner when the settings list schools in maintenance. */
public class MaintenanceBannerIT {

    /** Pupils and parents of 0780001A in maintenance. */
    static final CasServer MAINTENANCE = new CasServer(CasServer.MAIN.port + 63,
            "-Dsocle.config=" + new File("src/test/resources/socle-maintenance.properties").getAbsolutePath());

    @AfterClass
    public static void stop() throws Exception {
        MAINTENANCE.stop();
    }

    @Test
    public void bannerOnlyWhenSchoolsAreListed() throws Exception {
        assertFalse(new Browser().get(CasServer.MAIN.start().url("/login")).body.contains("id=\"maintenance\""));
        final String page = new Browser().get(MAINTENANCE.start().url("/login")).body;
        assertTrue(page, page.contains("id=\"maintenance\"") && page.contains("pour les &#233;l&#232;ves et parents."));
    }
}
