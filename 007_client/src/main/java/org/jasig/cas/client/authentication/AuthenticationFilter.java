package org.jasig.cas.client.authentication;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.validation.Assertion;

/**
 * Filter implementation to intercept all requests and attempt to authenticate
 * the user by redirecting them to CAS (unless the user has a ticket).
 * <p/>
 * This filter allows you to specify the following parameters (at either the context-level or the filter-level):
 * <ul>
 * <li><code>casServerLoginUrl</code> - the url to log into CAS, i.e. https://localhost:8443/cas/login</li>
 * <li><code>renew</code> - true/false on whether to use renew or not.</li>
 * <li><code>gateway</code> - true/false on whether to use gateway or not.</li>
 * <li><code>urlExclude</code> - comma separated URI prefixes (or <code>*</code>-prefixed fragments) left unsecured.</li>
 * <li><code>insertSessionId</code> - true/false on whether to insert the jsessionid in the service url.</li>
 * </ul>
 *
 **/
public class AuthenticationFilter extends AbstractCasFilter {

    /**
     * The URL to the CAS Server login.
     **/
    private String casServerLoginUrl;

    /**
     * Whether to send the renew request or not.
     **/
    private boolean renew = false;

    /**
     * Whether to send the gateway request or not.
     **/
    private boolean gateway = false;

    private GatewayResolver gatewayStorage = new DefaultGatewayResolverImpl();

    @Override
    @SuppressWarnings("Duplicates")
    protected void initInternal(final FilterConfig filterConfig) throws ServletException {
        if (!isIgnoreInitConfiguration()) {
            super.initInternal(filterConfig);
            initUrlExclude(filterConfig);
            setCasServerLoginUrl(getPropertyFromInitParams(filterConfig, "casServerLoginUrl", null));
            log.trace("Loaded CasServerLoginUrl parameter: " + this.casServerLoginUrl);
            setRenew(parseBoolean(getPropertyFromInitParams(filterConfig, "renew", "false")));
            log.trace("Loaded renew parameter: " + this.renew);
            setGateway(parseBoolean(getPropertyFromInitParams(filterConfig, "gateway", "false")));
            log.trace("Loaded gateway parameter: " + this.gateway);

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

    public void init() {
        super.init();
        CommonUtils.assertNotNull(this.casServerLoginUrl, "casServerLoginUrl cannot be null.");
    }

    /**
     * URL à exclure dans l'authentification
     *
     */
    private String urlExclude = "";

    /**
     * Session ID à inscrire dans l'URL
     */
    private boolean insertSessionId = false;

    private void initUrlExclude(FilterConfig filterConfig) {
        setUrlExclude(getPropertyFromInitParams(filterConfig, "urlExclude", ""));
        log.info("CAS-Client - Loading urlExclude property : " + this.urlExclude);
        setInsertSessionId(Boolean.parseBoolean(getPropertyFromInitParams(filterConfig, "insertSessionId", "false")));
        log.info("CAS-Client - Loading InsertSessionId : " + this.insertSessionId);
    }

    public final void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse,
                               final FilterChain filterChain) throws IOException, ServletException {

        final HttpServletRequest request = (HttpServletRequest) servletRequest;
        final HttpServletResponse response = (HttpServletResponse) servletResponse;
        String serviceUrl = null;

        // Récupération de la session
        HttpSession session = request.getSession(true);
        // Récupère le ticket
        String ticket = request.getParameter(this.getArtifactParameterName());
        serviceUrl = constructServiceUrl(request, response);
        // Récupère l'assertion
        final Assertion assertion = (session != null) ? (Assertion) session.getAttribute(AbstractCasFilter.CONST_CAS_ASSERTION) : null;
        // Was gatewayed
        final boolean wasGatewayed = this.gatewayStorage.hasGatewayedAlready(request, serviceUrl);

        log.debug("CAS-Client - Start filtre ...");

        // Si ticket non nul, on mémorise le ticket (de la requête) dans la session
        if (!CommonUtils.isBlank(ticket)) {
            session.setAttribute("ENT_TICKET", ticket);
        }

        // URI de la requête
        String requestURI = request.getRequestURI();
        // Chemin normalisé de la requête (sans paramètres de chemin) utilisé pour les exclusions
        final String requestPath = getRequestPath(request);

        // Vérifie si l'url fait partie des exclusions
        boolean urlExclude_trouve = false;

        log.debug("CAS-Client - URLExclude : " + this.urlExclude);

        // Vérifie si l'url est sécurisé ou pas
        if (this.urlExclude.length() != 0) {
            String[] tab_urlExclude = this.urlExclude.split(",");
            for (int i = 0; i < tab_urlExclude.length; i++) {
                //si l'url est en exclusion
                if (tab_urlExclude[i].trim().length() != 0 && requestPath.startsWith(tab_urlExclude[i].trim())) {
                    urlExclude_trouve = true;
                }
                //sinon, vérifie si une chaine de caractère est incluse dans l'url
                else if (tab_urlExclude[i].trim().startsWith("*")) {
                    String urlExcludeStr = "";
                    //on ne traite que la partie à droite de l'astérisque
                    urlExcludeStr = tab_urlExclude[i].trim().substring(1);
                    if (requestPath.contains(urlExcludeStr)) {
                        log.info("CAS-Client - RequestUri [" + requestURI + "] matches [" + tab_urlExclude[i].trim()
                                + "] from URLExclude.");
                        urlExclude_trouve = true;
                    }
                }
            }
        }

        if (urlExclude_trouve) {
            // si l'exclusion est trouvée dans l'URL
            log.warn("CAS-Client - La page suivante n'est pas s\ufffdcuris\ufffde : " + requestURI);
        } else {

            if (CommonUtils.isBlank(ticket) && assertion == null && !wasGatewayed) {

                log.debug("CAS-Client - No ticket and no assertion found.");
                String modifiedServiceUrl;
                if (this.gateway) {
                    log.debug("CAS-Client - Setting gateway attribute in session.");
                    modifiedServiceUrl = this.gatewayStorage.storeGatewayInformation(request, serviceUrl);
                } else if (this.insertSessionId) {
                    // ajout de la gestion de l'insertion du sessionId selon la valeur de this.insertSessionId
                    //si dans l'URL de service le jsessionid est déjà présent
                    if (serviceUrl.contains("jsessionid")) {
                        modifiedServiceUrl = serviceUrl;
                        log.debug("CAS-Client - Jsessionid existe dans l'URL du service [" + serviceUrl + "]");
                    } else {
                        //si dans l'URL de service on a un ?
                        if (serviceUrl.contains("?")) {
                            //on scinde au niveau du ?
                            String[] tab = serviceUrl.split("\\?", 2);
                            //on ajoute un ; suivi du JSESSION entre le chemin d'accès et le paramètre
                            modifiedServiceUrl = tab[0] + ";jsessionid=" + session.getId() + "?" + tab[1];
                        } else {
                            //on ajoute un ; suivi du JSESSION
                            modifiedServiceUrl = serviceUrl + ";jsessionid=" + session.getId();
                        }
                        log.debug("CAS-Client - Insertion de jsessionid dans l'URL du service [" + serviceUrl + "] : "
                                + session.getId());
                    }
                } else {
                    // Si InsertSessionId est à false, on supprime le jsessionid au cas où
                    modifiedServiceUrl = cleanupUrl(serviceUrl);
                }

                if (log.isDebugEnabled()) {
                    log.debug("CAS-Client - Constructed service url: " + modifiedServiceUrl);
                }

                // Redirection vers le CAS avec l'URL modifiée
                final String urlToRedirectTo = CommonUtils.constructRedirectUrl(this.casServerLoginUrl,
                        getServiceParameterName(), modifiedServiceUrl, this.renew, this.gateway);

                if (log.isDebugEnabled()) {
                    log.debug("CAS-Client - Redirecting to [" + urlToRedirectTo + "]");
                }

                response.sendRedirect(urlToRedirectTo);
                return;
            }

            log.debug("CAS-Client - Authentification OK");
            if (session != null) {

                if (assertion != null) {
                    String userType;
                    String userId;

                    // recuperation du attribut user
                    String name = assertion.getPrincipal().getName();
                    log.debug("CAS-Client - User ID : " + name);

                    // recuperation des deux premiers caracteres
                    userType = name.substring(0, 2);

                    // recuperation du user id
                    userId = name.substring(2);

                    session.setAttribute("ENT_USERID", userId);
                    session.setAttribute("ENT_USERTYPE", userType);
                } else {
                    log.debug("CAS-Client - Assertion is null !");
                }
            } else {
                log.debug("CAS-Client - Session KO !");
            }
        }

        log.debug("CAS-Client - End filtre.");
        filterChain.doFilter(request, response);
    }

    /**
     * Methode qui construit le chemin décodé et normalisé de la requête, sans paramètres de chemin
     */
    private static String getRequestPath(final HttpServletRequest request) {
        final String contextPath = request.getContextPath() == null ? "" : request.getContextPath().replaceAll(";[^/]*", "");
        final String servletPath = request.getServletPath();
        final String pathInfo = request.getPathInfo();
        return contextPath + (servletPath == null ? "" : servletPath) + (pathInfo == null ? "" : pathInfo);
    }

    /**
     * Methode qui supprime Jsessionid de l'URL
     */
    private String cleanupUrl(final String url) {

        if (url == null) {
            return null;
        }

        final int jsessionPosition = url.indexOf(";jsession");

        if (jsessionPosition == -1) {
            return url;
        }

        log.debug("CAS-Client - Supression de jsessionid de l'URL du service [" + url + "]");

        final int questionMarkPosition = url.indexOf("?");

        if (questionMarkPosition < jsessionPosition) {
            return url.substring(0, url.indexOf(";jsession"));
        } else {
            return url.substring(0, jsessionPosition) + url.substring(questionMarkPosition);
        }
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

    public final void setGatewayStorage(final GatewayResolver gatewayStorage) {
        this.gatewayStorage = gatewayStorage;
    }

    public final void setUrlExclude(final String urlExclude) {
        this.urlExclude = urlExclude;
    }

    public boolean isInsertSessionId() {
        return this.insertSessionId;
    }

    public void setInsertSessionId(final boolean insertSessionId) {
        this.insertSessionId = insertSessionId;
    }
}
