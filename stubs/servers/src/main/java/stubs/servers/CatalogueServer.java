/*
 * Stand-in for the ENT porteur's CNS catalogue server and its portal web services, which the CAS
 * server (004_cas) calls on 127.0.0.1:9004: /catalogue (RessourceBusiness.getUrlCatalogueCNS) answers
 * the catalogue XML of the CAS session whose TGC cookie it receives (403 without one);
 * /services/NAME?wsdl answers the WSDL of the web services it offers (MaintenanceServlet's URL_WEBSERVICE).
 */
package stubs.servers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class CatalogueServer {

    public static final int PORT = 9004;

    /** The catalogue's resources: name, URL. */
    private static final String[][] RESSOURCES = {
        {"Manuel numerique de mathematiques", "http://127.0.0.1:8106/ressource?uai=0780001A&profil=ELEVE"},
        {"Dictionnaire en ligne", "http://partenaire.localhost/dictionnaire"},
    };

    /** The web services offered under /services/. */
    private static final List<String> SERVICES = Arrays.asList("Portal_UserService");

    /** TGC cookie value -> number of catalogue requests of that session. */
    private final Map<String, Integer> sessions = new ConcurrentHashMap<>();

    public static HttpServer start() throws IOException {
        final CatalogueServer catalogue = new CatalogueServer();
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/catalogue", catalogue::catalogue);
        server.createContext("/services/", catalogue::wsdl);
        server.start();
        return server;
    }

    private void catalogue(final HttpExchange ex) throws IOException {
        final String tgc = tgc(ex);
        if (tgc == null) {
            Http.send(ex, 403, "text/xml", "<catalogue erreur='pas de session CAS'/>");
            return;
        }
        final int visite = sessions.merge(tgc, 1, Integer::sum);
        final StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n<catalogue session='")
                .append(Http.esc(tgc)).append("' visite='").append(visite).append("'>\n");
        for (int i = 0; i < RESSOURCES.length; i++) {
            xml.append("  <ressource id='").append(i + 1).append("' nom='").append(Http.esc(RESSOURCES[i][0]))
                    .append("' url='").append(Http.esc(RESSOURCES[i][1])).append("'/>\n");
        }
        Http.send(ex, 200, "text/xml", xml.append("</catalogue>").toString());
    }

    private void wsdl(final HttpExchange ex) throws IOException {
        final String name = ex.getRequestURI().getPath().substring("/services/".length());
        if (!SERVICES.contains(name) || !"wsdl".equals(ex.getRequestURI().getQuery())) {
            Http.send(ex, 404, "text/xml", "<error>no web service " + Http.esc(name) + "</error>");
            return;
        }
        Http.send(ex, 200, "text/xml", "<?xml version='1.0' encoding='UTF-8'?>\n<wsdl:definitions name='" + name
                + "' xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/'>\n  <wsdl:service name='" + name
                + "'>\n    <wsdl:port name='" + name + "Port'/>\n  </wsdl:service>\n</wsdl:definitions>");
    }

    /** The value of the cookie holding a CAS ticket-granting ticket (CASTGC or another name), or null. */
    private static String tgc(final HttpExchange ex) {
        final List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (final String header : headers) {
                for (final String pair : header.split(";")) {
                    final String[] nv = pair.trim().split("=", 2);
                    if (nv.length == 2 && nv[1].startsWith("TGT-")) {
                        return nv[1];
                    }
                }
            }
        }
        return null;
    }
}
