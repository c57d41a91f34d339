/*
 * Stands in for single sign-on identity in development by taking four fixed values from init
 * parameters and applying them to every HTTP request. Each request is wrapped in
 * FakeHeadersRequest so the values arrive as headers, and the same values are written into the
 * session. One key string per value serves as init parameter name, header name and session
 * attribute name. init must run before doFilter, otherwise every value is still the empty string.
 */
package org.jasig.cas.client.session;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.util.AbstractConfigurationFilter;

/**
 *
 * Filter used only for development environment
 *
 */
public class SSODevFilter extends AbstractConfigurationFilter {

    private final String ENT_USERTYPE = "ENT_USERTYPE";

    private final String ENT_USERID = "ENT_USERID";

    private final String ENT_USERGROUPES = "ENT_USERGROUPES";

    private final String ENT_PORTEUR = "ENT_PORTEUR";

    /**
     * Each of these holds its configured value and stays "" when the parameter is absent or init
     * configuration is ignored.
     */
    private String entUserType = "";

    private String entUserId = "";

    private String entUserGroupes = "";

    private String entPorteur = "";

    public void destroy() {

    }

    public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain) throws IOException, ServletException {

        if (servletRequest instanceof HttpServletRequest) {
            HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;

            FakeHeadersRequest fakeRequest = new FakeHeadersRequest(httpServletRequest);
            // getSession() creates a session when none exists, so the attributes below are always
            // written and replace any earlier values on each request.
            HttpSession httpSession = fakeRequest.getSession();

            System.out.println("SSO-DEV> setHeaders ");
            // Set headers
            fakeRequest.setMyHeader(this.ENT_USERTYPE, this.entUserType);
            fakeRequest.setMyHeader(this.ENT_USERID, this.entUserId);
            fakeRequest.setMyHeader(this.ENT_USERGROUPES, this.entUserGroupes);
            fakeRequest.setMyHeader(this.ENT_PORTEUR, this.entPorteur);

            httpSession.setAttribute(this.ENT_USERTYPE, this.entUserType);

            httpSession.setAttribute(this.ENT_USERID, this.entUserId);
            // Groups are semicolon-separated ids: "12;;34" gives [12, 34], an empty setting gives
            // an empty list, and a non-numeric entry makes Long.parseLong throw
            // NumberFormatException out of doFilter.
            String[] groupes = this.entUserGroupes.split(";");
            List<Long> groupesList = new ArrayList<>();
            for (String groupe: groupes) {
                if (!groupe.isEmpty()) {
                    groupesList.add(Long.parseLong(groupe));
                }
            }

            httpSession.setAttribute(this.ENT_USERGROUPES, groupesList);

            httpSession.setAttribute(this.ENT_PORTEUR, this.entPorteur);

            // The wrapper, not the original request, is passed on so that later filters and
            // servlets see the added headers.
            filterChain.doFilter(fakeRequest, servletResponse);
        } else {
            // Non-HTTP requests pass through unchanged.
            filterChain.doFilter(servletRequest, servletResponse);
        }

    }

    public void init(FilterConfig filterConfig) throws ServletException {
        if (!isIgnoreInitConfiguration()) {

            this.entUserType = getPropertyFromInitParams(filterConfig, this.ENT_USERTYPE, "");
            this.entUserId = getPropertyFromInitParams(filterConfig, this.ENT_USERID, "");
            this.entUserGroupes = getPropertyFromInitParams(filterConfig, this.ENT_USERGROUPES, "");
            this.entPorteur = getPropertyFromInitParams(filterConfig, this.ENT_PORTEUR, "");

            System.out.println("SSO-DEV> " + this.ENT_USERTYPE + " : " + this.entUserType);
            System.out.println("SSO-DEV> " + this.ENT_USERID + " : " + this.entUserId);
            System.out.println("SSO-DEV> " + this.ENT_USERGROUPES + " : " + this.entUserGroupes);
            System.out.println("SSO-DEV> " + this.ENT_PORTEUR + " : " + this.entPorteur);

        }

    }
}
