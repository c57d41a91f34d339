/*
 * Builds the addresses the client calls: fixed OAuth2 paths under a given service URL, resource
 * paths under the organUrl from ContextUtils, and a redirect URL rebuilt from the current request.
 * Every join goes through join, which adds a slash only when the base does not already end with
 * one.
 */
package com.quaralia.sso.client.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 统一认证服务端各地址的拼接
 */
public class ServiceUtil
{
    /**
     * 换取token的地址
     * 
     * @param serviceUrl
     *            统一认证服务端地址
     * @return
     */
    public static String constructTokenUrl(String serviceUrl) {
        return join(serviceUrl, "oauth2/token");
    }

    /**
     * 根据token取得登录名的地址
     */
    public static String constructLoginIdUrl(String serviceUrl) {
        return join(serviceUrl, "oauth2/loginid");
    }

    /**
     * 校验token的地址
     */
    public static String constructCheckTokenUrl(String serviceUrl) {
        return join(serviceUrl, "oauth2/checktoken");
    }

    /**
     * 资源服务地址：context-param organUrl + /上下文/方法名
     * 
     * @param context
     *            如 organization
     * @param method
     *            如 getAllOu
     * @return
     */
    public static String constructResourceUrl(String context, String method) {
        return join(ContextUtils.getOrganUrl(), context + "/" + method);
    }

    /**
     * 构造回跳地址（同CAS客户端的CommonUtils.constructServiceUrl）：由serverUrl（为空时取请求的协议、主机和端口）
     * 加当前请求地址组成，并去掉参数artifactParameterName。调用方的service均为null，不使用。
     */
    public static String constructRedirectUrl(HttpServletRequest request, HttpServletResponse response, String service,
            String serverUrl, String artifactParameterName, boolean encode) {
        StringBuilder buffer = new StringBuilder();
        if (StringUtil.isBlank(serverUrl)) {
            buffer.append(request.getScheme()).append("://").append(request.getServerName()).append(":")
                    .append(request.getServerPort());
        }
        else {
            if (!serverUrl.startsWith("https://") && !serverUrl.startsWith("http://")) {
                buffer.append(request.isSecure() ? "https://" : "http://");
            }
            buffer.append(serverUrl);
        }
        buffer.append(request.getRequestURI());
        String queryString = request.getQueryString();
        if (StringUtil.isNotBlank(queryString)) {
            StringBuilder query = new StringBuilder();
            for (String pair : queryString.split("&")) {
                // Drops the artifact parameter whether it appears as a bare name or as name=value;
                // a=1&code=xyz&b=2 keeps a=1&b=2. Other pairs keep their order and their raw
                // encoding.
                if (!pair.equals(artifactParameterName) && !pair.startsWith(artifactParameterName + "=")) {
                    query.append(query.length() > 0 ? "&" : "").append(pair);
                }
            }
            if (query.length() > 0) {
                buffer.append("?").append(query);
            }
        }
        // encodeURL may append a session id when the container tracks the session through the URL.
        return encode ? response.encodeURL(buffer.toString()) : buffer.toString();
    }

    private static String join(String baseUrl, String path) {
        return baseUrl.endsWith("/") ? baseUrl + path : baseUrl + "/" + path;
    }
}
