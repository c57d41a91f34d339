/*
 * A CAS client servlet filter that, for each request, lets it through, answers one of several
 * special endpoints itself, or sends the user to the CAS login. initInternal reads the login URL,
 * callback prefix, source target, renew and gateway flags, the ignore pattern and optional
 * strategy classes; init then requires that a login URL is set. doFilter treats a request as
 * logged in only when a CAS assertion is found in the request or session, the "__l" cookie is
 * "true", and any "__u" cookie matches the session's "principaluuid". Logged-in requests can get
 * masked user info as JSONP, a 1x1 image, an empty status script or a callback redirect. Other
 * requests get a script redirect, a JSON description of the login URLs (for AJAX), or a redirect.
 * Subclasses can override makeLoginCallBackUrl and makeSourceTarget to change the service URL and
 * the "_source_target" value.
 */
package org.jasig.cas.client.authentication;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.client.Protocol;
import org.jasig.cas.client.configuration.ConfigurationKeys;
import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.util.ReflectUtils;
import org.jasig.cas.client.validation.Assertion;

/**
 * Authentication filter that lets the filter chain continue when a CAS assertion is present in the
 * request or session and the login cookies match it.
 * <p>
 * Otherwise the user is redirected to the CAS server login, or, for AJAX requests, a JSON
 * response describing the login URLs is returned.
 */
public class VueAuthenticationFilter extends AbstractCasFilter {

  /**
 * The URL to the CAS Server login.
 */
private String casServerLoginUrl; //CAS服务器上的登录地址

  /**
 * Whether to send the renew request or not.
 */
private boolean renew = false;//是否强制认证

  /**
 * auto init config
 */
private String clientSourceTarget;//目标属性_source_target

    /**
     * If "casServerUrlPrefix" is not configured, initInternal sets this by removing "/login" from
     * the login URL.
     */
    private String casServerUrlPrefix;

    /**
     * Base of every "_ajaxLoginCallback.js" URL built here; its scheme, host and port also limit
     * where the callback endpoint will redirect.
     */
    private String ajaxLoginCallBackUrlPrefix;

  /**
 * Whether to send the gateway request or not.
 */
private boolean gateway = false;//否先本地尝试认证

  /**
 * this interface define how  class is store and retrieved by this filter.
 */
private GatewayResolver gatewayStorage = new DefaultGatewayResolverImpl();

  /**
 * the authentication redirect strategy class to use.
 */
private AuthenticationRedirectStrategy authenticationRedirectStrategy = new DefaultAuthenticationRedirectStrategy();

  /**
 * Pattern for URLs to ignore.
 */
private UrlPatternMatcherStrategy ignoreUrlPatternMatcherStrategyClass = null;

    /**
     * Short names accepted for the ignore URL pattern type; initInternal treats any other value as
     * a fully qualified class name.
     */
    private static final Map<String, Class<? extends UrlPatternMatcherStrategy>> PATTERN_MATCHER_TYPES = new HashMap<String, Class<? extends UrlPatternMatcherStrategy>>();

    static {
        PATTERN_MATCHER_TYPES.put("CONTAINS", ContainsPatternUrlPatternMatcherStrategy.class);
        PATTERN_MATCHER_TYPES.put("REGEX", RegexUrlPatternMatcherStrategy.class);
        PATTERN_MATCHER_TYPES.put("EXACT", ExactUrlPatternMatcherStrategy.class);
    }

  /**
 * Instantiates a new authentication filter.
 */
public VueAuthenticationFilter() {
        // With no argument, the filter uses the CAS2 protocol, which supplies the service
        // parameter name used in login redirects.
        this(Protocol.CAS2);
    }

  /**
 * Instantiates a new authentication filter.
 *
 * @param protocol one of the supported CAS protocols exposed via the {@link Protocol} API.
 */
protected VueAuthenticationFilter(final Protocol protocol) {
        super(protocol);
    }

    public void setCasServerUrlPrefix(String casServerUrlPrefix) {
        this.casServerUrlPrefix = casServerUrlPrefix;
    }

    public void setAjaxLoginCallBackUrlPrefix(String ajaxLoginCallBackUrlPrefix) {
        this.ajaxLoginCallBackUrlPrefix = ajaxLoginCallBackUrlPrefix;
    }

    /**
     * When the filter is set to ignore init configuration, every step here is skipped, and the
     * setters must supply the values before init runs.
     */
    @Override
    protected void initInternal(final FilterConfig filterConfig) throws ServletException {

        if (!isIgnoreInitConfiguration()) {
            super.initInternal(filterConfig);
            // The login URL comes from the base class configuration lookup, but the next three
            // values are read directly from this filter's init parameters.
            setCasServerLoginUrl(getString(ConfigurationKeys.CAS_SERVER_LOGIN_URL));
            setClientSourceTarget(filterConfig.getInitParameter("clientSourceTarget"));
            setAjaxLoginCallBackUrlPrefix(filterConfig.getInitParameter("ajaxLoginCallBackUrlPrefix"));

            setCasServerUrlPrefix(filterConfig.getInitParameter("casServerUrlPrefix"));

            // This fallback needs casServerLoginUrl to be set already, because replace is called
            // on it; for example, ".../cas/login" becomes ".../cas".
            if (casServerUrlPrefix==null){
                //如果没配置casServerUrlPrefix的话就直接用casServerLoginUrl
                casServerUrlPrefix = casServerLoginUrl.replace("/login", "");
            }

            setRenew(getBoolean(ConfigurationKeys.RENEW));
            setGateway(getBoolean(ConfigurationKeys.GATEWAY));

            final String ignorePattern = getString(ConfigurationKeys.IGNORE_PATTERN);
            final String ignoreUrlPatternType = getString(ConfigurationKeys.IGNORE_URL_PATTERN_TYPE);

            if (ignorePattern != null) {
                // A known short name such as "REGEX" selects a built-in matcher; otherwise the
                // type string itself is tried as a class name.
                final Class<? extends UrlPatternMatcherStrategy> ignoreUrlMatcherClass = PATTERN_MATCHER_TYPES.get(ignoreUrlPatternType);

                if (ignoreUrlMatcherClass != null) {
                    this.ignoreUrlPatternMatcherStrategyClass = ReflectUtils.newInstance(ignoreUrlMatcherClass.getName());
                } else {
                    try {
                        logger.trace("Assuming {} is a qualified class name...", ignoreUrlPatternType);
                        this.ignoreUrlPatternMatcherStrategyClass = ReflectUtils.newInstance(ignoreUrlPatternType);
                    } catch (final IllegalArgumentException e) {
                        logger.error("Could not instantiate class [{}]", ignoreUrlPatternType, e);
                    }
                }

                // If no matcher could be created, the pattern is dropped and no URL is excluded.
                if (this.ignoreUrlPatternMatcherStrategyClass != null)
                    this.ignoreUrlPatternMatcherStrategyClass.setPattern(ignorePattern);
            }

            // The gateway resolver and redirect strategy are replaced only when a class is
            // configured; otherwise the defaults from the field initialisers stay.
            final Class<? extends GatewayResolver> gatewayStorageClass = getClass(ConfigurationKeys.GATEWAY_STORAGE_CLASS);
            if (gatewayStorageClass != null) {
                setGatewayStorage(ReflectUtils.newInstance(gatewayStorageClass));
            }

            final Class<? extends AuthenticationRedirectStrategy> authenticationRedirectStrategyClass = getClass(ConfigurationKeys.AUTHENTICATION_REDIRECT_STRATEGY_CLASS);
            if (authenticationRedirectStrategyClass != null) {
                this.authenticationRedirectStrategy = ReflectUtils.newInstance(authenticationRedirectStrategyClass);
            }
        }
    }

    @Override
    public void init() {
        super.init();
        // Checked even when init configuration is ignored, so the filter cannot start without a
        // login URL.
        CommonUtils.assertNotNull(this.casServerLoginUrl, "casServerLoginUrl cannot be null.");
    }


    /**
     * Builds a script that appends a hidden img whose src is the given URL to the page body, so
     * the browser requests that URL. The URL is placed unescaped inside a single-quoted string.
     */
    private final String getLoginImgStr(String url) {

        String script = "(function(){\n" +
                "\tvar body = document.getElementsByTagName('body')[0];\n" +
                "\tvar img = document.createElement(\"img\");\n" +
                "\timg.src = '" + url + "';\n" +
                "\timg.style.display='none'\n" +
                "\tbody.appendChild(img); " +
                "\n})();\n";
        return script;
    }

    /**
     * The order of checks matters: the skip marker and ignored URLs pass first, then the login
     * flags choose between the logged-in endpoints and the login paths. A URI that matches more
     * than one endpoint is handled by the first test that matches.
     */
    public final void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse,
                               final FilterChain filterChain) throws IOException, ServletException {

        //已标记为跳过SSO的请求直接通过
        if (servletRequest.getAttribute("__pass_sso") != null) {
            // This check runs on the plain ServletRequest before the HTTP casts below.
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        final HttpServletRequest request = (HttpServletRequest) servletRequest;
        final HttpServletResponse response = (HttpServletResponse) servletResponse;

        if (isRequestUrlExcluded(request)) {
            logger.debug("Request is ignored.");
            filterChain.doFilter(request, response);
            return;
        }

        //可能是CAS重定向回来的，有可能是验证了的也有可能是没有验证的
        Boolean cookLoginFlag = false;
        // getCookies returns null when the request has no cookies, so the loop is guarded.
        if (request.getCookies() != null) {
            for (final Cookie cookie : request.getCookies()) {
                if ("__l".equals(cookie.getName())
                        && "true".equals(cookie.getValue())) {
                    cookLoginFlag = true;
                    break;
                }
            }
        }

        //判断session是否已经登录
        Boolean sessionLoginFlag = false;

        //cookie是否合法
        Boolean cookieUuidFlag = false;
        String cookieUid = null;
        String uuid = null;
        if (request.getAttribute("_const_cas_assertion_") != null
                || (request.getSession() != null && request.getSession()
                .getAttribute("_const_cas_assertion_") != null)) {
            // getSession() in the test above creates a session if none exists, so the session
            // reads in this block get a non-null session.
            sessionLoginFlag = true;

            uuid = (String) request.getSession().getAttribute("principaluuid");

            // The "__u" cookie is read only when the session holds a non-empty "principaluuid";
            // otherwise cookieUid stays null.
            if (request.getCookies() != null && uuid != null && !"".equals(uuid)) {
                for (final Cookie cookie : request.getCookies()) {
                    if ("__u".equals(cookie.getName())) {
                        cookieUid = cookie.getValue();
                        break;
                    }
                }
            }

        }

        // A missing or empty "__u" cookie counts as matching. For example, session uuid "a1" with
        // cookie "a1" gives true, cookie "b2" gives false, and no cookie gives true.
        if (cookieUid == null || "".equals(cookieUid)) {
            cookieUuidFlag = true;
        } else {
            cookieUuidFlag = cookieUid.equals(uuid);
        }

        // All three flags are needed. A valid session with a missing "__l" cookie, or with a
        // mismatched "__u" cookie, falls into the login branch below.
        if (sessionLoginFlag && cookLoginFlag && cookieUuidFlag) {

                //以JSONP返回脱敏后的用户信息
                if (request.getRequestURI().endsWith("_getuserinfo.jsonp")) {
                    response.setContentType("application/javascript");
                    String functionName = request.getParameter("callback");
                    // A null or empty callback name falls back to "callback"; the next line
                    // removes every character except word characters, "." and "$", so "cb<x>();"
                    // becomes "cbx".
                    if (functionName == null || "".endsWith(functionName)) {
                        functionName = "callback";
                    }
                    functionName = functionName.replaceAll("[^\\w.$]", "");
                    StringBuilder sb = new StringBuilder();
                    // The request attribute is preferred over the session copy of the assertion.
                    final Assertion assertion = (Assertion) (request.getAttribute("_const_cas_assertion_") != null
                            ? request.getAttribute("_const_cas_assertion_") : request.getSession().getAttribute("_const_cas_assertion_"));
                    // The principal's attributes must hold String values under "phone", "email"
                    // and "userName", because of the casts below.
                    Map map = assertion.getPrincipal().getAttributes();
                    sb.append("{");
                    String phone = (String) map.get("phone");
                    String email = (String) map.get("email");
                    String userName = (String) map.get("userName");

                    // Only phones longer than three characters are included, and only their first
                    // three characters are shown: "12345678" gives "123****".
                    if (phone != null && phone.length() > 3) {
                        sb.append("\"phone\":\"" + phone.substring(0, 3) + "****\",");
                    }
                    // A blank userName is omitted. "alice" gives "ali****", and a short name such
                    // as "bo" is kept whole as "bo****".
                    if (userName != null && !"".equals(userName.trim())) {
                        if (userName.length() > 3) {
                            sb.append("\"userName\":\"" + userName.substring(0, 3) + "****\",");
                        } else {
                            sb.append("\"userName\":\"" + userName + "****\",");
                        }
                    }
                    // An "@" at index 0 or no "@" leaves the email out. The local part is masked
                    // and the domain is kept: "abcdef@host" gives "abc****@host", and "ab@host"
                    // gives "ab****@host".
                    if (email != null && email.indexOf("@") > 0) {
                        String emailend = email.substring(email.indexOf("@"), email.length());
                        email = email.substring(0, email.indexOf("@"));

                        if (email.length() > 3) {
                            sb.append("\"email\":\"" + email.substring(0, 3) + "****" + emailend + "\",");
                        } else {
                            sb.append("\"email\":\"" + email + "****" + emailend + "\",");
                        }
                    }

                    // Every earlier field ends with a comma, so this last field with no comma
                    // closes the object correctly, whichever fields were included.
                    sb.append("\"version\":" + System.currentTimeMillis() + "");
                    sb.append("}");
                    // This replaces the content type set above, adding the UTF-8 charset before
                    // the writer is taken.
                    response.setContentType("application/javascript; charset=UTF-8");
                    response.getWriter().write(functionName + "(" + sb.toString() + ")");

                } else if (request.getRequestURI().indexOf("_autologin_") >= 0) {
                //返回一个1x1的假图像
                response.setContentType("image/jpeg");
                // A new TYPE_INT_RGB image has all pixels zero, so a single black JPEG pixel is
                // written.
                BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
                ImageIO.write(bi, "jpg", response.getOutputStream());

            } else if (request.getRequestURI().indexOf("_checkStatus.js") > 0) {

                //已登录，返回空脚本
                response.setContentType("application/javascript");
                // An empty script tells the page that the user is already logged in.
                response.getWriter().write("");

            } else if (request.getRequestURI().indexOf("_ajaxLoginCallback.js") > 0) {
                //可能是登出返回
                //可能是登录后返回的一个回调地址（可能是AJAX请求）
                String logout = request.getParameter("logout");
                // Logout runs only for exactly "true" after trimming, and getSession(false) is
                // used so that no session is created just to be invalidated.
                if (logout != null && "true".equals(logout.trim()) && request.getSession(false) != null) {
                    request.getSession(false).invalidate();
                }

                String backuri = request.getParameter("_backUrl");
                //只跳回本应用的站点（ajaxLoginCallBackUrlPrefix 的协议、主机和端口）
                String site = String.valueOf(ajaxLoginCallBackUrlPrefix).replaceFirst("^(\\w+://[^/]+).*$", "$1/");

                if (backuri == null || !(backuri + "/").startsWith(site)) {
                    // Without a back URL, or with one from another origin, the user goes to the
                    // application's context root.
                    response.sendRedirect(request.getContextPath());
                } else {
                    response.sendRedirect(backuri);
                }

            } else {
                //其他情况直接通过
                filterChain.doFilter(request, response);
            }

        } else {

            // Unlike the logged-in branch, the status script here must end with "_checkStatus.js".
            // The response is a script that sends the browser to CAS login, with the callback
            // endpoint as the service.
            if (request.getRequestURI().endsWith("_checkStatus.js")) {

                // The page to return to comes from the "r" parameter, then the Referer header, and
                // is otherwise empty.
                String render = request.getParameter("r");
                if (render == null || "".equals(render.trim())) {
                    render = request.getHeader("Referer");
                    if (render == null) {
                        render = "";
                    }
                }
                //登录
                render = ajaxLoginCallBackUrlPrefix + "/_ajaxLoginCallback.js?_source_target="
                        + makeSourceTarget(request, response) + "&_backUrl="
                        + URLEncoder.encode(makeLoginCallBackUrl(render, makeSourceTarget(request, response), request, response),
                        "UTF-8");

                // "&" is used when the login URL already has a query string.
                String prefix = casServerLoginUrl.indexOf("?") > 0 ? "&" : "?";
                // The back URL is encoded once inside the callback URL, and the whole callback URL
                // is encoded again as the service, so the back URL reaches CAS encoded twice.
                // makeSourceTarget is called several times per request, so the parts agree only if
                // it returns the same value each time.
                String urlToRedirectTo = casServerLoginUrl + prefix + "service="
                        + URLEncoder.encode(render, "UTF-8");
                String sourceTarget = makeSourceTarget(request, response);
                // "_source_target" is added only when the hook returns a non-null value.
                if (sourceTarget != null) {
                    urlToRedirectTo += "&_source_target=" + sourceTarget;
                }
                response.setContentType("application/javascript");
                response.getWriter().write("window.location.href='" + urlToRedirectTo + "';");
                return;

            }


            //需要跳转到CAS服务器去登录
            final String serviceUrl = constructServiceUrl(request, response);
            // A ticket in the request, or an earlier gateway attempt, means the request is passed
            // on rather than redirected again.
            final String ticket = retrieveTicketFromRequest(request);

            // The gateway resolver is asked only when gateway mode is on.
            final boolean wasGatewayed = this.gateway && this.gatewayStorage.hasGatewayedAlready(request, serviceUrl);

            if (!CommonUtils.isNotBlank(ticket) && !wasGatewayed) {
                logger.debug("no ticket and no assertion found");
                String modifiedServiceUrl;

                if (this.gateway) {
                    logger.debug("setting gateway attribute in session");
                    // The resolver records the attempt and may return a changed service URL, which
                    // is then used for the login redirect.
                    modifiedServiceUrl = this.gatewayStorage.storeGatewayInformation(request, serviceUrl);
                } else {
                    modifiedServiceUrl = serviceUrl;
                }

                // The default hook returns the service URL unchanged.
                modifiedServiceUrl = makeLoginCallBackUrl(modifiedServiceUrl, makeSourceTarget(request, response), request, response);

                logger.debug("Constructed service url: {}", modifiedServiceUrl);
                // The redirect URL combines the login URL, the protocol's service parameter name,
                // the service URL, and the renew and gateway flags.
                String urlToRedirectTo = CommonUtils.constructRedirectUrl(this.casServerLoginUrl,
                        getProtocol().getServiceParameterName(), modifiedServiceUrl,
                        this.renew, this.gateway);

                String sourceTarget = makeSourceTarget(request, response);
                if (sourceTarget != null) {
                    // The separator depends on whether the built URL already contains "?".
                    String prefix = urlToRedirectTo.indexOf("?") > 0 ? "&" : "?";
                    urlToRedirectTo += prefix + "_source_target=" + sourceTarget;
                }

                //支持AJAX请求检测，并返回重定向URL
                Boolean isAjax = false;
                String accept = request.getHeader("accept");
                String requestedWith = request.getHeader("X-Requested-With");
                // A request with no Accept header is treated as AJAX, as is one that accepts
                // "application/json" or sends "X-Requested-With: XMLHttpRequest".
                isAjax = (accept == null || accept.contains("application/json") ||
                        "XMLHttpRequest".equals(requestedWith)) ? true : false;
                if (isAjax) {
                    String render = request.getParameter("r");
                    if (render == null || "".equals(render.trim())) {
                        render = request.getHeader("Referer");
                        if (render == null) {
                            render = "";
                        }
                    }
                    String prefix = casServerLoginUrl.indexOf("?") > 0 ? "&" : "?";
                    // The service for AJAX logins is always the callback endpoint, not the current
                    // request URL.
                    String ajaxRedirectToUrl = casServerLoginUrl + prefix + "service="
                                + ajaxLoginCallBackUrlPrefix + "/_ajaxLoginCallback.js?_source_target="
                                + makeSourceTarget(request, response) ;

                    StringBuilder respStrBuilder = new StringBuilder();
                    // The 401 and "authented": 0 appear only in the JSON body; the HTTP status of
                    // the response is not changed here. The client can build its own login URL
                    // from ssoBase and serviceBase, or use redirectToUrl.
                    respStrBuilder.append("{")
                            .append("\"authented\": 0,")
                            .append("\"status\": 401,")
                            .append("\"ssoBase\": \"" + casServerLoginUrl + prefix + "_source_target=" + makeSourceTarget(request, response) + "\",")
                            .append("\"serviceBase\": \"" + ajaxLoginCallBackUrlPrefix + "/_ajaxLoginCallback.js?_source_target="
                                    + makeSourceTarget(request, response) + "\",")
                            .append("\"redirectToUrl\": \"" + ajaxRedirectToUrl + "\"")
                            .append("}");
                    logger.debug("response for ajax request \"{}\"", respStrBuilder.toString());
                    response.setContentType("application/json");
                    response.getWriter().write(respStrBuilder.toString());

                } else {
                    //非AJAX请求就是执行跳转
                    logger.debug("redirecting to \"{}\"", urlToRedirectTo);
                    // cookieUuidFlag goes to the redirect strategy along with the target URL.
                    this.authenticationRedirectStrategy.redirect(request, response, urlToRedirectTo, cookieUuidFlag);
                }

            } else {
                filterChain.doFilter(request, response);
            }
        }
    }

  /**
 * Sets the renew parameter.
 *
 * @param renew whether to set the renew parameter to true for compliance with CAS 3.
 */
public final void setRenew(final boolean renew) {
        this.renew = renew;
    }

  /**
 * Sets the gateway parameter.
 *
 * @param gateway whether to set the gateway parameter to true for compliance with CAS 3.
 */
public final void setGateway(final boolean gateway) {
        this.gateway = gateway;
    }

  /**
 * The prefix of the CAS server.  e.g. https://localhost/cas or https://example.com/cas
 *
 * @param casServerLoginUrl the url (minus the service parameter) to redirect users to.
 */
public final void setCasServerLoginUrl(final String casServerLoginUrl) {
        // If this URL already contains "?", the parameters built in doFilter are joined with "&".
        this.casServerLoginUrl = casServerLoginUrl;
    }

  /**
 * 跳转登录时可能需要传入的目标站标识，默认从配置文件读取
 *
 * @param clientSourceTarget
 */
public final void setClientSourceTarget(String clientSourceTarget) {
        this.clientSourceTarget = clientSourceTarget;
    }


  /**
   * Hook for subclasses; by default the service or back URL passes through unchanged.
   */
  protected String makeLoginCallBackUrl(String defaultUrl, String source, HttpServletRequest request, HttpServletResponse response){
        return defaultUrl;
    }

    /**
     * Hook for subclasses; by default it returns the configured clientSourceTarget, which may be
     * null.
     */
    protected String makeSourceTarget(HttpServletRequest request, HttpServletResponse response){
        return clientSourceTarget;
    }

  /**
 * Sets the storage mechanism for gateway resolution.
 *
 * @param gatewayStorage the gateway storage class to use.
 */
public final void setGatewayStorage(final GatewayResolver gatewayStorage) {
        this.gatewayStorage = gatewayStorage;
    }

  /**
 * Determines whether the given request should be excluded from authentication.
 *
 * @param request HTTP request.
 * @return true if request should be excluded, false otherwise.
 */
private boolean isRequestUrlExcluded(final HttpServletRequest request) {
        // With no matcher configured, nothing is excluded.
        if (this.ignoreUrlPatternMatcherStrategyClass == null) {
            return false;
        }
        final StringBuffer urlBuffer = request.getRequestURL();
        if (request.getQueryString() != null) {
            urlBuffer.append("?").append(request.getQueryString());
        }
        final String requestUri = urlBuffer.toString();
        return this.ignoreUrlPatternMatcherStrategyClass.matches(requestUri);
    }
}
