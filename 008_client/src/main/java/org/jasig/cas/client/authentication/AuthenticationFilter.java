/*
 * Servlet filter that decides, for each request, whether to pass the request on or to redirect the
 * browser to the CAS login or logout page. initInternal reads the configuration once from the
 * filter init parameters, and the login and logout URLs fall back to Lion values. init then
 * fetches the re-entry service from Spring and requires a login URL. doFilter passes excluded
 * paths, requests that carry a ticket parameter and requests already gatewayed; otherwise, unless
 * renew is set, it reads the "ticket" cookie and looks up a cached assertion through CacheHandler.
 * With safe enabled, a browser request holding that assertion is checked for re-entry, which
 * evicts the assertion and sends the user to the logout page instead of the login page.
 */
package org.jasig.cas.client.authentication;

import com.dianping.cas.server.api.service.NetworkAuthenticationService;
import com.dianping.combiz.spring.context.SpringLocator;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.util.CacheHandler;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.util.LionUtils;
import org.jasig.cas.client.util.NetworkUtils;
import org.jasig.cas.client.validation.Assertion;

/**
 * Authentication is the core of CAS protocol. This filter completes two steps in typical CAS protocol:
 * acquiring login ticket and validating service ticket. 
 * 
 * <p>
 * Upon accessing protected service, such as <code>http://host/path</code>,  this filter works as following:
 * <ul>
 * <li>no ticket parameter found, redirects to CAS login page with service <code>http://host/path?artifactParam=myArtifact</code></li>
 * <li>has ticket parameter equal to <code>ST-106-oBlvf7ivUTqqDTBnCfZr-cas2</code>, accepts this ticket and sets Assertion into session</li>
 * </ul>
 * 
 * @see Assertion
 */

public class AuthenticationFilter extends AbstractCasFilter {

    /** The refirect url to CAS login page. Required parameter. */
    private String casServerLoginUrl;
    
    /**
     * Used as the redirect target only when the safe re-entry check fires; it is filled from the
     * init parameter or the Lion key in initInternal.
     */
    private String casServerLogoutUrl;

    /**
     * If true, the cached assertion is not used and renew is requested from the CAS server. Default value is false.
     */
    private boolean renew = false;
    
    /** 
     * If true, user wouldn't see any CAS pages. Default value is false.
     */
    private boolean gateway = false;


    /**
     * If true, browser requests are checked for re-entry and, if needed, redirected to the CAS logout page.
     */
    private boolean safe = false;
    
    /**
     * Comma-separated path patterns that isExclude reads on each request; null means nothing is
     * excluded.
     */
    private String excludeURLs;

    /**
     * A trailing asterisk on an exclude entry turns it into a prefix match.
     */
    private static final String FUZZY_MATCH_CHAR = "*";

    private static final String SPLIT_CHAR = ",";

    /**
     * <p>
     * Set the storage method for if gateway has previously redirected --- there is no need to do it more than once.
     * </p>
     * <p>
     * Defaults to using the DefaultGatewayResolver.
     * </p>
     */
    private GatewayResolver gatewayStorage = new DefaultGatewayResolverImpl();

    /**
     * Looked up from Spring in init and called only from doFilter when safe is on; a call that
     * throws is logged and treated as no re-entry.
     */
    private NetworkAuthenticationService networkAuthenticationService;

    /**
     * Loads configuration only when init configuration is not ignored; otherwise the fields keep
     * their defaults or setter values. Init parameters take precedence, and the two CAS URLs fall
     * back to Lion keys only when the parameter is absent. Boolean options default to "false" when
     * unset.
     */
    protected void initInternal(final FilterConfig filterConfig) throws ServletException {
        if (!this.isIgnoreInitConfiguration()) {
            super.initInternal(filterConfig);
            setCasServerLoginUrl(getPropertyFromInitParams(filterConfig, "casServerLoginUrl", null));
            if (casServerLoginUrl == null) {
                setCasServerLoginUrl(LionUtils.getLionValue("cas-server-webapp.loginUrl"));
            }
            log.trace("Loaded CasServerLoginUrl parameter: " + this.casServerLoginUrl);

            setCasServerLogoutUrl(getPropertyFromInitParams(filterConfig, "casServerLogoutUrl", null));
            if (casServerLogoutUrl == null) {
                setCasServerLogoutUrl(LionUtils.getLionValue("cas-server-webapp.logoutUrl"));
            }
            log.trace("Loaded CasServerLogoutUrl parameter: " + this.casServerLogoutUrl);

            setRenew(parseBoolean(getPropertyFromInitParams(filterConfig, "renew", "false")));
            log.trace("Loaded renew parameter: " + this.renew);

            setGateway(parseBoolean(getPropertyFromInitParams(filterConfig, "gateway", "false")));
            log.trace("Loaded gateway parameter: " + this.gateway);

            setSafe(parseBoolean(getPropertyFromInitParams(filterConfig, "safe", "false")));
            log.trace("Loaded safe parameter: " + this.safe);

            setExcludeURLs(getPropertyFromInitParams(filterConfig, "excludeURLs", null));
            log.trace("Loaded excludeURLs parameter: " + this.excludeURLs);

            // An optional class name replaces the default gateway resolver. It is created
            // reflectively through its no-argument constructor, and any failure, including a class
            // that is not a GatewayResolver, aborts filter startup with a ServletException.
            final String gatewayStorageClass = getPropertyFromInitParams(filterConfig, "gatewayStorageClass", null);

            if (gatewayStorageClass != null) {
                try {
                    this.gatewayStorage = (GatewayResolver) Class.forName(gatewayStorageClass).newInstance();
                } catch (final Exception e) {
                    log.error(e, e);
                    throw new ServletException(e);
                }
            }
        }
    }

    /**
     * Startup fails on the assertion unless initInternal or setCasServerLoginUrl has supplied a
     * login URL. The Spring bean "networkAuthenticationService" must resolve at this point.
     */
    public void init() {
    	super.init();
    	
        this.networkAuthenticationService = (NetworkAuthenticationService) SpringLocator
                .getBean("networkAuthenticationService");

    	CommonUtils.assertNotNull(this.casServerLoginUrl, "casServerLoginUrl cannot be null.");
    }

    /**
     * Filter all operation.
     */
    public final void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse,
            final FilterChain filterChain) throws IOException, ServletException {
        final HttpServletRequest request = (HttpServletRequest) servletRequest;
        final HttpServletResponse response = (HttpServletResponse) servletResponse;

        // Exclusion is checked against the raw request URI, which includes the context path,
        // before any ticket or cache work.
        String uri = request.getRequestURI();
        if (isExclude(uri)) {
            filterChain.doFilter(request, response);
            return;
        }

        // assertion is looked up in the cache by the service ticket cookie
        Assertion assertion = null;

        // ticket may come from address bar of client
        final String ticket = CommonUtils.safeGetParameter(request, getArtifactParameterName());

        // The service URL is built once and reused both as the gateway lookup key and as the
        // return address in the redirect.
        final String serviceUrl = constructServiceUrl(request, response);
        if (log.isInfoEnabled()) {
            log.info("Constructed service url: " + serviceUrl + ", address=" + NetworkUtils.getRemoteIP(request));
        }

        // A ticket in the request is not validated in this method; the request is simply passed
        // on. The same happens once the gateway resolver reports an earlier gateway redirect for
        // this service URL.
        final boolean wasGatewayed = this.gatewayStorage.hasGatewayedAlready(request, serviceUrl);

        // A ticket parameter or a previous gateway redirect lets the request pass
        if (CommonUtils.isNotBlank(ticket) || wasGatewayed) {
            if (log.isDebugEnabled()) {
                log.debug("ticket: " + ticket + ", address=" + NetworkUtils.getRemoteIP(request));
            }
            filterChain.doFilter(request, response);
            return;
        }

        // reEntry stays false unless the safe check below runs and the service answers true; it
        // later selects the logout URL over the login URL.
        boolean reEntry = false;
        // With renew on, the cookie and the cache are skipped, so every request without a ticket
        // or a gateway mark is redirected.
        if (!this.renew) {

            final CacheHandler cacheHandler = new CacheHandler();
            
            String serviceTicket = null;
            // Only the first cookie named "ticket" is used; its value is the service ticket that
            // keys the cached assertion.
            final Cookie[] cookies = request.getCookies();
            if (cookies != null) {
                for (final Cookie cookie : cookies) {
                    if (cookie.getName().equals("ticket")) {
                        serviceTicket = cookie.getValue();
                        break;
                    }
                }
            }

            if (serviceTicket != null) {
                // This call may block: on a miss it sleeps 50 ms and retries before returning
                // null.
                assertion = cacheHandler.getAssertion(serviceTicket);
            }

            if (log.isInfoEnabled()) {
                log.info("get assertion, assertion=" + assertion + ", remote address=" + NetworkUtils.getRemoteIP(request)
                        + ", server address=" + NetworkUtils.getLocalHostIP());
            }

            // The re-entry check needs all three conditions: safe mode, a cached assertion and the
            // ticket that found it.
            if (this.safe && assertion != null && serviceTicket != null) {

                // Only requests whose User-Agent names a known browser are checked; other clients
                // keep their assertion.
                if (NetworkUtils.isBrowserRequest(request)) {
                    try {
                        reEntry = this.networkAuthenticationService.reEntry(NetworkUtils.getRemoteIP(request),
                                serviceTicket);
                    } catch (Exception e) {
                        log.error("networkAuthenticationService error", e);
                    }

                    if (reEntry) {
                        if (log.isInfoEnabled()) {
                            log.info("have to reLogin");
                        }
                        // Clearing the assertion forces the redirect below, and evicting it from
                        // the cache makes later requests with the same cookie miss as well.
                        assertion = null;
                        cacheHandler.removeAssertion(serviceTicket);
                    }
                }
            }
        }
        if (assertion != null) {
            filterChain.doFilter(request, response);
            return;
        }

        log.debug("no ticket and no assertion found, address=" + NetworkUtils.getRemoteIP(request));

        String modifiedServiceUrl;
        // In gateway mode the resolver records the redirect and may return a changed service URL,
        // and that changed URL is the one sent to CAS.
        if (this.gateway) {
            log.debug("setting gateway attribute in session, address=" + NetworkUtils.getRemoteIP(request));
            modifiedServiceUrl = this.gatewayStorage.storeGatewayInformation(request, serviceUrl);
        } else {
            modifiedServiceUrl = serviceUrl;
        }
        if (log.isDebugEnabled()) {
            log.debug("Constructed modifiedService url: " + modifiedServiceUrl + ", address="
                    + NetworkUtils.getRemoteIP(request));
        }

        // Re-entry sends the user to the logout URL with a fixed "service" parameter and renew and
        // gateway both false. The normal case uses the configured service parameter name and both
        // flags. Example: with renew false and gateway true, constructRedirectUrl gets the login
        // URL, the stored service URL, false and true.
        final String urlToRedirectTo = reEntry ? CommonUtils.constructRedirectUrl(this.casServerLogoutUrl, "service",
                modifiedServiceUrl, false, false) : CommonUtils.constructRedirectUrl(this.casServerLoginUrl,
                getServiceParameterName(), modifiedServiceUrl, this.renew, this.gateway);

        if (log.isInfoEnabled()) {
            log.info(new StringBuilder().append("redirecting to \"").append(urlToRedirectTo).append("\"")
                    .append(", address=").append(NetworkUtils.getRemoteIP(request)).toString());
        }

        // Nothing else is written after the redirect, and the filter chain is not called.
        response.sendRedirect(urlToRedirectTo);
    }

    public final void setRenew(final boolean renew) {
        this.renew = renew;
    }

    public final void setGateway(final boolean gateway) {
        this.gateway = gateway;
    }

    public final void setCasServerLoginUrl(final String casServerLoginUrl) {
        this.casServerLoginUrl = casServerLoginUrl;
    }

    public void setCasServerLogoutUrl(String casServerLogoutUrl) {
        this.casServerLogoutUrl = casServerLogoutUrl;
    }

    public final void setGatewayStorage(final GatewayResolver gatewayStorage) {
        this.gatewayStorage = gatewayStorage;
    }

    public final void setSafe(final boolean safe) {
        this.safe = safe;
    }

    public final void setExcludeURLs(final String excludeURLs) {
        this.excludeURLs = excludeURLs;
    }

    public boolean isExclude(String uri) {
        if (uri == null || excludeURLs == null) {
            return false;
        }
        String[] urls = excludeURLs.split(AuthenticationFilter.SPLIT_CHAR);

        for (String excludeURL : urls) {

            // excludeURLs should be like: /code/*,/js/buy.js,/ajax,/index
            if (!excludeURL.startsWith("/")) {
                continue;
            }

            if (excludeURL.endsWith(AuthenticationFilter.FUZZY_MATCH_CHAR)) {
                if (uri.startsWith(excludeURL.substring(0, excludeURL.length() - 1))) {
                    return true;
                }
            } else {
                if (uri.equals(excludeURL)) {
                    return true;
                }
            }
        }

        return false;
    }
}
