/*
 * Helpers of the stand-in servers: cookies, request bodies, query strings, XML escaping, service URLs and answers.
 */
package stubs.servers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

final class Http {

    private Http() {
    }

    static String cookie(final HttpExchange ex, final String name) {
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

    static String body(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static Map<String, String> params(final String raw) throws IOException {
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

    static String esc(final String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    /** As CAS does, a ;jsessionid=... in the service URL does not count. */
    static String withoutSessionId(final String service) {
        return service.replaceFirst(";jsessionid=[^?#]*", "");
    }

    static void send(final HttpExchange ex, final int status, final String type, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
