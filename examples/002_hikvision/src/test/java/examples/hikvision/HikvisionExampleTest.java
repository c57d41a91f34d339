/*
 * Integration tests that start the server from HikServer and the example web app in Jetty once per
 * class, then drive both over HTTP with a small cookie-keeping client. They check the CAS login
 * redirect built from the request host, the cached casweb address lookup and its error paths, the
 * keep-alive refresh interval, the server URL prefix and the configuration readers. Several tests
 * change static settings in the client library and put them back in finally blocks, so later tests
 * see the earlier values again.
 */
package examples.hikvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.hikvision.common.errorcode.BicRuntimeException;
import com.hikvision.common.errorcode.ISSOClientErrorCode;
import com.hikvision.sso.client.config.util.ConfigUtils;
import com.hikvision.sso.client.config.util.HttpClientSSLUtils;
import com.hikvision.sso.client.config.util.InstallationConfigUtils;
import com.hikvision.sso.client.config.util.ReadConfigUtils;
import com.hikvision.sso.client.keepalive.service.impl.DefaultCasServerUrlGenerator;
import com.hikvision.sso.client.multiline.CasWebMultiLineHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import stubs.servers.HikServer;

/**
 * The example web app (its web.xml) in an embedded Jetty on 127.0.0.1:8102, with the stand-in service
 * directory and casweb on 127.0.0.1:9002.
 */
public class HikvisionExampleTest {

    /**
     * Shared by all tests, started in start and stopped in stop.
     */
    private static HttpServer platform;
    private static Server jetty;

    @BeforeClass
    public static void start() throws Exception {
        // Started first, so it is listening before any test request reaches the web app.
        platform = HikServer.start();
        jetty = new Server(new InetSocketAddress("127.0.0.1", 8102));
        // Serves the web app straight from its source folder, so the web.xml there defines the
        // filters and servlets.
        jetty.setHandler(new WebAppContext("src/main/webapp", "/"));
        jetty.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        jetty.stop();
        platform.stop(0);
    }

    @Test
    public void loginRedirectByRequestHost() throws Exception {
        final Browser a = new Browser();
        assertEquals(302, a.go("http://127.0.0.1:8102/page", null));
        assertEquals("http://127.0.0.1:9002/cas/login?service=" + enc("http://127.0.0.1:8102/page"), a.location);

        final Browser b = new Browser();
        assertEquals(302, b.go("http://localhost:8102/page", null));
        final String login = b.location;
        assertEquals("http://localhost:9002/cas/login?service=" + enc("http://localhost:8102/page"), login);
        // Pages under /public/ answer 200 without a redirect and show no user.
        assertEquals(200, b.go("http://localhost:8102/public/info", null));
        assertTrue(b.body.contains("Not signed in."));

        // signIn posts the credentials and follows the ticket redirects, so the same session now
        // holds an assertion.
        b.signIn(login);
        assertTrue(b.body, b.body.contains("Signed in as <b>admin</b>"));

        // through a proxy on this host: the Host header names the local address with its port
        final Browser c = new Browser();
        // With X-Forwarded-Host set, the redirect uses that host although the connection goes to
        // 127.0.0.1.
        c.forwardedHost = "localhost:8102";
        assertEquals(302, c.go("http://127.0.0.1:8102/page", null));
        assertEquals("http://localhost:9002/cas/login?service=" + enc("http://localhost:8102/page"), c.location);
    }

    @Test
    public void casWebAddressLookupWithCache() throws Exception {
        new Browser().go("http://127.0.0.1:8102/page", null); // the filter fills the handler's settings
        final String lookup = "/bic/svrService/v1/service/cas/casweb";
        // The first lookup for this host fetches from the service directory. The request count
        // afterwards is the baseline.
        assertEquals("http://127.0.0.1:9002/cas", CasWebMultiLineHandler.getAndRefreshCasWebUrl("10.0.0.9:8102", "http"));
        final int fetched = HikServer.requestCount(lookup);
        // A second lookup within the cache time is answered from the cache, so the count does not
        // change.
        assertEquals("http://127.0.0.1:9002/cas", CasWebMultiLineHandler.getAndRefreshCasWebUrl("10.0.0.9:8102", "http"));
        assertEquals(fetched, HikServer.requestCount(lookup));
        // A cache time of 0 plus a short sleep makes the cached entry stale, forcing exactly one
        // more fetch. The finally sets 300000 back.
        CasWebMultiLineHandler.setCacheTime("0");
        try {
            Thread.sleep(5);
            CasWebMultiLineHandler.getAndRefreshCasWebUrl("10.0.0.9:8102", "http");
            assertEquals(fetched + 1, HikServer.requestCount(lookup));
        } finally {
            CasWebMultiLineHandler.setCacheTime("300000");
        }

        // With a token the platform rejects, a lookup on a host not yet looked up throws
        // BicRuntimeException carrying INVALID_TOKEN.
        HttpClientSSLUtils.setHeaderSupplier(token("expired-token"));
        try {
            CasWebMultiLineHandler.getAndRefreshCasWebUrl("10.0.0.10:8102", "http");
            fail();
        } catch (BicRuntimeException e) {
            assertEquals(ISSOClientErrorCode.INVALID_TOKEN.getErrorCode(), e.getErrorCode());
        } finally {
            // Puts back a supplier with the other token, so later tests are not left with the
            // rejected one.
            HttpClientSSLUtils.setHeaderSupplier(token("hik-example-token"));
        }

        // a directory whose network-domain answer carries no list: the default address is kept
        final HttpServer directory = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        directory.createContext("/", new HttpHandler() {
            public void handle(final HttpExchange ex) throws IOException {
                final byte[] answer = (ex.getRequestURI().getPath().endsWith("/netdomains") ? "{\"code\":\"0\",\"data\":{\"total\":\"1\"}}"
                        : "{\"code\":\"0\",\"data\":{\"serviceNodeCode\":\"node-casweb\",\"address\":[{\"key\":\"webPort\","
                        + "\"netprotocol\":\"http\",\"ip\":\"127.0.0.1\",\"port\":\"9002\"}],\"configs\":[{\"key\":\"@context\",\"value\":\"/cas\"}]}}")
                        .getBytes(StandardCharsets.UTF_8);
                // The declared length is the byte count of the UTF-8 answer, not its character
                // count.
                ex.sendResponseHeaders(200, answer.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(answer);
                }
            }
        });
        directory.start();
        // Port 0 let the system pick a free port. It is read back here for the handler and reset
        // to 9002 in the finally.
        CasWebMultiLineHandler.setServiceDirectoryPort(String.valueOf(directory.getAddress().getPort()));
        try {
            assertEquals("http://127.0.0.1:9002/cas", CasWebMultiLineHandler.getAndRefreshCasWebUrl("10.0.0.11:8102", "http"));
        } finally {
            CasWebMultiLineHandler.setServiceDirectoryPort("9002");
            directory.stop(0);
        }
    }

    @Test
    public void keepAlive() throws Exception {
        final Browser browser = new Browser();
        browser.go("http://127.0.0.1:8102/page", null);
        // Signs in so the session holds an assertion whose TGT the filter can refresh.
        browser.signIn(browser.location);
        // The TGT is read from the page, which prints the whole principal name.
        final Matcher tgt = Pattern.compile("TGT-[0-9a-f-]+").matcher(browser.body);
        assertTrue(browser.body, tgt.find());
        // A request right after sign-in, inside the 1000 ms interval, must not trigger a
        // keep-alive call.
        browser.go("http://127.0.0.1:8102/page", null);
        assertEquals(0, HikServer.keepAliveCount(tgt.group()));
        Thread.sleep(1100); // cas.keepalive.interval=1000
        // Once the interval has passed, the next request triggers exactly one keep-alive for that
        // TGT.
        browser.go("http://127.0.0.1:8102/page", null);
        assertEquals(1, HikServer.keepAliveCount(tgt.group()));

        // In web mode the prefix is the casweb address plus /ssoService/v1.
        assertEquals("http://127.0.0.1:9002/cas/ssoService/v1", new DefaultCasServerUrlGenerator().getCasServerUrlPrefix());
        // ConfigUtils keeps its settings in a private static map named props. Reflection reaches
        // it to switch cas.frameworkType for one assertion.
        final Field props = ConfigUtils.class.getDeclaredField("props");
        props.setAccessible(true);
        @SuppressWarnings("unchecked")
        final Map<String, String> casClient = (Map<String, String>) props.get(null);
        casClient.put("cas.frameworkType", "backend");
        try {
            // In backend mode the prefix uses localhost and /center instead. The finally puts web
            // back.
            assertEquals("http://localhost:9002/center/ssoService/v1", new DefaultCasServerUrlGenerator().getCasServerUrlPrefix());
        } finally {
            casClient.put("cas.frameworkType", "web");
        }
    }

    @Test
    public void settingsAndErrorCodes() {
        assertEquals("/login", ConfigUtils.getProperty("cas.web.loginUrl.suffix"));
        // The root used by ReadConfigUtils is the web app's WEB-INF folder, and the indexed
        // exampleweb entries resolve to node-example.
        assertTrue(ReadConfigUtils.getRootCompont().endsWith("/src/main/webapp/WEB-INF"));
        assertEquals("1", InstallationConfigUtils.getProperty("exampleweb.@index"));
        assertEquals("node-example", ReadConfigUtils.getProperty("exampleweb.1.@indexCode"));
        try {
            // Asking for a missing key together with an error code turns the absence into a
            // BicRuntimeException that carries a fixed error code.
            ConfigUtils.getProperty("component.segment.protocol", ISSOClientErrorCode.CAS_CLIENT_LACK_OF_ITEMS_SEGMENT_PROTOCOL);
            fail();
        } catch (BicRuntimeException e) {
            assertEquals("0x00232116", e.getErrorCode());
        }
    }

    /**
     * Builds a header supplier that always sends the given value as the Token header.
     */
    private static HttpClientSSLUtils.HeaderSupplier token(final String token) {
        return new HttpClientSSLUtils.HeaderSupplier() {
            public Map<String, String> getHeaders() {
                return Collections.singletonMap("Token", token);
            }
        };
    }

    /**
     * Encodes as a query value, the same way the service parameter appears in the expected login
     * address.
     */
    private static String enc(final String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** A browser keeping the example's session cookie. */
    private static final class Browser {
        /**
         * cookie holds the name=value of the last JSESSIONID received. location and body come from
         * the last response. forwardedHost, when set, goes with every request.
         */
        private String cookie;
        private String location;
        private String body;
        private String forwardedHost;

        /**
         * Performs one request without following redirects and returns the status. A non-null form
         * is written as the request body.
         */
        int go(final String url, final String form) throws IOException {
            final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            // The session cookie goes only to the web app on port 8102, never to the casweb on
            // 9002, so the two sessions stay apart.
            if (cookie != null && url.contains(":8102/")) {
                c.setRequestProperty("Cookie", cookie);
            }
            if (forwardedHost != null) {
                c.setRequestProperty("X-Forwarded-Host", forwardedHost);
            }
            if (form != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            final int status = c.getResponseCode();
            final String set = c.getHeaderField("Set-Cookie");
            // Only a JSESSIONID cookie is kept, and only its name=value part before the first
            // semicolon.
            if (set != null && set.startsWith("JSESSIONID")) {
                cookie = set.split(";")[0];
            }
            location = c.getHeaderField("Location");
            // Error statuses have their body on the error stream. The \A delimiter reads the whole
            // stream as one token, and an empty body becomes an empty string.
            try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
                 Scanner s = new Scanner(in, "UTF-8")) {
                body = s.useDelimiter("\\A").hasNext() ? s.next() : "";
            }
            return status;
        }

        /** Signs in at the casweb login and follows the redirects back to the page. */
        void signIn(final String login) throws IOException {
            // The login post answers 302 to the service URL with an ST- ticket. The first follow
            // lets the filter validate it and redirect again, and the second loads the page.
            assertEquals(302, go(login, "username=admin&password=hik12345"));
            assertTrue(location, location.contains("ticket=ST-"));
            assertEquals(302, go(location, null));
            assertEquals(200, go(location, null));
        }
    }
}
