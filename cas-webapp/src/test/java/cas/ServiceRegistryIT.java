/*
 * Tests the service registry on two servers. The main one admits only registered services. A
 * second server on the next port is started with a settings file that loads no registered service
 * and puts the pupil's school in maintenance. That server lets any service in but refuses the
 * pupil.
 */
package cas;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Test;

/** Job: the services come from the directory; DONT_LOAD_REGISTERED_SERVICES lets every one in. */
public class ServiceRegistryIT {

    /** A server whose settings list the pupil's school in maintenance and load no registered service. */
    static final CasServer MAINTENANCE = new CasServer(CasServer.MAIN.port + 1,
            "-Dsocle.config=" + new File("src/test/resources/socle-maintenance.properties").getAbsolutePath());

    @AfterClass
    public static void stop() throws Exception {
        // Only the server created by this class is stopped here.
        MAINTENANCE.stop();
    }

    @Test
    public void aRegisteredServiceGetsItsTicketAnUnregisteredOneIsRefused() throws Exception {
        CasServer.MAIN.start();
        assertNotNull(new Browser().login(CasServer.MAIN, "http://euler.ac-versailles.fr/app", "cdurand", "Prof-2024"));
        final Browser browser = new Browser();
        // A null ticket together with the Not Authorized page shows that the credentials were
        // accepted but the service was refused.
        assertNull(browser.login(CasServer.MAIN, "http://unknown.example.org/app", "cdurand", "Prof-2024"));
        assertTrue(browser.body, browser.body.contains("Application Not Authorized"));
    }

    @Test
    public void withoutRegisteredServicesEveryServiceIsAllowedAndMaintenanceStopsPupils() throws Exception {
        MAINTENANCE.start();
        assertNotNull(new Browser().login(MAINTENANCE, "http://unknown.example.org/app", "cdurand", "Prof-2024"));
        // The same unknown service that the teacher gets into refuses the pupil, whose school is
        // in maintenance.
        assertNull(new Browser().login(MAINTENANCE, "http://unknown.example.org/app", "lmartin", "Eleve-2024"));
    }
}
