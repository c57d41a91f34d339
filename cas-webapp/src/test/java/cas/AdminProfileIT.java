/*
 * Signs in through the federation, takes the yes or the no choice on the administrator page, and
 * checks that each choice validates to a different user id.
 */
package cas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: a local administrator signed in by the federation chooses to act as administrator or as himself. */
public class AdminProfileIT {

    static String choose(final String event) throws Exception {
        final Browser browser = FederatedSignInIT.federated(CasServer.MAIN.start(), "ENTPersonID", "1007025");
        // The page must offer the yes choice before a choice is posted; the body serves as the
        // failure message.
        assertTrue(browser.body, browser.body.contains("_eventId_yes"));
        // Posts the flow's execution key, the chosen event button and the login field. The
        // response should redirect to the service with a ticket, which serviceValidate then turns
        // into the user id.
        browser.post(CasServer.MAIN.url("/login?service=" + SignInIT.SERVICE), "execution", browser.field("execution"),
                "_eventId_" + event, "x", "login", "SHIBBOLETH_lmartin");
        return SignInIT.user(CasServer.MAIN, "/serviceValidate", browser.ticket());
    }

    @Test
    public void administratorOrHimself() throws Exception {
        assertEquals("AL1007025", choose("yes"));
        assertEquals("UT1007025", choose("no"));
    }
}
