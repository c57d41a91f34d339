/*
 * Signs in, checks that a second login page visit gets a ticket without a password, logs out with
 * a service parameter, and checks that the next login page asks for a password again.
 */
package cas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job: /logout ends the single sign-on and follows the service. */
public class LogoutIT {

    @BeforeClass
    public static void start() throws Exception {
        CasServer.MAIN.start();
    }

    @Test
    public void logoutEndsTheSignOnAndFollowsTheService() throws Exception {
        final Browser browser = new Browser();
        assertNotNull(browser.login(CasServer.MAIN, SignInIT.SERVICE, "lmartin", "Eleve-2024"));
        browser.get(CasServer.MAIN.url("/login?service=" + SignInIT.SERVICE));
        assertNotNull("signed in without password", browser.ticket());
        browser.get(CasServer.MAIN.url("/logout?service=http://localhost:8101/bye"));
        // Logout answers with a redirect whose target is the service parameter.
        assertEquals(302, browser.status);
        assertEquals("http://localhost:8101/bye", browser.location);
        browser.get(CasServer.MAIN.url("/login?service=" + SignInIT.SERVICE));
        // A 200 page with the password field means no ticket was issued, so the single sign-on has
        // ended.
        assertEquals(200, browser.status);
        assertTrue(browser.body.contains("id=\"password\""));
    }
}
