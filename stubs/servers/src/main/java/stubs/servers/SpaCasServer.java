/*
 * Stand-in for the CAS server that 010_authentication's single-page-app filter signs users in at:
 * /cas/login (form, CASTGC cookie, service tickets; accepts _source_target) and /cas/serviceValidate
 * (CAS 2 XML releasing the attributes phone, email and userName) on 127.0.0.1:9010, users from
 * spa-cas-users.properties.
 */
package stubs.servers;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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

    /**
     * Only the service and _source_target parameters are read from the query, so the renew and
     * gateway parameters of the CAS protocol have no effect here: a valid CASTGC cookie always
     * yields a service ticket without asking again, and a user without one always gets the form,
     * where a real CAS server asks again on renew and redirects back without a ticket on gateway.
     */
    private void login(final HttpExchange ex) throws IOException {
        final Map<String, String> params = Http.params(ex.getRequestURI().getRawQuery());
        String user = grantingTickets.get(Http.cookie(ex, "CASTGC"));
        String error = "";
        if ("POST".equals(ex.getRequestMethod())) {
            params.putAll(Http.params(Http.body(ex.getRequestBody())));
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
            serviceTickets.put(st, new String[] {user, Http.withoutSessionId(service)});
            ex.getResponseHeaders().add("Location", service + (service.contains("?") ? "&" : "?") + "ticket=" + st);
            Http.send(ex, 302, "text/plain", "");
        } else if (user != null) {
            Http.send(ex, 200, "text/html", "<p>Signed in as " + Http.esc(user) + ".</p>");
        } else {
            Http.send(ex, 200, "text/html", "<html><body><h1>CAS sign-in" + (target.isEmpty() ? "" : " for " + Http.esc(target))
                    + "</h1>" + error + "<form method='post' action='/cas/login'>"
                    + "<input type='hidden' name='service' value='" + Http.esc(service == null ? "" : service) + "'>"
                    + "<input type='hidden' name='_source_target' value='" + Http.esc(target) + "'>"
                    + "User <input name='username'> Password <input type='password' name='password'>"
                    + "<input type='submit' value='Sign in'></form></body></html>");
        }
    }

    private void serviceValidate(final HttpExchange ex) throws IOException {
        final Map<String, String> params = Http.params(ex.getRequestURI().getRawQuery());
        final String ticket = params.getOrDefault("ticket", "");
        final String[] granted = serviceTickets.remove(ticket);
        final StringBuilder xml = new StringBuilder("<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'>\n");
        // A missing ticket is reported as INVALID_TICKET and a missing service as INVALID_SERVICE,
        // where the CAS protocol answers INVALID_REQUEST when a required parameter is absent.
        if (granted == null || !granted[1].equals(Http.withoutSessionId(params.getOrDefault("service", "")))) {
            xml.append("<cas:authenticationFailure code='").append(granted == null ? "INVALID_TICKET" : "INVALID_SERVICE")
                    .append("'>ticket ").append(Http.esc(ticket)).append(" not recognized</cas:authenticationFailure>\n");
        } else {
            final String[] entry = users.getProperty(granted[0]).split(",");
            xml.append("<cas:authenticationSuccess><cas:user>").append(Http.esc(granted[0])).append("</cas:user><cas:attributes>")
                    .append("<cas:phone>").append(Http.esc(entry[1])).append("</cas:phone>")
                    .append("<cas:email>").append(Http.esc(entry[2])).append("</cas:email>")
                    .append("<cas:userName>").append(Http.esc(entry[3])).append("</cas:userName>")
                    .append("</cas:attributes></cas:authenticationSuccess>\n");
        }
        Http.send(ex, 200, "text/xml", xml.append("</cas:serviceResponse>").toString());
    }
}
