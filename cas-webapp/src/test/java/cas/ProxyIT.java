package cas;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Job: a proxy ticket from /proxy, whose validation lists the proxy chain. */
public class ProxyIT {

    @BeforeClass
    public static void start() throws Exception {
        CasServer.MAIN.start();
    }

    @Test
    public void proxyTicketListsItsProxy() throws Exception {
        final ConcurrentMap<String, String> pgts = new ConcurrentHashMap<String, String>();
        final HttpServer callback = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        callback.createContext("/pgt", new HttpHandler() {
            public void handle(final HttpExchange exchange) throws java.io.IOException {
                final String query = exchange.getRequestURI().getQuery();
                if (query != null && query.contains("pgtIou=")) {
                    pgts.put(query.replaceAll(".*pgtIou=([^&]*).*", "$1"), query.replaceAll(".*pgtId=([^&]*).*", "$1"));
                }
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        callback.start();
        try {
            final String pgtUrl = "http://127.0.0.1:" + callback.getAddress().getPort() + "/pgt";
            final String ticket = new Browser().login(CasServer.MAIN, SignInIT.SERVICE, "cdurand", "Prof-2024");
            final String xml = new Browser().get(CasServer.MAIN.url("/proxyValidate?ticket=" + ticket + "&service="
                    + SignInIT.SERVICE + "&pgtUrl=" + pgtUrl)).body;
            final String pgt = pgts.get(xml.replaceAll("(?s).*<cas:proxyGrantingTicket>([^<]*)<.*", "$1"));
            assertNotNull(xml, pgt);
            final String proxy = new Browser().get(CasServer.MAIN.url("/proxy?pgt=" + pgt
                    + "&targetService=http://localhost:8102/backend")).body;
            final String pt = proxy.replaceAll("(?s).*<cas:proxyTicket>([^<]*)<.*", "$1");
            final String validation = new Browser().get(CasServer.MAIN.url("/proxyValidate?ticket=" + pt
                    + "&service=http://localhost:8102/backend")).body;
            assertTrue(validation, validation.contains("<cas:user>UT1003025</cas:user>"));
            assertTrue(validation, validation.contains("<cas:proxy>" + pgtUrl + "</cas:proxy>"));
            assertTrue(new Browser().get(CasServer.MAIN.url("/proxy?pgt=" + pgt)).body.contains("INVALID_REQUEST"));
        } finally {
            callback.stop(0);
        }
    }
}
