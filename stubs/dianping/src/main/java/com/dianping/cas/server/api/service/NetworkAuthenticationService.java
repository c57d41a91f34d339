/*
 * Stand-in for com.dianping.cas.server.api.service.NetworkAuthenticationService (the remote service
 * of 008's sign-in server, not published): asks the sign-in side (stubs.servers.DianpingSsoServer)
 * over HTTP whether the ticket is being used from another address than the one it was issued to.
 */
package com.dianping.cas.server.api.service;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

public class NetworkAuthenticationService {

    private final String serverUrl;

    public NetworkAuthenticationService(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public boolean reEntry(String ip, String st) throws Exception {
        URL url = new URL(serverUrl + "/reEntry?ip=" + URLEncoder.encode(ip, "UTF-8") + "&st="
                + URLEncoder.encode(st, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(2000);
        connection.setReadTimeout(5000);
        if (connection.getResponseCode() != 200) {
            throw new IllegalStateException("reEntry answered HTTP " + connection.getResponseCode());
        }
        InputStream in = connection.getInputStream();
        try {
            return Boolean.parseBoolean(new Scanner(in, "UTF-8").useDelimiter("\\A").next().trim());
        } finally {
            in.close();
        }
    }
}
