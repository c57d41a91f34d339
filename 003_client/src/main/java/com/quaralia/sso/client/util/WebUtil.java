/*
 * Removes the context path and then every leading slash from the request URI. For example,
 * /app//api/user with context /app gives api/user, and /app alone gives an empty path.
 */
package com.quaralia.sso.client.util;

import javax.servlet.http.HttpServletRequest;

/**
 * web请求工具类
 */
public class WebUtil
{
    /**
     * 取得请求在应用内的路径（去掉上下文路径，不以/开头），如 /app/api/user 得到 api/user
     * 
     * @param request
     * @return
     */
    public static String getRequestURI(HttpServletRequest request) {
        String uri = request.getRequestURI().substring(request.getContextPath().length());
        while (uri.startsWith("/")) {
            uri = uri.substring(1);
        }
        return uri;
    }
}
