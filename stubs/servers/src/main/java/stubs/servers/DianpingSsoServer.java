/*
 * Stand-in for 008's sign-in server (008_client's single sign-on server), on
 * 127.0.0.1:9008: /login signs a user in (users from dianping-sso-users.properties), puts the
 * assertion into the shared Avatar cache (memcached 127.0.0.1:11211) under the service ticket in
 * category STToAssertion, gives the browser the `ticket` cookie and sends it back to the service
 * with ?ticket=; /reEntry?ip=&st= answers whether the ticket is used from another address than the
 * one it was issued to; /logout drops the cached assertion, sends the single sign-out request
 * (logoutRequest) to the service the ticket was issued for, and clears the cookie.
 */
package stubs.servers;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.dianping.avatar.cache.CacheKey;
import com.dianping.avatar.cache.CacheService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.jasig.cas.client.validation.AssertionImpl;

public final class DianpingSsoServer {

    public static final int PORT = 9008;

    /** CacheHandler's category of service ticket -> assertion entries. */
    private static final String ST_TO_ASSERTION = "STToAssertion";

    private final Properties users = new Properties();
    private final CacheService cache;
    private final AtomicInteger counter = new AtomicInteger();
    /** service ticket -> {address signed in from, service}. */
    private final Map<String, String[]> tickets = new ConcurrentHashMap<>();

    private DianpingSsoServer() throws IOException {
        try (InputStreamReader in = new InputStreamReader(
                DianpingSsoServer.class.getResourceAsStream("dianping-sso-users.properties"), StandardCharsets.UTF_8)) {
            users.load(in);
        }
        cache = new CacheService("127.0.0.1:11211");
    }

    public static HttpServer start() throws IOException {
        final DianpingSsoServer sso = new DianpingSsoServer();
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/login", sso::login);
        server.createContext("/reEntry", sso::reEntry);
        server.createContext("/logout", sso::logout);
        server.start();
        return server;
    }

    private void login(final HttpExchange ex) throws IOException {
        final Map<String, String> params = Http.params(ex.getRequestURI().getRawQuery());
        String error = "";
        if ("POST".equals(ex.getRequestMethod())) {
            params.putAll(Http.params(Http.body(ex.getRequestBody())));
            final String user = params.getOrDefault("username", "");
            final String password = users.getProperty(user);
            if (password != null && password.equals(params.get("password"))) {
                final String st = "ST-" + counter.incrementAndGet() + "-" + UUID.randomUUID().toString().replace("-", "");
                final String service = params.getOrDefault("service", "");
                cache.add(new CacheKey(ST_TO_ASSERTION, st), new AssertionImpl(user));
                tickets.put(st, new String[] {clientAddress(ex), service});
                ex.getResponseHeaders().add("Set-Cookie", "ticket=" + st + "; Path=/; HttpOnly");
                if (service.isEmpty()) {
                    Http.send(ex, 200, "text/html", "<p>Signed in as " + Http.esc(user) + ".</p>");
                } else {
                    ex.getResponseHeaders().add("Location",
                            service + (service.contains("?") ? "&" : "?") + "ticket=" + URLEncoder.encode(st, "UTF-8"));
                    Http.send(ex, 302, "text/plain", "");
                }
                return;
            }
            error = "<p>Wrong user name or password.</p>";
        }
        Http.send(ex, 200, "text/html", "<html><body><h1>Sign in</h1>" + error + "<form method='post' action='/login'>"
                + "<input type='hidden' name='service' value='" + Http.esc(params.getOrDefault("service", "")) + "'>"
                + "User <input name='username'> Password <input type='password' name='password'>"
                + "<input type='submit' value='Sign in'></form></body></html>");
    }

    private void reEntry(final HttpExchange ex) throws IOException {
        final Map<String, String> params = Http.params(ex.getRequestURI().getRawQuery());
        final String[] issued = tickets.get(params.getOrDefault("st", ""));
        Http.send(ex, 200, "text/plain", String.valueOf(issued != null && !issued[0].equals(params.get("ip"))));
    }

    private void logout(final HttpExchange ex) throws IOException {
        final String st = Http.cookie(ex, "ticket");
        final String[] issued = tickets.remove(st);
        if (issued != null) {
            cache.remove(new CacheKey(ST_TO_ASSERTION, st));
            signOut(issued[1], st);
        }
        ex.getResponseHeaders().add("Set-Cookie", "ticket=; Path=/; Max-Age=0");
        final String service = Http.params(ex.getRequestURI().getRawQuery()).get("service");
        if (service != null) {
            ex.getResponseHeaders().add("Location", service);
            Http.send(ex, 302, "text/plain", "");
        } else {
            Http.send(ex, 200, "text/html", "<p>Signed out.</p>");
        }
    }

    /** CAS single sign-out: POST logoutRequest to the service (loopback services only). */
    private static void signOut(final String service, final String st) {
        try {
            final String host = URI.create(service).getHost();
            if (!"127.0.0.1".equals(host) && !"localhost".equals(host)) {
                return;
            }
            final String message = "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"LR-"
                    + UUID.randomUUID() + "\" Version=\"2.0\"><saml:NameID xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">"
                    + "@NOT_USED@</saml:NameID><samlp:SessionIndex>" + st + "</samlp:SessionIndex></samlp:LogoutRequest>";
            final HttpURLConnection connection = (HttpURLConnection) new URL(service).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("logoutRequest=" + URLEncoder.encode(message, "UTF-8")).getBytes(StandardCharsets.UTF_8));
            }
            connection.getResponseCode();
            connection.disconnect();
        } catch (final IOException | IllegalArgumentException e) {
            System.err.println("single sign-out of " + service + " failed: " + e);
        }
    }

    /** The first X-Forwarded-For address, else the address the request came from. */
    private static String clientAddress(final HttpExchange ex) {
        final String forwarded = ex.getRequestHeaders().getFirst("X-Forwarded-For");
        return forwarded != null ? forwarded.split(",")[0].trim() : ex.getRemoteAddress().getAddress().getHostAddress();
    }
}
