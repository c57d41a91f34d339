/*
 * Stand-in for the ISC SSO server that 001_client's ISC client signs users in at, on 127.0.0.1:9001:
 * /isc/login (form, ISCTGC cookie, service tickets), /isc/serviceValidate (CAS 2.0, the user as the
 * URL-encoded JSON that IscSSOResourceUtil reads, passWord as a salted MD5), /isc/loadSessionPolicy,
 * /isc/timeout (drops the user's sign-in), /isc/sendSafetyWarning and /isc/logout; users and policies
 * from isc-sso.properties. Also the ISC emergency directory: an in-memory LDAP server on
 * 127.0.0.1:10389 seeded from the example's examples/001_client/emergency-directory.ldif.
 */
package stubs.servers;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

public final class IscSsoServer {

    public static final int PORT = 9001;
    public static final int LDAP_PORT = 10389;

    private static final Properties CONFIG = new Properties();
    /** ISCTGC value -> login name. */
    private static final Map<String, String> signIns = new ConcurrentHashMap<>();
    /** service ticket -> {login name, service, client IP}. */
    private static final Map<String, String[]> tickets = new ConcurrentHashMap<>();
    /** "loginName IP" of every safety warning received. */
    private static final List<String> warnings = new CopyOnWriteArrayList<>();
    /** Number of session policy requests received. */
    private static final AtomicInteger policyRequests = new AtomicInteger();

    private IscSsoServer() {
    }

    /** Starts the SSO server and the emergency directory. */
    public static HttpServer start() throws Exception {
        try (InputStreamReader in = new InputStreamReader(
                IscSsoServer.class.getResourceAsStream("isc-sso.properties"), StandardCharsets.UTF_8)) {
            CONFIG.load(in);
        }
        final InMemoryDirectoryServerConfig ldap = new InMemoryDirectoryServerConfig("o=isc");
        ldap.setSchema(null); // the ISC directory's own object classes and attributes
        ldap.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), LDAP_PORT, null));
        final InMemoryDirectoryServer directory = new InMemoryDirectoryServer(ldap);
        directory.importFromLDIF(true, ldif());
        directory.startListening();

        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/isc/", IscSsoServer::handle);
        server.start();
        return server;
    }

    /** The safety warnings received so far. */
    public static List<String> warnings() {
        return warnings;
    }

    /** The number of session policy requests received so far. */
    public static int policyRequests() {
        return policyRequests.get();
    }

    /** The example's LDIF, looked for from the working folder upwards (the repository root or the example). */
    private static File ldif() {
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            final File file = new File(dir, "examples/001_client/emergency-directory.ldif");
            if (file.isFile()) {
                return file;
            }
        }
        throw new IllegalStateException("examples/001_client/emergency-directory.ldif not found above " + System.getProperty("user.dir"));
    }

    private static void handle(final HttpExchange ex) throws IOException {
        final Map<String, String> params = Http.params(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            params.putAll(Http.params(Http.body(ex.getRequestBody())));
        }
        switch (ex.getRequestURI().getPath()) {
            case "/isc/login":
                login(ex, params);
                break;
            case "/isc/serviceValidate":
                serviceValidate(ex, params);
                break;
            case "/isc/loadSessionPolicy":
                policyRequests.incrementAndGet();
                final String timeout = CONFIG.getProperty("policy." + params.get("appid"));
                Http.send(ex, timeout == null ? 404 : 200, "application/json", timeout == null ? "{\"error\":\"unknown appid\"}" : "{\"sessionTimeout\":" + timeout + "}");
                break;
            case "/isc/timeout":
                int removed = 0;
                for (final Map.Entry<String, String> e : signIns.entrySet()) {
                    if (user(e.getValue())[1].equals(params.get("userId")) && signIns.remove(e.getKey()) != null) {
                        removed++;
                    }
                }
                Http.send(ex, 200, "application/json", "{\"removed\":" + removed + "}");
                break;
            case "/isc/sendSafetyWarning":
                warnings.add(params.get("loginName") + " " + params.get("IP"));
                Http.send(ex, 200, "application/json", "{\"warnings\":" + warnings.size() + "}");
                break;
            case "/isc/logout":
                signIns.remove(Http.cookie(ex, "ISCTGC"));
                signIns.values().removeIf(login -> login.equals(params.get("username")));
                ex.getResponseHeaders().add("Set-Cookie", "ISCTGC=; Path=/isc; Max-Age=0");
                final String service = params.getOrDefault("service", "");
                Http.send(ex, 200, "text/html", "<html><body><p>已退出ISC统一认证。</p>"
                        + (service.isEmpty() ? "" : "<a href='" + Http.esc(service) + "'>返回应用</a>") + "</body></html>");
                break;
            default:
                Http.send(ex, 404, "text/plain", "not found");
        }
    }

    private static void login(final HttpExchange ex, final Map<String, String> params) throws IOException {
        String login = signIns.get(Http.cookie(ex, "ISCTGC"));
        String error = "";
        if ("POST".equals(ex.getRequestMethod())) {
            final String[] user = user(params.getOrDefault("username", ""));
            if (user != null && user[0].equals(params.get("password"))) {
                login = params.get("username");
                final String tgc = "TGT-" + UUID.randomUUID();
                signIns.put(tgc, login);
                ex.getResponseHeaders().add("Set-Cookie", "ISCTGC=" + tgc + "; Path=/isc; HttpOnly");
            } else {
                error = "<p style='color:red'>用户名或密码错误</p>";
            }
        }
        final String service = params.get("service");
        if (login != null && service != null) {
            final String st = "ST-" + UUID.randomUUID();
            tickets.put(st, new String[] {login, Http.withoutSessionId(service), ex.getRemoteAddress().getAddress().getHostAddress()});
            ex.getResponseHeaders().add("Location", service + (service.contains("?") ? "&" : "?") + "ticket=" + st);
            Http.send(ex, 302, "text/plain", "");
        } else if (login != null) {
            Http.send(ex, 200, "text/html", "<p>已登录: " + Http.esc(login) + "</p>");
        } else {
            Http.send(ex, 200, "text/html", "<html><body><h1>ISC统一认证</h1>" + error
                    + "<form method='post' action='/isc/login'>"
                    + "<input type='hidden' name='service' value='" + Http.esc(service == null ? "" : service) + "'>"
                    + "用户名 <input name='username'> 密码 <input type='password' name='password'>"
                    + "<input type='submit' value='登录'></form></body></html>");
        }
    }

    private static void serviceValidate(final HttpExchange ex, final Map<String, String> params) throws IOException {
        final String ticket = params.getOrDefault("ticket", "");
        final String[] granted = tickets.remove(ticket);
        final StringBuilder xml = new StringBuilder("<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'>\n");
        if (granted == null || !granted[1].equals(Http.withoutSessionId(params.getOrDefault("service", "")))) {
            xml.append("<cas:authenticationFailure code='").append(granted == null ? "INVALID_TICKET" : "INVALID_SERVICE")
                    .append("'>ticket ").append(Http.esc(ticket)).append(" not recognized</cas:authenticationFailure>\n");
        } else {
            final String[] user = user(granted[0]);
            final String json = "{\"scop\":\"" + user[4] + "\",\"baseOrgId\":\"" + user[2] + "\",\"iscUserId\":\"" + user[1]
                    + "\",\"iscAdCode\":\"" + user[3] + "\",\"iscUserSourceId\":\"" + granted[0] + "\",\"passWord\":\""
                    + saltedMd5(user[0]) + "\",\"ip\":\"" + granted[2] + "\",\"logintime\":" + System.currentTimeMillis() + "}";
            xml.append("<cas:authenticationSuccess><cas:user>").append(URLEncoder.encode(json, "UTF-8"))
                    .append("</cas:user></cas:authenticationSuccess>\n");
        }
        Http.send(ex, 200, "text/xml", xml.append("</cas:serviceResponse>").toString());
    }

    /** {password, iscUserId, baseOrgId, iscAdCode, scop} of a login name, or null. */
    private static String[] user(final String login) {
        final String entry = CONFIG.getProperty("user." + login);
        return entry == null ? null : entry.split(",");
    }

    /** The ISC password form: hex of a 12-byte random salt followed by MD5(salt + UTF-8 password). */
    private static String saltedMd5(final String password) {
        try {
            final byte[] salt = new byte[12];
            new SecureRandom().nextBytes(salt);
            final MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(salt);
            final byte[] digest = md5.digest(password.getBytes(StandardCharsets.UTF_8));
            final StringBuilder hex = new StringBuilder();
            for (final byte b : salt) {
                hex.append(String.format("%02x", b & 0xff));
            }
            for (final byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (final Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
