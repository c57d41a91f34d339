/*
 * Stand-in for the CAS server that 010_authentication's single-page-app filter signs users in at:
 * /cas/login (form, CASTGC cookie, service tickets; accepts _source_target) and /cas/serviceValidate
 * (CAS 2 XML releasing the attributes phone, email and userName) on 127.0.0.1:9010, users from
 * spa-cas-users.properties.
 */
package stubs.servers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class SpaCasServer {

    public static final int PORT = 9010;

    private final Properties users = new Properties();
    /** CASTGC value -> user name. */
    private final Map<String, String> grantingTickets = new ConcurrentHashMap<>();
    /** service ticket -> {user name, service}. */
    private final Map<String, String[]> serviceTickets = new ConcurrentHashMap<>();

    private SpaCasServer() throws IOException {
        try (InputStreamReader in = new InputStreamReader(
                SpaCasServer.class.getResourceAsStream("spa-cas-users.properties"), StandardCharsets.UTF_8)) {
            users.load(in);
        }
    }

    public static HttpServer start() throws IOException {
        final SpaCasServer cas = new SpaCasServer();
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/cas/login", cas::login);
        server.createContext("/cas/serviceValidate", cas::serviceValidate);
        server.start();
        return server;
    }

    private void login(final HttpExchange ex) throws IOException {
        final Map<String, String> params = params(ex.getRequestURI().getRawQuery());
        String user = grantingTickets.get(cookie(ex, "CASTGC"));
        String error = "";
        if ("POST".equals(ex.getRequestMethod())) {
            params.putAll(params(body(ex.getRequestBody())));
            final String entry = users.getProperty(params.getOrDefault("username", ""));
            if (entry != null && entry.split(",")[0].equals(params.get("password"))) {
                user = params.get("username");
                final String tgc = "TGT-" + UUID.randomUUID();
                grantingTickets.put(tgc, user);
                ex.getResponseHeaders().add("Set-Cookie", "CASTGC=" + tgc + "; Path=/cas");
            } else {
                error = "<p>Wrong user name or password.</p>";
            }
        }
        final String service = params.get("service");
        final String target = params.getOrDefault("_source_target", "");
        if (user != null && service != null) {
            final String st = "ST-" + UUID.randomUUID();
            serviceTickets.put(st, new String[] {user, withoutSessionId(service)});
            ex.getResponseHeaders().add("Location", service + (service.contains("?") ? "&" : "?") + "ticket=" + st);
            send(ex, 302, "text/plain", "");
        } else if (user != null) {
            send(ex, 200, "text/html", "<p>Signed in as " + esc(user) + ".</p>");
        } else {
            send(ex, 200, "text/html", "<html><body><h1>CAS sign-in" + (target.isEmpty() ? "" : " for " + esc(target))
                    + "</h1>" + error + "<form method='post' action='/cas/login'>"
                    + "<input type='hidden' name='service' value='" + esc(service == null ? "" : service) + "'>"
                    + "<input type='hidden' name='_source_target' value='" + esc(target) + "'>"
                    + "User <input name='username'> Password <input type='password' name='password'>"
                    + "<input type='submit' value='Sign in'></form></body></html>");
        }
    }

    private void serviceValidate(final HttpExchange ex) throws IOException {
        final Map<String, String> params = params(ex.getRequestURI().getRawQuery());
        final String ticket = params.getOrDefault("ticket", "");
        final String[] granted = serviceTickets.remove(ticket);
        final StringBuilder xml = new StringBuilder("<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'>\n");
        if (granted == null || !granted[1].equals(withoutSessionId(params.getOrDefault("service", "")))) {
            xml.append("<cas:authenticationFailure code='").append(granted == null ? "INVALID_TICKET" : "INVALID_SERVICE")
                    .append("'>ticket ").append(esc(ticket)).append(" not recognized</cas:authenticationFailure>\n");
        } else {
            final String[] entry = users.getProperty(granted[0]).split(",");
            xml.append("<cas:authenticationSuccess><cas:user>").append(esc(granted[0])).append("</cas:user><cas:attributes>")
                    .append("<cas:phone>").append(esc(entry[1])).append("</cas:phone>")
                    .append("<cas:email>").append(esc(entry[2])).append("</cas:email>")
                    .append("<cas:userName>").append(esc(entry[3])).append("</cas:userName>")
                    .append("</cas:attributes></cas:authenticationSuccess>\n");
        }
        send(ex, 200, "text/xml", xml.append("</cas:serviceResponse>").toString());
    }

    /** As CAS does, a ;jsessionid=... in the service URL does not count. */
    private static String withoutSessionId(final String service) {
        return service.replaceFirst(";jsessionid=[^?#]*", "");
    }

    private static String cookie(final HttpExchange ex, final String name) {
        final List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (final String header : headers) {
                for (final String pair : header.split(";")) {
                    final String[] nv = pair.trim().split("=", 2);
                    if (nv.length == 2 && nv[0].equals(name)) {
                        return nv[1];
                    }
                }
            }
        }
        return "";
    }

    private static String body(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> params(final String raw) throws IOException {
        final Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (final String pair : raw.split("&")) {
                final String[] nv = pair.split("=", 2);
                if (nv.length == 2) {
                    map.put(URLDecoder.decode(nv[0], "UTF-8"), URLDecoder.decode(nv[1], "UTF-8"));
                }
            }
        }
        return map;
    }

    private static String esc(final String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    private static void send(final HttpExchange ex, final int status, final String type, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
