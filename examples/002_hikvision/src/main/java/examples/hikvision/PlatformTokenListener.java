/*
 * At web-app start, reads the platformToken context parameter once and installs, through a static
 * setter on HttpClientSSLUtils, a header supplier that returns that token as the Token header.
 */
package examples.hikvision;

import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import com.hikvision.sso.client.config.util.HttpClientSSLUtils;

/**
 * Gives HttpClientSSLUtils the platform token (context-param platformToken) as the Token header.
 */
public class PlatformTokenListener implements ServletContextListener {

    public void contextInitialized(final ServletContextEvent event) {
        // The map is built once, so a missing parameter gives a null Token value on every call
        // rather than a failure here.
        final Map<String, String> headers = Collections.singletonMap("Token", event.getServletContext().getInitParameter("platformToken"));
        HttpClientSSLUtils.setHeaderSupplier(new HttpClientSSLUtils.HeaderSupplier() {
            public Map<String, String> getHeaders() {
                return headers;
            }
        });
    }

    public void contextDestroyed(final ServletContextEvent event) {
    }
}
