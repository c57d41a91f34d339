/*
 * Stand-in for com.dianping.ops.remote.RemoteIpGetter (the com.dianping.ops library, not published): the
 * first public IPv4 address of the X-Forwarded-For chain, else the address the request came from.
 */
package com.dianping.ops.remote;

import javax.servlet.http.HttpServletRequest;

public class RemoteIpGetter {

    public static String getFirstGlobalAddr(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (forwarded != null) {
            for (String addr : forwarded.split(",")) {
                addr = addr.trim();
                if (isGlobal(addr)) {
                    return addr;
                }
            }
        }
        return request.getRemoteAddr();
    }

    private static boolean isGlobal(String addr) {
        if (!addr.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            return false;
        }
        String[] parts = addr.split("\\.");
        int a = Integer.parseInt(parts[0]);
        int b = Integer.parseInt(parts[1]);
        return !(a == 0 || a == 10 || a == 127 || a >= 224 || (a == 169 && b == 254)
                || (a == 172 && b >= 16 && b <= 31) || (a == 192 && b == 168));
    }
}
