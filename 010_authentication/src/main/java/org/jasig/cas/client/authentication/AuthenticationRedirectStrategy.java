package org.jasig.cas.client.authentication;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * How {@link VueAuthenticationFilter} sends a browser that is not signed in to the CAS login.
 * <p>
 * The filter counts a browser as signed in when the session holds the CAS assertion, the cookie
 * <code>__l</code> is <code>true</code> and the cookie <code>__u</code> is absent or equals the
 * session's <code>principaluuid</code>.
 */
public interface AuthenticationRedirectStrategy {

    /**
     * @param request the original HttpServletRequest.
     * @param response the original HttpServletResponse.
     * @param potentialRedirectUrl the CAS login URL to send the browser to.
     * @param cookieUuidFlag true when the cookie <code>__u</code> is absent or names the session's user,
     *                       false when it names another user.
     * @throws IOException if the redirect cannot be sent.
     */
    void redirect(HttpServletRequest request, HttpServletResponse response, String potentialRedirectUrl,
            Boolean cookieUuidFlag) throws IOException;
}
