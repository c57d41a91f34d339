/*
 * Signs a pupil account in on the main server, with a stub catalogue server running beside it, and
 * checks that the feed is built from the caller's own session and that an anonymous caller gets
 * nothing. Only the stub is stopped after the class.
 */
package cas;

import static cas.ValidationIT.assertHas;
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.servers.CatalogueServer;

/** Job: /fluxXml answers, as text/xml, the porteur's catalogue fetched with the signed-in user's TGC. */
public class CatalogueFeedIT {

    private static HttpServer catalogue;

    @BeforeClass
    public static void start() throws Exception {
        CasServer.MAIN.start();
        catalogue = CatalogueServer.start();
    }

    @AfterClass
    public static void stop() {
        catalogue.stop(0);
    }

    @Test
    public void signedInUserGetsTheCatalogueOfHisSession() throws Exception {
        final Browser browser = new Browser();
        browser.login(CasServer.MAIN, SignInIT.SERVICE, "lmartin", "Eleve-2024");
        browser.get(CasServer.MAIN.url("/fluxXml"));
        // Spaces are removed and case is lowered, so a header such as "text/xml; charset=UTF-8"
        // still compares equal.
        assertEquals("text/xml;charset=utf-8", browser.type.replace(" ", "").toLowerCase());
        // The session attribute must equal the browser's CASTGC cookie, which ties the feed to
        // this sign-on.
        assertHas(browser.body, "<catalogue session='" + browser.cookies.get("CASTGC") + "' visite='1'>",
                "nom='Manuel numerique de mathematiques'");
        // A fresh browser has no CASTGC cookie, so the body must be empty.
        assertEquals("", new Browser().get(CasServer.MAIN.url("/fluxXml")).body.trim());
    }
}
