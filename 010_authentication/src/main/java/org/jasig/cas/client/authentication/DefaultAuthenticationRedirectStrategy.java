package org.jasig.cas.client.authentication;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Marks the browser with <code>__l=true</code> (and drops a <code>__u</code> cookie that names another
 * user) before sending it to the CAS login, so that it is recognised as signed in once it comes back
 * with the CAS assertion.
 */
public final class DefaultAuthenticationRedirectStrategy implements AuthenticationRedirectStrategy {

    public void redirect(final HttpServletRequest request, final HttpServletResponse response,
            final String potentialRedirectUrl, final Boolean cookieUuidFlag) throws IOException {
        final String path = "".equals(request.getContextPath()) ? "/" : request.getContextPath();

        //去CAS登录：回来带着断言时即算已登录
        final Cookie login = new Cookie("__l", "true");
        login.setPath(path);
        response.addCookie(login);

        if (!cookieUuidFlag) {
            //__u 不是 session 中的用户，作废
            final Cookie uuid = new Cookie("__u", "");
            uuid.setPath(path);
            uuid.setMaxAge(0);
            response.addCookie(uuid);
        }
        response.sendRedirect(potentialRedirectUrl);
    }
}
