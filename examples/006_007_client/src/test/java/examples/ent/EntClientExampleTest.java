/*
 * Integration tests that drive the example web app over real HTTP. start launches the CAS server
 * as a child process when its login page does not already answer 200, then serves the app's
 * web.xml from an embedded Jetty whose connector applies forwarded headers. Each test uses a
 * Browser, which keeps cookies and records the status, Location and body of the last response. A
 * test walks the redirect to CAS, the login form post and the return with a ticket, then checks
 * the values the servlet prints. One test builds the filters by hand in a Jetty of its own; stop
 * shuts down Jetty and, if start launched it, the CAS process.
 */
package examples.ent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.jasig.cas.client.authentication.AuthenticationFilter;
import org.jasig.cas.client.session.SSODevFilter;
import org.jasig.cas.client.util.XmlParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example web app (its web.xml) in an embedded Jetty on 127.0.0.1:8106, signing in at the project's
 * CAS server (cas-webapp) on 127.0.0.1:8080, started here unless it already answers.
 */
public class EntClientExampleTest {

    private static final String APP = "http://127.0.0.1:8106";
    private static final String CAS = "http://127.0.0.1:8080/cas";

    /**
     * Stays null when a CAS server was already answering; stop uses this to leave such a server
     * running.
     */
    private static Process cas;
    private static Server jetty;

    @BeforeClass
    public static void start() throws Exception {
        // Any status other than 200 starts a new server, including the -1 that status returns when
        // the connection fails.
        if (status(CAS + "/login") != 200) {
            // The --add-opens flags allow deep reflection into those JDK packages from unnamed
            // modules. The working directory is the cas-webapp project, so the jar and war paths
            // resolve there. The log path is resolved against the test JVM's own working
            // directory.
            cas = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "--add-opens", "java.base/java.util=ALL-UNNAMED", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                    "--add-opens", "java.base/java.lang.reflect=ALL-UNNAMED", "--add-opens", "java.base/java.text=ALL-UNNAMED",
                    "--add-opens", "java.desktop/java.beans=ALL-UNNAMED", "-jar", "target/jetty-runner.jar",
                    "--host", "127.0.0.1", "--port", "8080", "--path", "/cas", "target/cas.war")
                    .directory(new File("../../cas-webapp")).redirectErrorStream(true)
                    .redirectOutput(new File("target/cas-server.log")).start();
            // Polls once a second for at most 240 tries, about four minutes; if the server never
            // answers, setup still goes on and the tests fail on their own requests.
            for (int i = 0; i < 240 && status(CAS + "/login") != 200; i++) {
                Thread.sleep(1000);
            }
        }
        jetty = new Server();
        // behind a proxy: the client address comes from X-Forwarded-For
        final HttpConfiguration http = new HttpConfiguration();
        http.addCustomizer(new ForwardedRequestCustomizer());
        final ServerConnector connector = new ServerConnector(jetty, new HttpConnectionFactory(http));
        connector.setHost("127.0.0.1");
        connector.setPort(8106);
        jetty.addConnector(connector);
        // Serves the app from its source webapp folder at the root, so the filters and servlets in
        // its web.xml apply.
        jetty.setHandler(new WebAppContext("src/main/webapp", "/"));
        jetty.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        jetty.stop();
        // Only a process that start launched is destroyed; waitFor blocks until that process has
        // exited.
        if (cas != null) {
            cas.destroy();
            cas.waitFor();
        }
    }

    @Test
    public void entSignInFilter() throws Exception {
        final Browser browser = new Browser();
        // An unauthenticated request to the root is redirected to CAS with the URL-encoded app
        // address as the service.
        assertEquals(302, browser.go(APP + "/", null));
        assertEquals(CAS + "/login?service=" + enc(APP + "/"), browser.location);
        final Browser noCookie = new Browser();
        // For /nocookie/ the test expects the service URL to carry the session id as a
        // ;jsessionid= path parameter, so only the prefix is compared.
        noCookie.go(APP + "/nocookie/", null);
        assertTrue(noCookie.location, noCookie.location.startsWith(CAS + "/login?service=" + enc(APP + "/nocookie/;jsessionid=")));

        // signIn opens browser.location, so it must follow the go that produced the CAS redirect.
        signIn(browser);
        assertTrue(browser.body, browser.body.contains("session ENT_TICKET = ST-"));
        assertTrue(browser.body, browser.body.contains("session ENT_USERTYPE = UT"));
        assertTrue(browser.body, browser.body.contains("session ENT_USERID = 1001025"));

        // New browsers without cookies get 200 on /public/ and on a theme file, so these paths are
        // not sent to CAS.
        assertEquals(200, new Browser().go(APP + "/public/", null));
        assertEquals(200, new Browser().go(APP + "/theme/static/site.css", null));
    }

    @Test
    public void signOutThroughModAuthCasCookie() throws Exception {
        final Browser browser = new Browser();
        browser.go(APP + "/", null);
        signIn(browser);
        // On a signed-in session the first MOD_AUTH_CAS value is expected to be stored as a
        // session attribute without a new sign-in.
        browser.modAuthCas = "v1";
        assertEquals(200, browser.go(APP + "/", null));
        assertTrue(browser.body, browser.body.contains("session MOD_AUTH_CAS = v1"));

        // A changed value is expected to send the browser back to the CAS login; after signing in
        // again, the new value is stored.
        browser.modAuthCas = "v2";
        assertEquals(302, browser.go(APP + "/", null));
        assertTrue(browser.location, browser.location.startsWith(CAS + "/login?"));
        signIn(browser);
        assertTrue(browser.body, browser.body.contains("session MOD_AUTH_CAS = v2"));

        // With the cookie gone, the browser is also expected to be sent back to the CAS login.
        browser.modAuthCas = null;
        assertEquals(302, browser.go(APP + "/", null));
        assertTrue(browser.location, browser.location.startsWith(CAS + "/login?"));
    }

    @Test
    public void developmentSignIn() throws Exception {
        final Browser browser = new Browser();
        // /dev/ answers 200 with no CAS step. The expected lines show the configured values both
        // as headers, with groups as "501;502", and in the session, where groups print as the list
        // [501, 502].
        assertEquals(200, browser.go(APP + "/dev/", null));
        for (final String line : new String[] {"header ENT_USERTYPE = UT", "header ENT_USERID = 1001025",
                "header ENT_USERGROUPES = 501;502", "header ENT_PORTEUR = CRIF", "session ENT_USERTYPE = UT",
                "session ENT_USERID = 1001025", "session ENT_USERGROUPES = [501, 502]", "session ENT_PORTEUR = CRIF"}) {
            assertTrue(browser.body, browser.body.contains(line));
        }
    }

    @Test
    public void emptyEntryInUrlExcludeAndSpaceInDevelopmentHeader() throws Exception {
        // 007's filters as in the example's web.xml, in a Jetty of their own on any free port
        final Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        // SESSIONS turns on session support, which the filters and the servlet's getSession calls
        // rely on.
        final ServletContextHandler context = new ServletContextHandler(server, "/", ServletContextHandler.SESSIONS);
        final FilterHolder authentication = context.addFilter(AuthenticationFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        authentication.setInitParameter("casServerLoginUrl", CAS + "/login");
        authentication.setInitParameter("serverName", APP);
        // The list has an empty entry between the two commas; the test expects the root still to
        // require sign-in and /dev still to be reachable.
        authentication.setInitParameter("urlExclude", "/public,,/dev");
        // The value contains a space, and the page is expected to show it unchanged in the
        // ENT_PORTEUR header.
        context.addFilter(SSODevFilter.class, "/dev/*", EnumSet.of(DispatcherType.REQUEST)).setInitParameter("ENT_PORTEUR", "CRIF AGRI");
        context.addServlet(EntSessionServlet.class, "/");
        server.start();
        try {
            // Port 0 made the OS pick a free port, so the real one is read back from the first
            // connector after start.
            final String app = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            final Browser browser = new Browser();
            assertEquals(302, browser.go(app + "/", null));
            assertEquals(200, browser.go(app + "/dev/", null));
            assertTrue(browser.body, browser.body.contains("header ENT_PORTEUR = CRIF AGRI"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void groupsFromTheCasAnswer() throws Exception {
        final Browser browser = new Browser();
        // Opens the CAS login for the app's service directly, without going through the app.
        browser.go(CAS + "/login?service=" + enc(APP + "/"), null);
        submitLogin(browser);
        // The ticket is everything after "ticket=" in Location (7 is the length of "ticket="). It
        // is validated here directly, so the app never consumes it.
        final String ticket = browser.location.substring(browser.location.indexOf("ticket=") + 7);
        browser.go(CAS + "/serviceValidate?ticket=" + ticket + "&service=" + enc(APP + "/"), null);
        // The group list parsed from the validation answer is expected to hold the single group
        // 501.
        assertEquals(Arrays.asList(501L), new XmlParser(browser.body).getGroupeList());
    }

    @Test
    public void serversByClientAddress() throws Exception {
        final Browser browser = new Browser();
        browser.go(APP + "/public/", null);
        assertTrue(browser.body, browser.body.contains("client address = 127.0.0.1"));
        assertTrue(browser.body, browser.body.contains("CAS server = http://127.0.0.1:8080/cas"));
        assertTrue(browser.body, browser.body.contains("application = http://127.0.0.1:8106"));

        // With this forwarded address the expected servers switch to localhost on the same ports;
        // only these two cases are checked.
        browser.forwardedFor = "192.0.2.10";
        browser.go(APP + "/public/", null);
        assertTrue(browser.body, browser.body.contains("client address = 192.0.2.10"));
        assertTrue(browser.body, browser.body.contains("CAS server = http://localhost:8080/cas"));
        assertTrue(browser.body, browser.body.contains("application = http://localhost:8106"));
    }

    /** From the CAS login page the browser was sent to, signs in as the pupil lmartin and comes back to the page. */
    private static void signIn(final Browser browser) throws IOException {
        // browser.location must still hold the CAS login URL from the previous redirect.
        assertEquals(200, browser.go(browser.location, null));
        submitLogin(browser);
        // follow walks the 302 chain back to the app, so body then holds the servlet's page.
        assertEquals(200, browser.follow());
    }

    /** Posts the CAS login form on the current page as lmartin / Eleve-2024: 302 to the service with a ticket. */
    private static void submitLogin(final Browser browser) throws IOException {
        // Takes the first form's action; group 1 is the raw attribute value, still HTML-escaped.
        final Matcher action = Pattern.compile("<form[^>]*action=\"([^\"]*)\"").matcher(browser.body);
        assertTrue(browser.body, action.find());
        final StringBuilder form = new StringBuilder("username=lmartin&password=Eleve-2024");
        // Copies each hidden input, in page order, into the post body with its value encoded. The
        // pattern matches only inputs written exactly as type, name, value in double quotes.
        final Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(browser.body);
        while (hidden.find()) {
            form.append('&').append(hidden.group(1)).append('=').append(enc(hidden.group(2)));
        }
        // The action may be relative, so it is resolved against the CAS base URL after "&amp;" is
        // turned back into "&".
        assertEquals(302, browser.go(URI.create(CAS).resolve(action.group(1).replace("&amp;", "&")).toString(), form.toString()));
        assertTrue(browser.location, browser.location.contains("ticket=ST-"));
    }

    private static int status(final String url) {
        try {
            // Any HTTP answer, error codes included, returns its code; only an IOException, such
            // as a refused connection, gives -1.
            return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
        } catch (final IOException e) {
            return -1;
        }
    }

    private static String enc(final String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** A browser on 127.0.0.1: cookies (plus an optional MOD_AUTH_CAS one), redirects followed on demand. */
    private static final class Browser {

        /**
         * A null store gives the manager its in-memory default, and ACCEPT_ALL keeps cookies from
         * both the app and CAS.
         */
        private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        /**
         * When set, it is sent as an extra Cookie header next to the stored cookies on every
         * request.
         */
        String modAuthCas;
        /**
         * When set, it is sent as X-Forwarded-For on every request.
         */
        String forwardedFor;
        int status;
        String location;
        String body;

        /**
         * Sends one request without following redirects and overwrites status, location and body.
         * A non-null form is written as the request body, which makes the request a POST.
         */
        int go(final String to, final String form) throws IOException {
            final URI uri = URI.create(to);
            final HttpURLConnection c = (HttpURLConnection) new URL(to).openConnection();
            c.setInstanceFollowRedirects(false);
            // The manager returns the matching stored cookies as Cookie header entries for this
            // URI; each is copied onto the connection.
            for (final Map.Entry<String, List<String>> h : cookies.get(uri, new HashMap<String, List<String>>()).entrySet()) {
                for (final String value : h.getValue()) {
                    c.addRequestProperty(h.getKey(), value);
                }
            }
            if (modAuthCas != null) {
                c.addRequestProperty("Cookie", "MOD_AUTH_CAS=" + modAuthCas);
            }
            if (forwardedFor != null) {
                c.setRequestProperty("X-Forwarded-For", forwardedFor);
            }
            if (form != null) {
                c.setDoOutput(true);
                // Once output is enabled and written, HttpURLConnection sends a POST with a
                // form-encoded content type by default.
                c.getOutputStream().write(form.getBytes("UTF-8"));
            }
            status = c.getResponseCode();
            // Saves the response's Set-Cookie headers under the request URI before the body is
            // read.
            cookies.put(uri, c.getHeaderFields());
            location = c.getHeaderField("Location");
            // For status 400 and up the body is on the error stream, which may be null; the loop
            // below stops on null.
            final InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buf = new byte[4096];
            for (int n; in != null && (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            body = new String(out.toByteArray(), "UTF-8");
            return status;
        }

        int follow() throws IOException {
            // Repeats go with each new Location while the status is 302; any other status,
            // including other redirects, ends the loop.
            while (status == 302) {
                go(location, null);
            }
            return status;
        }
    }
}
