/*
 * POSTs a UTF-8 JSON body with optional extra headers and returns the response text even for HTTP
 * error statuses. Only I/O failures become exceptions.
 */
package com.quaralia.sso.client.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * http请求工具类
 */
public class HttpClientUtil
{
    /**
     * 以POST方式提交json请求体，返回响应内容（出错状态时返回错误响应的内容）
     * 
     * @param url
     * @param headers
     *            请求头，可为null
     * @param body
     *            json请求体
     * @return
     */
    public static String postBody(String url, Map<String, String> headers, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Caller headers are applied after this line, so a Content-Type entry in headers
            // replaces the JSON one.
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            OutputStream out = conn.getOutputStream();
            // A null body is sent as an empty body, still labelled as JSON.
            out.write((body == null ? "" : body).getBytes("UTF-8"));
            out.close();
            // Statuses of 400 and above are read from the error stream, because getInputStream
            // would throw for them. A null error stream gives an empty result.
            InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    result.write(buffer, 0, n);
                }
                in.close();
            }
            return result.toString("UTF-8");
        }
        catch (IOException e) {
            // The checked IOException is wrapped with the URL in the message, so callers need no
            // throws clause.
            throw new RuntimeException("请求" + url + "失败", e);
        }
        finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
