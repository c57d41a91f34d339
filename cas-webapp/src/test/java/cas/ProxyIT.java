/*
 * Tests proxying end to end. A proxy-granting ticket received through a PgtCallback is exchanged
 * at /proxy for a proxy ticket to a backend service. Validating that ticket must give the
 * teacher's principal and list the callback URL as the proxy.
 */
package cas;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job: a proxy ticket from /proxy, whose validation lists the proxy chain. */
public class ProxyIT {

    @BeforeClass
    public static void start() throws Exception {
        CasServer.MAIN.start();
    }

    @Test
    public void proxyTicketListsItsProxy() throws Exception {
        final PgtCallback callback = new PgtCallback();
        try {
            final String pgt = callback.proxyGrantingTicket(new Browser());
            final String proxy = new Browser().get(CasServer.MAIN.url("/proxy?pgt=" + pgt
                    + "&targetService=http://localhost:8102/backend")).body;
            final String pt = proxy.replaceAll("(?s).*<cas:proxyTicket>([^<]*)<.*", "$1");
            final String validation = new Browser().get(CasServer.MAIN.url("/proxyValidate?ticket=" + pt
                    + "&service=http://localhost:8102/backend")).body;
            assertTrue(validation, validation.contains("<cas:user>UT1003025</cas:user>"));
            assertTrue(validation, validation.contains("<cas:proxy>" + callback.url + "</cas:proxy>"));
            // Without targetService the /proxy request is refused with INVALID_REQUEST.
            assertTrue(new Browser().get(CasServer.MAIN.url("/proxy?pgt=" + pgt)).body.contains("INVALID_REQUEST"));
        } finally {
            // Runs in finally so the callback server stops even when an assertion fails.
            callback.stop();
        }
    }
}
