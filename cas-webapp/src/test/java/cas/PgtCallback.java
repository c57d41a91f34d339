/*
 * Runs a small HTTP server on a free loopback port that acts as a service's proxy callback. When
 * CAS calls it with pgtIou and pgtId, the handler files the ticket under its IOU in a concurrent
 * map. proxyGrantingTicket signs the teacher in and validates that ticket with this callback's
 * URL. It then reads the IOU from the validation XML and looks the ticket up. The constructor
 * starts the server, and the caller must call stop when finished.
 */
package cas;

import static org.junit.Assert.assertNotNull;

import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** A service's proxy callback (pgtUrl) on loopback: keeps the proxy-granting tickets CAS sends, by their IOU. */
final class PgtCallback {

    /**
     * Maps IOU to proxy-granting ticket; it is concurrent because the server's handler thread
     * writes while the test thread reads.
     */
    private final ConcurrentMap<String, String> pgts = new ConcurrentHashMap<String, String>();
    private final HttpServer server;
    final String url;

    PgtCallback() throws Exception {
        // Port 0 lets the system pick a free port, and url reads the chosen port back once the
        // server has started.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/pgt", new HttpHandler() {
            public void handle(final HttpExchange exchange) throws java.io.IOException {
                final String query = exchange.getRequestURI().getQuery();
                if (query != null && query.contains("pgtIou=")) {
                    // Each replaceAll keeps only the value after its parameter name, up to the
                    // next &; for example pgtIou=A&pgtId=B gives key A and value B.
                    PgtCallback.this.pgts.put(query.replaceAll(".*pgtIou=([^&]*).*", "$1"), query.replaceAll(".*pgtId=([^&]*).*", "$1"));
                }
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        this.server.start();
        this.url = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/pgt";
    }

    /** Signs the teacher in and validates his ticket with this pgtUrl: the proxy-granting ticket received here. */
    String proxyGrantingTicket(final Browser teacher) throws Exception {
        final String ticket = teacher.login(CasServer.MAIN, SignInIT.SERVICE, "cdurand", "Prof-2024");
        final String xml = new Browser().get(CasServer.MAIN.url("/proxyValidate?ticket=" + ticket + "&service="
                + SignInIT.SERVICE + "&pgtUrl=" + this.url)).body;
        // Without a proxyGrantingTicket element the whole XML becomes the key, the lookup gives
        // null, and the assertion message shows the XML.
        final String pgt = this.pgts.get(xml.replaceAll("(?s).*<cas:proxyGrantingTicket>([^<]*)<.*", "$1"));
        assertNotNull(xml, pgt);
        return pgt;
    }

    void stop() {
        this.server.stop(0);
    }
}
