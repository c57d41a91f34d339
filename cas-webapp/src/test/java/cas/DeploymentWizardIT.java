/*
 * Drives the deployment wizard on the main server through three routes: a local account whose
 * login starts with "deploi.", a federated sign-in that sends an identity header, and a deleted
 * account. Each route ends by validating the issued ticket. The user value returned shows which
 * school was recorded, or which account signed in. The school search endpoint is checked first, on
 * its own.
 */
package cas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job: the deployment wizard (deploi.<alias> or federated correspondent) records the connection school; deleted accounts get their page. */
public class DeploymentWizardIT {

    @BeforeClass
    public static void start() throws Exception {
        CasServer.MAIN.start();
    }

    @Test
    public void correspondentChoosesHisSchoolAndDeletedAccountGetsItsPage() throws Exception {
        final String search = new Browser().get(CasServer.MAIN.url("/ajaxDeploy?critereRecherche=lycee+a")).body;
        // The filter is checked both ways: one school code must be offered and the other must not.
        assertTrue(search, search.contains("value=\"0780002B\"") && !search.contains("0780001A"));

        final String url = CasServer.MAIN.url("/login?service=" + URLEncoder.encode(SignInIT.SERVICE, "UTF-8"));
        final Browser local = new Browser().get(url);
        local.submit(url, "_eventId", "submit", "username", "deploi.nroux", "password", "Deploi-2024");
        // After a correct password the correspondent gets the school choice form instead of a
        // ticket.
        assertTrue(local.body, local.body.contains("name=\"uai\""));
        // Submitting without a school keeps the form and shows an error block.
        local.submit(url, "_eventId", "submit");
        assertTrue(local.body, local.body.contains("class=\"errors\""));
        local.submit(url, "_eventId", "submit", "uai", "0780002B");
        // The validated user joins the chosen school code and the account number with a comma. The
        // federated case below checks the same shape with the other school.
        assertEquals("CD0780002B,1006025", SignInIT.user(CasServer.MAIN, "/portalValidate", local.ticket()));

        final Browser federated = FederatedSignInIT.federated(CasServer.MAIN, "ENTPersonID", "1006025");
        federated.submit(url, "_eventId", "submit", "uai", "0780001A");
        assertEquals("CD0780001A,1006025", SignInIT.user(CasServer.MAIN, "/portalValidate", federated.ticket()));

        final Browser deleted = new Browser().get(url);
        deleted.submit(url, "_eventId", "submit", "username", "cgirard", "password", "Eleve-2024");
        // A deleted account first gets its own page, and submitting that page then issues a
        // ticket.
        assertTrue(deleted.body, deleted.body.contains("id=\"suppression\""));
        deleted.submit(url, "_eventId", "submit");
        assertEquals("UT1009025", SignInIT.user(CasServer.MAIN, "/serviceValidate", deleted.ticket()));
        // A wrong password must never reach the school form.
        assertFalse(new Browser().get(url).submit(url, "_eventId", "submit", "username", "deploi.nroux", "password", "wrong")
                .body.contains("name=\"uai\""));
    }
}
