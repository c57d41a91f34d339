/*
 * Integration tests for the cached sign-in example. start runs the sign-in server from the stubs
 * package, plus the app's web.xml in an embedded Jetty on port 8108. A Browser sends a chosen
 * User-Agent and X-Forwarded-For and keeps cookies in a plain map. Tests check the HTTP answers
 * and also the server state directly, through the app's session handler and CacheHandler. signIn
 * posts the login form to the sign-in server and reads the issued ticket from the cookie it sets.
 */
package examples.cachedsignin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.jasig.cas.client.util.CacheHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.servers.DianpingSsoServer;

/**
 * The example web app (its web.xml) in an embedded Jetty on 127.0.0.1:8108, signing in at the stand-in
 * sign-in side on 127.0.0.1:9008; both share the assertion cache in memcached on 127.0.0.1:11211.
 */
public class CachedSignInExampleTest {

    private static final String APP = "http://127.0.0.1:8108";
    private static final String SSO = "http://127.0.0.1:9008";

    private static HttpServer sso;
    private static Server jetty;
    /**
     * Kept so tests can look up and invalidate server-side sessions through its session handler.
     */
    private static WebAppContext app;

    @BeforeClass
    public static void start() throws Exception {
        sso = DianpingSsoServer.start();
        jetty = new Server(new InetSocketAddress("127.0.0.1", 8108));
        app = new WebAppContext("src/main/webapp", "/");
        jetty.setHandler(app);
        jetty.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        jetty.stop();
        sso.stop(0);
    }

    @Test
    public void signInFilter() throws Exception {
        final Browser browser = new Browser("Java", "127.0.0.1");
        // A protected path without a ticket redirects to the sign-in server's login, with the
        // encoded page as the service.
        assertEquals(302, browser.go(APP + "/page", null));
        assertEquals(SSO + "/login?service=" + enc(APP + "/page"), browser.location);
        assertEquals(200, browser.go(APP + "/public/about", null));
        assertEquals(200, browser.go(APP + "/health", null));
        // A ticket that no sign-in issued, given in the query, is still expected to get 200 rather
        // than a redirect.
        assertEquals(200, browser.go(APP + "/page?ticket=ST-from-the-address-bar", null));

        // After sign-in, the same browser is expected to reach /page without a ticket parameter
        // and see the principal name.
        signIn(browser, "/page");
        assertEquals(200, browser.go(APP + "/page", null));
        assertTrue(browser.body, browser.body.contains("Signed in as <b>alice</b>"));
    }

    @Test
    public void reEntryFromAnotherAddressSignsOut() throws Exception {
        final Browser browser = new Browser("Mozilla/5.0 Chrome/120.0", "203.0.113.7");
        signIn(browser, "/");
        assertEquals(200, browser.go(APP + "/", null));

        // The same cookies sent from another forwarded address are expected to be redirected to
        // logout. Afterwards even the first address must sign in again, so the session was ended,
        // not just refused.
        browser.address = "198.51.100.9";
        assertEquals(302, browser.go(APP + "/", null));
        assertEquals(SSO + "/logout?service=" + enc(APP + "/"), browser.location);
        browser.address = "203.0.113.7";
        assertEquals(302, browser.go(APP + "/", null));
        assertTrue(browser.location, browser.location.startsWith(SSO + "/login?service="));
    }

    @Test
    public void logoutRequestEndsTheSessionAndDropsTheAssertion() throws Exception {
        final Browser browser = new Browser("Java", "127.0.0.1");
        final String st = signIn(browser, "/");
        final String sessionId = sessionId(browser);
        final CacheHandler cache = new CacheHandler();
        // After sign-in, getMappingId for the session id is expected to return the issued ticket.
        assertEquals(st, cache.getMappingId(sessionId));

        // The logout on the sign-in server is expected to end the app's session and remove both
        // cache entries checked below.
        assertEquals(302, browser.go(SSO + "/logout?service=" + enc(APP + "/"), null));
        assertNull(app.getSessionHandler().getSession(sessionId));
        assertNull(cache.getAssertion(st));
        assertNull(cache.getMappingId(sessionId));
        assertEquals(302, browser.go(APP + "/", null));
    }

    @Test
    public void sessionEndDropsTheAssertion() throws Exception {
        final Browser browser = new Browser("Java", "127.0.0.1");
        final String st = signIn(browser, "/");
        final String sessionId = sessionId(browser);
        assertNotNull(new CacheHandler().getAssertion(st));

        // Invalidating the session directly, with no logout request, is expected to send the next
        // visit back to login.
        app.getSessionHandler().getSession(sessionId).invalidate();
        assertEquals(302, browser.go(APP + "/", null));
        assertTrue(browser.location, browser.location.startsWith(SSO + "/login?service="));
    }

    /** Signs alice in at the sign-in side and lands on the page with ?ticket=; returns the ticket. */
    private static String signIn(final Browser browser, final String path) throws IOException {
        // Posts credentials together with the service. The answer is a 302 back to the page, plus
        // a ticket cookie holding the issued ticket.
        assertEquals(302, browser.go(SSO + "/login", "username=alice&password=alice-pw&service=" + enc(APP + path)));
        final String st = browser.cookies.get("ticket");
        // The redirect must carry the same ticket as a query parameter.
        assertEquals(APP + path + "?ticket=" + st, browser.location);
        assertEquals(200, browser.go(browser.location, null));
        return st;
    }

    private static String sessionId(final Browser browser) {
        // Jetty's id manager reduces the cookie value to the plain session id under which the
        // session handler stores the session.
        return app.getSessionHandler().getSessionIdManager().getId(browser.cookies.get("JSESSIONID"));
    }

    private static String enc(final String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** Keeps the cookies of 127.0.0.1 (any port), follows no redirect. */
    private static final class Browser {
        /**
         * Cookies are keyed by name alone, with host, port and path ignored, so cookies from the
         * app and the sign-in server are mixed and sent to both.
         */
        final Map<String, String> cookies = new HashMap<>();
        final String userAgent;
        String address;
        String location;
        String body;

        Browser(final String userAgent, final String address) {
            this.userAgent = userAgent;
            this.address = address;
        }

        int go(final String url, final String form) throws IOException {
            final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", userAgent);
            // Read on every request, so a test can change the address between calls.
            c.setRequestProperty("X-Forwarded-For", address);
            final StringBuilder cookie = new StringBuilder();
            for (final Map.Entry<String, String> e : cookies.entrySet()) {
                // Joins the cookies as "a=1; b=2"; the header is set only when at least one cookie
                // is stored.
                cookie.append(cookie.length() == 0 ? "" : "; ").append(e.getKey()).append('=').append(e.getValue());
            }
            if (cookie.length() > 0) {
                c.setRequestProperty("Cookie", cookie.toString());
            }
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            final int status = c.getResponseCode();
            for (final Map.Entry<String, List<String>> header : c.getHeaderFields().entrySet()) {
                if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) {
                    continue;
                }
                for (final String set : header.getValue()) {
                    // Takes the name=value before the first ";" and splits at the first "=" only,
                    // so a value may itself contain "=".
                    final String[] nv = set.split(";")[0].split("=", 2);
                    // Max-Age=0 anywhere in the header, or an empty value, deletes the cookie;
                    // otherwise the cookie is added or replaced.
                    if (set.contains("Max-Age=0") || nv[1].isEmpty()) {
                        cookies.remove(nv[0]);
                    } else {
                        cookies.put(nv[0], nv[1]);
                    }
                }
            }
            location = c.getHeaderField("Location");
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Whichever stream was chosen is closed afterwards; a null error stream is allowed
            // both here and in the read loop.
            try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                final byte[] buf = new byte[4096];
                for (int n; in != null && (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                }
            }
            body = new String(out.toByteArray(), StandardCharsets.UTF_8);
            return status;
        }
    }
}
