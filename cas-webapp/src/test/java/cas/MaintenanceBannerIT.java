/*
 * Compares the main server's login page with that of the maintenance-configured server from
 * ServiceRegistryIT. Only the second must show the banner, and only that server is stopped here.
 */
package cas;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

/** Job: the login page shows the maintenance banner when the settings list schools in maintenance. */
public class MaintenanceBannerIT {

    @AfterClass
    public static void stop() throws Exception {
        ServiceRegistryIT.MAINTENANCE.stop();
    }

    @Test
    public void bannerOnlyWhenSchoolsAreListed() throws Exception {
        assertFalse(new Browser().get(CasServer.MAIN.start().url("/login")).body.contains("id=\"maintenance\""));
        final String page = new Browser().get(ServiceRegistryIT.MAINTENANCE.start().url("/login")).body;
        // The text is matched in the HTML-entity form the page serves.
        assertTrue(page, page.contains("id=\"maintenance\"") && page.contains("pour les &#233;l&#232;ves et parents."));
    }
}
