/*
 * Sends GET or POST requests and returns the whole response body decoded as UTF-8. Both public
 * calls go through execute, which applies trustAll to HTTPS connections, sets the timeouts and
 * Accept header, adds the headers the shared supplier returns at that moment, writes any JSON body
 * and reads the reply. The supplier is a static volatile field, so one setHeaderSupplier call
 * changes the headers of every later request on any thread.
 */
package com.hikvision.sso.client.config.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * 调用平台REST接口的HTTP(S)客户端: 接受平台的自签名证书, 请求体与结果为JSON.
 * 平台令牌等请求头由 {@link HeaderSupplier} 提供（默认无）.
 */
public class HttpClientSSLUtils {

    /**
     * Milliseconds, used for both the connect and the read timeout, so each phase gives up after
     * 10 seconds.
     */
    private static final int TIMEOUT = 10000;

    /**
     * 请求头提供者, 如平台令牌
     */
    public interface HeaderSupplier {
        Map<String, String> getHeaders();
    }

    /**
     * Returns an empty map, so until setHeaderSupplier is called requests carry only Accept and,
     * for POST, Content-Type.
     */
    private static volatile HeaderSupplier headerSupplier = new HeaderSupplier() {
        @Override
        public Map<String, String> getHeaders() {
            return Collections.emptyMap();
        }
    };

    /**
     * A null supplier makes every later request throw NullPointerException when execute asks it
     * for headers.
     */
    public static void setHeaderSupplier(HeaderSupplier supplier) {
        headerSupplier = supplier;
    }

    public static String doGetDefaultSecurity(String url) throws Exception {
        return execute(url, "GET", null);
    }

    public static String doPostDefaultSecurity(String url, String jsonBody) throws Exception {
        return execute(url, "POST", jsonBody);
    }

    private static String execute(String url, String method, String jsonBody) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (conn instanceof HttpsURLConnection) {
            trustAll((HttpsURLConnection) conn);
        }
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setRequestMethod(method);
        conn.setRequestProperty("Accept", "application/json");
        // Supplier headers are applied after Accept, so a supplier entry named Accept replaces it;
        // Content-Type is set later still and overrides a supplier value.
        for (Map.Entry<String, String> header : headerSupplier.getHeaders().entrySet()) {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
        try {
            if (jsonBody != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            }
            // For an error status getInputStream throws IOException, so non-2xx replies reach the
            // caller as exceptions, not as bodies.
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1; ) {
                    body.write(buf, 0, n);
                }
                return new String(body.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } finally {
            // Runs whether the request succeeded or threw, after the streams are closed.
            conn.disconnect();
        }
    }

    // 平台使用自签名证书
    private static void trustAll(HttpsURLConnection conn) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        // Only this connection gets the custom socket factory and hostname verifier; the JVM-wide
        // defaults are left as they are.
        conn.setSSLSocketFactory(context.getSocketFactory());
        conn.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        });
    }
}
