package org.jasig.cas.client.session;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.client.util.AbstractConfigurationFilter;
import org.jasig.cas.client.util.CommonUtils;

/**
 * Filter implementation to map Mod_Auth authentication on CAS.
 * <p>
 * The value of the cookie set by mod_auth_cas is kept in the session; when the cookie received
 * no longer matches that value, or is missing, the session is invalidated.
 * </p>
 */
public final class SingleSignOutModAuthFilter extends AbstractConfigurationFilter {

    /**
     * The name of the artifact parameter.
     **/
    private String artifactParameterName = "ticket";

    /**
     * Mapping beetween session Id and Session
     **/
    private static SessionMappingStorage SESSION_MAPPING_STORAGE = new HashMapBackedSessionMappingStorage();

    /**
     * The name of the cookie send by MOD_AUTH_CAS
     **/
    private String cookieNameStr = "MOD_AUTH_CAS";

    /**
     * the logger.
     */
    private static Log log = LogFactory.getLog(SingleSignOutModAuthFilter.class);

    public void init(FilterConfig filterConfig) throws ServletException {
        System.out.println("MCH> init");
        if (!isIgnoreInitConfiguration()) {
            setCookieNameStr(getPropertyFromInitParams(filterConfig, "cookieNameStr", "MOD_AUTH_CAS"));
            setArtifactParameterName(getPropertyFromInitParams(filterConfig, "artifactParameterName", "ticket"));

            log.info("CAS-Client - Loading cookieNameStr property : " + this.cookieNameStr);
        }
        init();
    }

    public void init() {
        System.out.println("MCH> init()");
        CommonUtils.assertNotNull(this.cookieNameStr, "cookieNameStr cannot be null.");
    }

    public void setArtifactParameterName(final String artifactParameterName) {
        this.artifactParameterName = artifactParameterName;
    }

    /**
     * Method to verify source of cookie received if different from the application one, session is
     * destroyed otherwise cookie is created in session.
     *
     * @param servletRequest   the servlet request.
     * @param servletResponse  the servlet response.
     * @param filterChain the filter chain.
     * @throws IOException if there is an I/O problem.
     * @throws ServletException if the rest of the chain fails.
     */
    public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse,
                         final FilterChain filterChain) throws IOException, ServletException {

        if (log.isDebugEnabled()) {
            log.debug("SSOoutFilter> entree dans la methode doFilter");
        }

        HttpServletRequest request = (HttpServletRequest) servletRequest;
        System.out.println("MCH> doFilter");
        Cookie[] cookies = request.getCookies();

        HttpSession httpSession = request.getSession();
        boolean isCookieFound = false;
        if (cookies != null) {
            if (log.isDebugEnabled()) {
                log.debug("SSOoutFilter> cookies non vides : " + cookies.length);
            }
            for (int i = 0; i < cookies.length; i++) {
                Cookie monCookie = cookies[i];
                if (log.isDebugEnabled()) {
                    log.debug("SSOoutFilter> Cookie dans la requete : Nom " + monCookie.getName());
                }

                if (monCookie.getName().startsWith(cookieNameStr)) {
                    isCookieFound = true;
                    if (log.isDebugEnabled()) {
                        log.debug("SSOoutFilter> Nom " + monCookie.getName());
                    }
                    String cookieSessionStr = (String) httpSession.getAttribute(cookieNameStr);
                    if (cookieSessionStr == null) {
                        if (log.isInfoEnabled()) {
                            log.info("SSOoutFilter> Session ne contient pas de valeur de MOD_AUTH_CAS on met la valeur du cookie en session ");
                        }
                        System.out.println("Session vide on le charge");
                        httpSession.setAttribute(this.cookieNameStr, monCookie.getValue());
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("SSOoutFilter> La session contient une valeur : verification de la concordance");
                        }
                        System.out.println("La session est pleine : v\ufffdrification des sessions");
                        if (monCookie.getValue().equals(cookieSessionStr)) {
                            if (log.isDebugEnabled()) {
                                log.debug("SSOoutFilter> Les elements session et cookies sont concordants (personne toujours connectee)");
                            }
                        } else {
                            if (log.isInfoEnabled()) {
                                log.info("SSOoutFilter> Les elements sont discordants : suppression de la session (logout de la personne)");
                            }
                            System.out.println("Les \ufffdl\ufffdments sont discordants suppression de la session");
                            try {
                                httpSession.invalidate();
                            } catch (Exception e) {
                                log.error("SSOoutFilter> Impossible de supprimer la session");
                            }
                        }
                        break;
                    }
                    break;
                }
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("SSOoutFilter> cookies vides !!");
            }
        }
        // The session may already have been invalidated when a cookie was found
        if (!isCookieFound) {
            String cookieSessionStr = (String) httpSession.getAttribute(cookieNameStr);
            if (cookieSessionStr != null) {
                try {
                    httpSession.invalidate();
                } catch (Exception e) {
                    log.error("SSOoutFilter> Impossible de supprimer la session", e);
                }
            }
        }

        filterChain.doFilter(servletRequest, servletResponse);
    }

    public void destroy() {
        // nothing to do
    }

    public final void setCookieNameStr(final String cookieNameStr) {
        this.cookieNameStr = cookieNameStr;
    }

    public void setSessionMappingStorage(final SessionMappingStorage storage) {
        SESSION_MAPPING_STORAGE = storage;
    }

    public static SessionMappingStorage getSessionMappingStorage() {
        return SESSION_MAPPING_STORAGE;
    }


}
