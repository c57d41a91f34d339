package cas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** Job: the SSO sessions report lists the active sessions (all, proxied, direct) as JSON and on its page, and ends them. */
public class SsoSessionsReportIT {

    @BeforeClass
    public static void start() throws Exception {
        CasServer.MAIN.start();
    }

    static String report(final String path, final String... form) throws Exception {
        final String url = CasServer.MAIN.url("/statistics/ssosessions" + path);
        return (form.length == 0 ? new Browser().get(url) : new Browser().post(url, form)).body;
    }

    @Test
    public void sessionsAreListedByTypeAndEnded() throws Exception {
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
        final String pgtUrl = "http://127.0.0.1:" + callback.getAddress().getPort() + "/pgt";
        final Browser teacher = new Browser();
        final String xml;
        try {
            final String ticket = teacher.login(CasServer.MAIN, SignInIT.SERVICE, "cdurand", "Prof-2024");
            xml = new Browser().get(CasServer.MAIN.url("/proxyValidate?ticket=" + ticket + "&service=" + SignInIT.SERVICE
                    + "&pgtUrl=" + pgtUrl)).body;
        } finally {
            callback.stop(0);
        }
        final String pgt = pgts.get(xml.replaceAll("(?s).*<cas:proxyGrantingTicket>([^<]*)<.*", "$1"));
        assertNotNull(xml, pgt);
        teacher.get(CasServer.MAIN.url("/login?service=" + SignInIT.SERVICE));
        assertNotNull(teacher.ticket());
        final String tgt = teacher.cookies.get("CASTGC");

        final String all = report("/getSsoSessions");
        assertTrue(all, all.matches("(?s).*\\{\"authenticated_principal\":\"UT1003025\",\"principal_attributes\":\\{[^{}]*\\},"
                + "\"authentication_date\":\\d+,\"authentication_date_formatted\":\"[-0-9 :]{19}\",\"number_of_uses\":2,"
                + "\"ticket_granting_ticket\":\"" + tgt + "\".*"));
        assertTrue(all, all.contains("\"ticket_granting_ticket\":\"" + pgt + "\""));
        final String proxied = report("/getSsoSessions?type=PROXIED");
        assertTrue(proxied, proxied.contains(pgt) && proxied.contains("\"is_proxied\":true,\"proxied_by\":\"" + pgtUrl + "\"}"));
        assertFalse(proxied, proxied.contains(tgt));
        final String direct = report("/getSsoSessions?type=DIRECT");
        assertTrue(direct, direct.contains(tgt) && !direct.contains(pgt));
        final String page = report("");
        assertTrue(page, page.contains("<td>UT1003025</td>") && page.contains("<td>" + tgt + "</td>"));

        assertEquals("{\"status\":200}", report("/destroySsoSessions", "type", "PROXIED"));
        assertFalse(report("/getSsoSessions?type=PROXIED").contains(pgt));
        assertTrue(report("/getSsoSessions?type=DIRECT").contains(tgt));

        assertEquals("{\"status\":200,\"ticketGrantingTicket\":\"" + tgt + "\"}", report("/destroySsoSession", "ticketGrantingTicket", tgt));
        teacher.get(CasServer.MAIN.url("/login?service=" + SignInIT.SERVICE));
        assertEquals(200, teacher.status);
        assertTrue(teacher.body.contains("id=\"password\""));
    }
}
