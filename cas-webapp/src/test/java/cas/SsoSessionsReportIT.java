/*
 * Builds two SSO sessions for the teacher: a proxy-granting ticket obtained via PgtCallback, and
 * the browser's own ticket-granting ticket. It then queries the /statistics/ssosessions report.
 * The JSON must show both sessions for all types, only the proxy-granting ticket with its callback
 * URL for PROXIED, and only the TGT for DIRECT. Destroying the PROXIED sessions keeps the TGT.
 * Destroying the TGT by id sends the browser back to the password form.
 */
package cas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job: the SSO sessions report lists the active sessions (all, proxied, direct) as JSON and on its page, and ends them. */
public class SsoSessionsReportIT {

    @BeforeClass
    public static void start() throws Exception {
        CasServer.MAIN.start();
    }

    static String report(final String path, final String... form) throws Exception {
        final String url = CasServer.MAIN.url("/statistics/ssosessions" + path);
        // With no form fields the report is fetched by GET; otherwise the name/value pairs are
        // posted.
        return (form.length == 0 ? new Browser().get(url) : new Browser().post(url, form)).body;
    }

    @Test
    public void sessionsAreListedByTypeAndEnded() throws Exception {
        final PgtCallback callback = new PgtCallback();
        final Browser teacher = new Browser();
        final String pgt;
        try {
            pgt = callback.proxyGrantingTicket(teacher);
        } finally {
            // The callback is only needed until the proxy-granting ticket has arrived.
            callback.stop();
        }
        // Reusing the CASTGC cookie, the browser gets a new ticket without the form, which shows
        // its session is live before the report is read.
        teacher.get(CasServer.MAIN.url("/login?service=" + SignInIT.SERVICE));
        assertNotNull(teacher.ticket());
        final String tgt = teacher.cookies.get("CASTGC");

        final String all = report("/getSsoSessions");
        // The pattern fixes the JSON field order and formats: a numeric date, a 19-character
        // formatted date, a use count of 2, and the TGT from the cookie.
        assertTrue(all, all.matches("(?s).*\\{\"authenticated_principal\":\"UT1003025\",\"principal_attributes\":\\{[^{}]*\\},"
                + "\"authentication_date\":\\d+,\"authentication_date_formatted\":\"[-0-9 :]{19}\",\"number_of_uses\":2,"
                + "\"ticket_granting_ticket\":\"" + tgt + "\".*"));
        assertTrue(all, all.contains("\"ticket_granting_ticket\":\"" + pgt + "\""));
        final String proxied = report("/getSsoSessions?type=PROXIED");
        assertTrue(proxied, proxied.contains(pgt) && proxied.contains("\"is_proxied\":true,\"proxied_by\":\"" + callback.url + "\"}"));
        assertFalse(proxied, proxied.contains(tgt));
        final String direct = report("/getSsoSessions?type=DIRECT");
        assertTrue(direct, direct.contains(tgt) && !direct.contains(pgt));
        final String page = report("");
        assertTrue(page, page.contains("<td>UT1003025</td>") && page.contains("<td>" + tgt + "</td>"));

        assertEquals("{\"status\":200}", report("/destroySsoSessions", "type", "PROXIED"));
        assertFalse(report("/getSsoSessions?type=PROXIED").contains(pgt));
        assertTrue(report("/getSsoSessions?type=DIRECT").contains(tgt));

        assertEquals("{\"status\":200,\"ticketGrantingTicket\":\"" + tgt + "\"}", report("/destroySsoSession", "ticketGrantingTicket", tgt));
        // Once the TGT is destroyed, the same cookie no longer signs in silently, so the password
        // form comes back.
        teacher.get(CasServer.MAIN.url("/login?service=" + SignInIT.SERVICE));
        assertEquals(200, teacher.status);
        assertTrue(teacher.body.contains("id=\"password\""));
    }
}
