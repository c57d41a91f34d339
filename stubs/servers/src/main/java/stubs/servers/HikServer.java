/*
 * Stand-in for the platform that 002_hikvision talks to, on 127.0.0.1:9002: the service
 * directory (.../svrService/v1/service/{componentId}/{serviceType}, .../svrService/v1/serviceNodes/
 * netdomains; a request without a known Token header gets the code 0x00215002) and the casweb/CAS
 * (/cas/login issuing service tickets, /cas/serviceValidate answering CAS 2 XML whose user is
 * name&&indexCode&&clientIp&&loginTime&&TGT, .../ssoService/v1/keepAlive with {"CTGT":...}).
 * Its services, network domains, tokens and users come from hik-directory.json.
 */
package stubs.servers;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class HikServer {

    public static final int PORT = 9002;

    /** The last started server, read by keepAliveCount and requestCount. */
    private static HikServer running;

    private final JSONObject data;
    /** TGT -> principal name. */
    private final Map<String, String> grantingTickets = new ConcurrentHashMap<>();
    /** service ticket -> {TGT, service}. */
    private final Map<String, String[]> serviceTickets = new ConcurrentHashMap<>();
    /** TGT -> number of keep-alive calls. */
    private final Map<String, Integer> keepAlives = new ConcurrentHashMap<>();
    /** request path -> number of requests. */
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();

    private HikServer() throws IOException {
        try (InputStream in = HikServer.class.getResourceAsStream("hik-directory.json")) {
            data = JSONObject.parseObject(Http.body(in));
        }
    }

    public static synchronized HttpServer start() throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        running = new HikServer();
        server.createContext("/", running::handle);
        server.start();
        return server;
    }

    public static int keepAliveCount(final String tgt) {
        return running.keepAlives.getOrDefault(tgt, 0);
    }

    public static int requestCount(final String path) {
        return running.requests.getOrDefault(path, 0);
    }

    private void handle(final HttpExchange ex) throws IOException {
        final String path = ex.getRequestURI().getPath();
        requests.merge(path, 1, Integer::sum);
        final Map<String, String> params = Http.params(ex.getRequestURI().getRawQuery());
        if (path.contains("/svrService/")) {
            directory(ex, path);
        } else if (path.endsWith("/ssoService/v1/keepAlive")) {
            final String tgt = JSONObject.parseObject(Http.body(ex.getRequestBody())).getString("CTGT");
            final boolean known = tgt != null && grantingTickets.containsKey(tgt);
            if (known) {
                keepAlives.merge(tgt, 1, Integer::sum);
                System.out.println("keepAlive accepted for " + tgt);
            }
            Http.send(ex, 200, "application/json", known ? "{\"code\":\"0\",\"msg\":\"success\"}"
                    : "{\"code\":\"0x00213001\",\"msg\":\"CTGT is not valid\"}");
        } else if (path.endsWith("/login")) {
            login(ex, params);
        } else if (path.endsWith("/serviceValidate")) {
            serviceValidate(ex, params);
        } else {
            Http.send(ex, 404, "text/plain", "not found");
        }
    }

    private void directory(final HttpExchange ex, final String path) throws IOException {
        final JSONObject answer = new JSONObject();
        if (!data.getJSONArray("tokens").contains(ex.getRequestHeaders().getFirst("Token"))) {
            answer.put("code", "0x00215002");
            answer.put("msg", "token is invalid");
        } else if (path.endsWith("/svrService/v1/serviceNodes/netdomains")) {
            final JSONObject list = new JSONObject();
            list.put("total", String.valueOf(data.getJSONArray("netdomains").size()));
            list.put("list", data.getJSONArray("netdomains"));
            answer.put("code", "0");
            answer.put("data", list);
        } else {
            final String key = path.substring(path.indexOf("/svrService/v1/service/") + "/svrService/v1/service/".length());
            final JSONObject service = data.getJSONObject("services").getJSONObject(key);
            answer.put("code", service == null ? "0x00215001" : "0");
            answer.put("msg", service == null ? "service " + key + " not found" : "success");
            answer.put("data", service);
        }
        Http.send(ex, 200, "application/json", answer.toJSONString());
    }

    private void login(final HttpExchange ex, final Map<String, String> params) throws IOException {
        String error = "";
        if ("POST".equals(ex.getRequestMethod())) {
            params.putAll(Http.params(Http.body(ex.getRequestBody())));
            final String name = params.getOrDefault("username", "");
            final JSONObject user = data.getJSONObject("users").getJSONObject(name);
            if (user != null && user.getString("password").equals(params.get("password")) && params.containsKey("service")) {
                final String tgt = "TGT-" + UUID.randomUUID();
                grantingTickets.put(tgt, name + "&&" + user.getString("indexCode") + "&&"
                        + ex.getRemoteAddress().getAddress().getHostAddress() + "&&" + System.currentTimeMillis() + "&&" + tgt);
                final String st = "ST-" + UUID.randomUUID();
                final String service = params.get("service");
                serviceTickets.put(st, new String[] {tgt, service});
                // No ticket-granting cookie is set in this stub, so each sign-in shows the form
                // again and creates a new TGT, unlike a CAS server, which sets its CASTGC cookie
                // so that later sign-ins skip the form.
                ex.getResponseHeaders().add("Location", service + (service.contains("?") ? "&" : "?") + "ticket=" + st);
                Http.send(ex, 302, "text/plain", "");
                return;
            }
            error = "<p>Wrong user name or password.</p>";
        }
        Http.send(ex, 200, "text/html", "<html><body><h1>Platform sign-in</h1>" + error
                + "<form method='post'><input type='hidden' name='service' value='" + Http.esc(params.getOrDefault("service", "")) + "'>"
                + "User <input name='username'> Password <input type='password' name='password'>"
                + "<input type='submit' value='Sign in'></form></body></html>");
    }

    private void serviceValidate(final HttpExchange ex, final Map<String, String> params) throws IOException {
        final String[] granted = serviceTickets.remove(params.getOrDefault("ticket", ""));
        final StringBuilder xml = new StringBuilder("<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'>");
        // A ticket issued for another service gets the code INVALID_TICKET in this stub, whereas a
        // CAS server answers INVALID_SERVICE; the ticket is removed either way.
        if (granted == null || !granted[1].equals(params.get("service"))) {
            xml.append("<cas:authenticationFailure code='INVALID_TICKET'>ticket not recognized</cas:authenticationFailure>");
        } else {
            xml.append("<cas:authenticationSuccess><cas:user>").append(Http.esc(grantingTickets.get(granted[0])))
                    .append("</cas:user></cas:authenticationSuccess>");
        }
        Http.send(ex, 200, "text/xml", xml.append("</cas:serviceResponse>").toString());
    }
}
