/*
 * Tests sign-in against the directory. user validates a ticket for the shared SERVICE URL at a
 * chosen validation path and extracts cas:user. For each kind of account, that value is a prefix
 * followed by the person's id. The second test checks that refused attempts return the login form
 * with its errors and are written to the server's cas.log.
 */
package cas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job: sign in with the ENT directory, the principal being UT, CD or AL followed by the id. */
public class SignInIT {

    static final String SERVICE = "http://localhost:8101/app";

    @BeforeClass
    public static void start() throws Exception {
        CasServer.MAIN.start();
    }

    /** The cas:user that the validation URL (/serviceValidate, /portalValidate) of the server answers to the ticket. */
    static String user(final CasServer cas, final String validation, final String ticket) throws Exception {
        // A null ticket means the login failed; asserting here gives a clear message instead of
        // validating the string null.
        assertTrue("no ticket", ticket != null);
        final String xml = new Browser().get(cas.url(validation + "?ticket=" + ticket + "&service=" + SERVICE)).body;
        // (?s) lets .* span lines; if there is no cas:user element, the whole XML is returned and
        // the equality check displays it.
        return xml.replaceAll("(?s).*<cas:user>([^<]*)</cas:user>.*", "$1");
    }

    @Test
    public void pupilTeacherAndAdministratorGetTheirPrincipal() throws Exception {
        final CasServer cas = CasServer.MAIN;
        assertEquals("UT1001025", user(cas, "/serviceValidate", new Browser().login(cas, SERVICE, "lmartin", "Eleve-2024")));
        assertEquals("UT1003025", user(cas, "/serviceValidate", new Browser().login(cas, SERVICE, "cdurand", "Prof-2024")));
        // deploi.nroux goes through the deployment wizard first (DeploymentWizardIT)
        assertEquals("AL1007025", user(cas, "/serviceValidate", new Browser().login(cas, SERVICE, "admin.imoreau", "Admin-2024")));
    }

    @Test
    public void refusedAttemptsGetTheLoginPageBackAndAreRecorded() throws Exception {
        final Browser browser = new Browser();
        assertNull(browser.login(CasServer.MAIN, SERVICE, "cdurand", "wrong"));
        assertTrue(browser.body, browser.body.contains("id=\"password\""));
        assertTrue(browser.body.contains("class=\"errors\""));
        // A second account is refused at sign-in, and its attempt must also appear in the log.
        assertNull(new Browser().login(CasServer.MAIN, SERVICE, "hlambert", "Eleve-2024"));
        final Browser otherPorteur = new Browser();
        // A different ENT_PORTEUR header makes the pupil's otherwise valid sign-in fail.
        otherPorteur.headers.put("ENT_PORTEUR", "AUTRE");
        assertNull(otherPorteur.login(CasServer.MAIN, SERVICE, "lmartin", "Eleve-2024"));
        // The log is read after all the attempts, so it is checked for both refused logins at
        // once.
        final String log = new String(Files.readAllBytes(new File(CasServer.MAIN.dir, "cas.log").toPath()), "UTF-8");
        assertTrue(log, log.contains("log CAS niveau 1 : login=cdurand"));
        assertTrue(log, log.contains("log CAS niveau 1 : login=hlambert"));
    }
}
