/*
 * Integration tests for the single-page-app sign-in example. start runs the CAS server from
 * SpaCasServer and the app's web.xml in Jetty on port 8110, with PassSsoMarker added. Each Browser
 * sends fixed Accept and X-Requested-With headers, which the tests vary to get different answers:
 * a JSON 401 for script calls, a JavaScript redirect from _checkStatus.js, or a plain 302 for
 * pages. Signed-in tests pass through the CAS login and back through the _ajaxLoginCallback.js
 * callback. They then call the API, user-info, pixel and logout endpoints.
 */
package examples.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.servers.SpaCasServer;

/**
 * The example web app (its web.xml) in an embedded Jetty on 127.0.0.1:8110, signing in at the stand-in
 * CAS server on 127.0.0.1:9010.
 */
public class VueAuthenticationExampleTest {

    private static final String APP = "http://127.0.0.1:8110";
    /**
     * The callback URL that the expected JSON answers and redirects embed as the service.
     */
    private static final String CALLBACK = APP + "/_ajaxLoginCallback.js?_source_target=vue-example";

    private static HttpServer cas;
    private static Server jetty;

    @BeforeClass
    public static void start() throws Exception {
        cas = SpaCasServer.start();
        jetty = new Server(new InetSocketAddress("127.0.0.1", 8110));
        final WebAppContext app = new WebAppContext("src/main/webapp", "/");
        // Added in code, so tests can mark a request by sending a header instead of changing
        // web.xml.
        app.addFilter(PassSsoMarker.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        jetty.setHandler(app);
        jetty.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        jetty.stop();
        cas.stop(0);
    }

    @Test
    public void notSignedIn() throws Exception {
        // An XMLHttpRequest asking for JSON gets a JSON body instead of a redirect; the expected
        // text is compared exactly, spacing included.
        final Browser spa = new Browser("application/json", "XMLHttpRequest");
        spa.go(APP + "/api/me", null);
        assertEquals("{\"authented\": 0,\"status\": 401,"
                + "\"ssoBase\": \"http://127.0.0.1:9010/cas/login?_source_target=vue-example\","
                + "\"serviceBase\": \"" + CALLBACK + "\","
                + "\"redirectToUrl\": \"http://127.0.0.1:9010/cas/login?service=" + CALLBACK + "\"}", spa.body());

        final String backUrl = APP + "/index.html";
        // r is the page to return to. The back URL is encoded once inside the callback and again
        // as part of the service, so a "/" in it appears as %252F.
        spa.go(APP + "/_checkStatus.js?r=" + enc(backUrl), null);
        assertEquals("window.location.href='http://127.0.0.1:9010/cas/login?service="
                + enc(CALLBACK + "&_backUrl=" + enc(backUrl)) + "&_source_target=vue-example';", spa.body());

        // /public/ needs no sign-in.
        assertEquals(200, spa.go(APP + "/public/app.js", null));
        // With the marker header the page is served with 200 and no sign-in.
        spa.passSso = true;
        assertEquals(200, spa.go(APP + "/index.html", null));

        // A non-XMLHttpRequest X-Requested-With value is expected to get a 302 to CAS, with the
        // page itself as the service, and a __l cookie set to "true".
        final Browser webView = new Browser("text/html", "com.example.app");
        assertEquals(302, webView.go(backUrl, null));
        assertTrue(webView.location, webView.location.startsWith(
                "http://127.0.0.1:9010/cas/login?service=" + enc(backUrl)));
        assertTrue(webView.location.endsWith("&_source_target=vue-example"));
        assertEquals("true", webView.cookie("__l"));

        // With no X-Requested-With at all, the page also redirects to CAS.
        final Browser browser = new Browser("text/html", null);
        assertEquals(302, browser.go(backUrl, null));
        assertTrue(browser.location, browser.location.startsWith("http://127.0.0.1:9010/cas/login?service=" + enc(backUrl)));
    }

    @Test
    public void signsInAndComesBackThroughTheCallback() throws Exception {
        final Browser webView = new Browser("text/html", "com.example.app");
        webView.go(APP + "/_checkStatus.js?r=" + enc(APP + "/index.html"), null);
        // Strips the script wrapper to leave only the CAS login URL.
        final String login = webView.body().replaceAll("^window.location.href='(.*)';$", "$1");
        assertEquals(200, webView.go(login, null));
        // Posts the credentials to the same login URL. follow then walks the redirects through the
        // callback to the back URL, which url records.
        webView.go(login, "username=alice&password=alice010");
        assertEquals(200, webView.follow());
        assertEquals(APP + "/index.html", webView.url);

        // Once signed in, _checkStatus.js returns an empty script, so the page stays where it is.
        webView.go(APP + "/_checkStatus.js", null);
        assertEquals("", webView.body());
        webView.go(APP + "/api/me", null);
        assertEquals("{\"user\": \"alice\"}", webView.body());

        // A _backUrl on another host is expected not to be followed; the redirect stays within the
        // app.
        assertEquals(302, webView.go(APP + "/_ajaxLoginCallback.js?_backUrl=" + enc("http://www.example.org/"), null));
        assertTrue(webView.location, webView.location.startsWith(APP + "/"));
    }

    @Test
    public void userInfo() throws Exception {
        final Browser webView = signedIn();
        webView.go(APP + "/_getuserinfo.jsonp?callback=f", null);
        // The expected JSONP has each field masked to a short prefix followed by four asterisks,
        // plus a numeric version.
        assertTrue(webView.body(), webView.body().matches(
                "f\\(\\{\"phone\":\"138\\*\\*\\*\\*\",\"userName\":\"Ali\\*\\*\\*\\*\",\"email\":\"ali\\*\\*\\*\\*@example.org\",\"version\":\\d+\\}\\)"));
    }

    @Test
    public void autoLoginPixel() throws Exception {
        final Browser webView = signedIn();
        webView.go(APP + "/_autologin_.jpg", null);
        assertEquals("image/jpeg", webView.type);
        // The pixel must be a JPEG that ImageIO can decode, one pixel wide.
        assertEquals(1, ImageIO.read(new ByteArrayInputStream(webView.bytes)).getWidth());
    }

    @Test
    public void logsOutThroughTheCallback() throws Exception {
        final Browser webView = signedIn();
        // After logout through the callback, an API call from this browser is redirected to the
        // CAS login, because it does not send XMLHttpRequest.
        assertEquals(302, webView.go(APP + "/_ajaxLoginCallback.js?logout=true", null));
        webView.go(APP + "/api/me", null);
        assertEquals(302, webView.status);
        assertTrue(webView.location.startsWith("http://127.0.0.1:9010/cas/login?"));
    }

    /** A web view that signed in at the CAS login it was sent to from the page. */
    private static Browser signedIn() throws IOException {
        final Browser webView = new Browser("text/html", "com.example.app");
        // Without a session, the page redirects straight to the CAS login, and the form is then
        // posted to that same URL.
        webView.go(APP + "/index.html", null);
        webView.go(webView.location, "username=alice&password=alice010");
        assertEquals(200, webView.follow());
        return webView;
    }

    private static String enc(final String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** Marks requests with __pass_sso, as an application's filter in front of the SSO filter would. */
    public static final class PassSsoMarker implements Filter {

        public void init(final FilterConfig config) {
        }

        public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
                throws IOException, ServletException {
            // Only the presence of X-Pass-Sso matters, not its value.
            if (((HttpServletRequest) request).getHeader("X-Pass-Sso") != null) {
                // Set before passing the request down the chain, so filters and servlets further
                // along can read it.
                request.setAttribute("__pass_sso", Boolean.TRUE);
            }
            chain.doFilter(request, response);
        }

        public void destroy() {
        }
    }

    /** A browser on 127.0.0.1: cookies, fixed Accept and X-Requested-With (none if null), redirects followed on demand. */
    private static final class Browser {

        private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        private final String accept;
        private final String requestedWith;
        boolean passSso;
        String url;
        int status;
        String location;
        String type;
        byte[] bytes;

        Browser(final String accept, final String requestedWith) {
            this.accept = accept;
            this.requestedWith = requestedWith;
        }

        int go(final String to, final String form) throws IOException {
            // Holds the last requested address, so after follow it is where the redirects ended.
            url = to;
            final URI uri = URI.create(to);
            final HttpURLConnection c = (HttpURLConnection) new URL(to).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("Accept", accept);
            if (requestedWith != null) {
                c.setRequestProperty("X-Requested-With", requestedWith);
            }
            if (passSso) {
                c.setRequestProperty("X-Pass-Sso", "1");
            }
            for (final Map.Entry<String, List<String>> h : cookies.get(uri, new HashMap<String, List<String>>()).entrySet()) {
                for (final String value : h.getValue()) {
                    c.addRequestProperty(h.getKey(), value);
                }
            }
            if (form != null) {
                c.setDoOutput(true);
                // Writing a body makes the request a POST.
                c.getOutputStream().write(form.getBytes("UTF-8"));
            }
            status = c.getResponseCode();
            cookies.put(uri, c.getHeaderFields());
            location = c.getHeaderField("Location");
            // getContentType returns the raw Content-Type header; autoLoginPixel expects exactly
            // "image/jpeg".
            type = c.getContentType();
            final InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buf = new byte[4096];
            for (int n; in != null && (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            // The body is kept as bytes so images can be decoded; body() turns them into UTF-8
            // text on demand.
            bytes = out.toByteArray();
            return status;
        }

        int follow() throws IOException {
            // Repeats go with each new Location while the status is 302.
            while (status == 302) {
                go(location, null);
            }
            return status;
        }

        String body() throws IOException {
            return new String(bytes, "UTF-8");
        }

        String cookie(final String name) {
            // Returns the first stored cookie with this name from any host or path, or null.
            for (final HttpCookie cookie : cookies.getCookieStore().getCookies()) {
                if (cookie.getName().equals(name)) {
                    return cookie.getValue();
                }
            }
            return null;
        }
    }
}
