/*
 * Integration tests that start the OAuth2 server from OAuth2Server, assemble a deployable copy of
 * the web app under target/unpacked-webapp and run it in Jetty, then drive both over HTTP with a
 * cookie-keeping client. They cover sign-in through the authorization code flow, the bearer token
 * check in front of the API, query-string parsing, session and application tokens, and the
 * organisation and message clients. Helper methods get client-credentials tokens, get a token once
 * it has expired, and sign a user in directly at the authorize endpoint.
 */
package examples.oauth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.quaralia.sso.client.util.ClassPathUtil;
import com.quaralia.sso.client.util.IgnoreUtil;
import com.sun.net.httpserver.HttpServer;

import stubs.servers.OAuth2Server;

/**
 * The example web app unpacked as it is deployed (web.xml, WEB-INF/classes with the example and
 * 003_client), in an embedded Jetty on 127.0.0.1:8103, with the stand-in OAuth2 server on
 * 127.0.0.1:9003.
 */
public class OAuth2ExampleTest {

    /**
     * Base URLs. Browser also uses APP to decide which responses may set its cookie.
     */
    private static final String APP = "http://127.0.0.1:8103";
    private static final String SSO = "http://127.0.0.1:9003";

    private static HttpServer sso;
    private static Server jetty;

    @BeforeClass
    public static void start() throws Exception {
        sso = OAuth2Server.start();
        // The copy holds the web folder, the example's compiled classes and the client library, so
        // the app loads them from WEB-INF.
        final Path webapp = Paths.get("target/unpacked-webapp");
        copy(Paths.get("src/main/webapp"), webapp);
        copy(Paths.get("target/classes"), webapp.resolve("WEB-INF/classes"));
        // ClassPathUtil's code source is either a classes folder or a jar. A folder is merged into
        // WEB-INF/classes, and a jar goes into WEB-INF/lib under its own name.
        final File part = new File(ClassPathUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        copy(part.toPath(), webapp.resolve(part.isDirectory() ? "WEB-INF/classes" : "WEB-INF/lib/" + part.getName()));
        jetty = new Server(new InetSocketAddress("127.0.0.1", 8103));
        jetty.setHandler(new WebAppContext(webapp.toString(), "/"));
        jetty.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        jetty.stop();
        sso.stop(0);
    }

    @Test
    public void signInByAuthorizationCode() throws Exception {
        final Browser browser = new Browser();
        // The anonymous page shows the sign-in link, whose redirect_uri keeps the query tab=1.
        assertEquals(200, browser.go("GET", APP + "/index?tab=1", null, null));
        assertTrue(browser.body, browser.body.contains("Not signed in."));
        final Matcher link = Pattern.compile("href='([^']+)'").matcher(browser.body);
        assertTrue(link.find());
        // The link is HTML-escaped in the page, so &amp; is turned back into & before it is used.
        final String authorize = link.group(1).replace("&amp;", "&");
        assertEquals(SSO + "/oauth2/authorize?response_type=code&client_id=example003&redirect_uri="
            + enc(APP + "/index?tab=1"), authorize);

        // Posting credentials to the authorize URL redirects to the app with the code appended
        // after tab=1.
        assertEquals(302, browser.go("POST", authorize, null, "loginid=alice&password=alice"));
        assertTrue(browser.location, browser.location.startsWith(APP + "/index?tab=1&code="));
        // The app exchanges the code and redirects to the URL without it. The path may carry
        // ;jsessionid, which the pattern allows.
        assertEquals(302, browser.go("GET", browser.location, null, null));
        assertTrue(browser.location, browser.location.matches(Pattern.quote(APP + "/index") + "(;jsessionid=[^?]+)?\\?tab=1"));
        assertEquals(200, browser.go("GET", browser.location, null, null));
        assertTrue(browser.body, browser.body.contains("Signed in as <b>alice</b>."));

        // A code the server never issued makes the request fail with 500, here in a fresh session.
        assertEquals(500, new Browser().go("GET", APP + "/index?code=not-issued", null, null));
    }

    @Test
    public void bearerTokenGuard() throws Exception {
        final Browser api = new Browser();
        // Oltu 1.0.2 takes a header token only on a form POST (on GET its body style fails the request)
        final String token = clientToken("example003", "secret003");
        // The token travels in the Authorization header on a POST with an empty form body.
        assertEquals(200, api.go("POST", APP + "/api/orders", "Bearer " + token, ""));
        assertEquals("{\"served\":\"/api/orders\"}", api.body);
        // a failure of the API after the token check reaches the container
        assertEquals(500, api.go("GET", APP + "/api/fail?access_token=" + token, null, null));

        // A token the server does not know is refused with 401 and an invalid_token JSON body.
        assertEquals(401, api.go("GET", APP + "/api/orders?access_token=forged", null, null));
        assertEquals("{\"error\":\"invalid_token\",\"errorDescription\":\"unknown access_token\"}", api.body);
        // expiredToken waits past the one-second lifetime, so the error is expired_token.
        assertEquals(401, api.go("GET", APP + "/api/orders?access_token=" + expiredToken(), null, null));
        assertTrue(api.body, api.body.startsWith("{\"error\":\"expired_token\""));
        // A request with no token at all is also refused with 401.
        assertEquals(401, api.go("GET", APP + "/api/orders", null, null));
        assertTrue(api.body, api.body.contains("Missing authorization header"));
        // static resources skip the check, actions do not
        assertEquals(401, api.go("GET", APP + "/api/orders.action", null, null));
        assertEquals(200, api.go("GET", APP + "/api/logo.png", null, null));

        // Paths under /api/public/ pass without a token.
        assertEquals(200, api.go("GET", APP + "/api/public/about", null, null));
    }

    @Test
    public void queryStringParameter() {
        // Only the exact key bb matches, not the bb at the end of abb, so the result is 22.
        assertEquals("22", IgnoreUtil.getRequestByQueryString("abb=1&bb=22", "bb"));
    }

    @Test
    public void sessionAndApplicationTokens() throws Exception {
        // Signs in as bob and reads both tokens from the page, then checks that the API accepts
        // each of them.
        final Browser browser = signIn("bob");
        final String user = find(browser.body, "Access token: <code>([0-9a-f]+)</code>");
        final String app = find(browser.body, "Application token: <code>([0-9a-f]+)</code>");
        final Browser api = new Browser();
        assertEquals(200, api.go("GET", APP + "/api/me?access_token=" + user, null, null));
        assertEquals(200, api.go("GET", APP + "/api/me?access_token=" + app, null, null));

        final Browser anonymous = new Browser();
        anonymous.go("GET", APP + "/index", null, null);
        // Without a session, the access token line is empty.
        assertTrue(anonymous.body, anonymous.body.contains("Access token: <code></code>"));
    }

    @Test
    public void organisationClient() throws Exception {
        final Browser browser = signIn("alice");
        // The second-level call lists Development but not Web team.
        browser.go("GET", APP + "/index?organ=getAllSecondOu", null, null);
        assertTrue(browser.body, browser.body.contains("\"ouName\":\"Development\""));
        assertTrue(browser.body, !browser.body.contains("Web team"));

        // An expired token and a token from a client without the organisation service show up as
        // exception class names in the page.
        browser.go("GET", APP + "/index?organ=getAllOu&token=" + expiredToken(), null, null);
        assertTrue(browser.body, browser.body.contains("PaasTokenInvalidException"));
        browser.go("GET", APP + "/index?organ=getAllOu&token=" + clientToken("unsubscribed", "secret-unsub"), null, null);
        assertTrue(browser.body, browser.body.contains("PaasNoRightException"));
    }

    @Test
    public void messageClient() throws Exception {
        final Browser browser = signIn("bob");
        // bob starts with no messages. After he sends one to himself, the count is 1 and the title
        // decoded from the form appears.
        assertTrue(browser.body, browser.body.contains("\"count\":0"));
        assertEquals(200, browser.go("POST", APP + "/index", null, "title=Quarterly+report&content=due"));
        assertTrue(browser.body, browser.body.contains("sendmessage: {"));
        assertTrue(browser.body, browser.body.contains("\"count\":1"));
        assertTrue(browser.body, browser.body.contains("\"title\":\"Quarterly report\""));
    }

    /**
     * Posts credentials straight to the authorize endpoint, then follows the code redirect and the
     * one after it. The browser ends on the signed-in page holding the app's session cookie.
     */
    private static Browser signIn(final String user) throws IOException {
        final Browser browser = new Browser();
        browser.go("POST", SSO + "/oauth2/authorize", null, "client_id=example003&redirect_uri=" + enc(APP + "/index")
            + "&loginid=" + user + "&password=" + user);
        browser.go("GET", browser.location, null, null);
        browser.go("GET", browser.location, null, null);
        return browser;
    }

    private static String clientToken(final String client, final String secret) throws IOException {
        final Browser browser = new Browser();
        // Gets a token by the client-credentials grant and pulls the hex access_token out of the
        // JSON reply.
        browser.go("POST", SSO + "/oauth2/token", null, "grant_type=client_credentials&client_id=" + client + "&client_secret=" + secret);
        return find(browser.body, "\"access_token\":\"([0-9a-f]+)\"");
    }

    /** A token of the client whose tokens last one second, once expired. */
    private static String expiredToken() throws Exception {
        final String token = clientToken("shortlived", "secret-short");
        // 1100 ms passes the one-second lifetime with a margin.
        Thread.sleep(1100);
        return token;
    }

    /**
     * Fails the test, with the text as message, when the pattern is absent; otherwise returns the
     * first group.
     */
    private static String find(final String text, final String regex) {
        final Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(text, m.find());
        return m.group(1);
    }

    private static String enc(final String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    /**
     * Copies a tree, creating folders as needed and overwriting existing files. When from is a
     * single file, the walk yields only that file, its relative path is empty, and it is copied to
     * to itself, as for the jar above.
     */
    private static void copy(final Path from, final Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (final Path file : (Iterable<Path>) files::iterator) {
                final Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Keeps the session cookie; does not follow redirects. */
    private static final class Browser {
        /**
         * cookie is the name=value of the app's last Set-Cookie; location and body come from the
         * last response.
         */
        String cookie;
        String location;
        String body;

        int go(final String method, final String url, final String authorization, final String form) throws IOException {
            final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod(method);
            if (cookie != null) {
                c.setRequestProperty("Cookie", cookie);
            }
            if (authorization != null) {
                c.setRequestProperty("Authorization", authorization);
            }
            if (form != null) {
                c.setDoOutput(true);
                // Forms are sent URL-encoded so the servers parse them into request parameters.
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            final int status = c.getResponseCode();
            final String setCookie = c.getHeaderField("Set-Cookie");
            // Cookies are kept only from the app's responses, so the OAuth2 server's cookies never
            // replace the app session.
            if (setCookie != null && url.startsWith(APP)) {
                cookie = setCookie.split(";")[0];
            }
            location = c.getHeaderField("Location");
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Error bodies come from the error stream, which can be null. The bytes are read in
            // 4096-byte chunks and decoded as UTF-8 only once complete, so a multi-byte character
            // split across chunks still decodes.
            try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
                if (in != null) {
                    final byte[] buffer = new byte[4096];
                    for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                        bytes.write(buffer, 0, n);
                    }
                }
            }
            body = bytes.toString("UTF-8");
            return status;
        }
    }
}
