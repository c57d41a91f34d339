/*
 * Fork of org.jasig.cas.authentication.principal.SimpleWebApplicationServiceImpl (Jasig CAS 3.4.11, Apache
 * License 2.0). Loaded from WEB-INF/classes in front of the CAS jar; getPrincipal() is public so that the
 * login flow actions can read the principal of flowScope.service. The rest of the 3.4.11 API is unchanged.
 */
package org.jasig.cas.authentication.principal;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jasig.cas.authentication.principal.Response.ResponseType;
import org.jasig.cas.util.HttpClient;
import org.springframework.util.StringUtils;

/**
 * Represents a service which wishes to use the CAS protocol.
 */
public final class SimpleWebApplicationServiceImpl extends AbstractWebApplicationService {

    private static final String CONST_PARAM_SERVICE = "service";

    /**
     * Checked before service in createServiceFrom; when it has text, the service parameter is
     * ignored.
     */
    private static final String CONST_PARAM_TARGET_SERVICE = "targetService";

    private static final String CONST_PARAM_TICKET = "ticket";

    private static final String CONST_PARAM_METHOD = "method";

    /**
     * Null when built through the public constructors; getResponse then redirects, since only POST
     * is tested for.
     */
    private final ResponseType responseType;

    /**
     * Unique Id for Serialization
     */
    private static final long serialVersionUID = 8334068957483758042L;

    public SimpleWebApplicationServiceImpl(final String id) {
        // The id doubles as the original URL, and there is no ticket, response type or HTTP
        // client.
        this(id, id, null, null, null);
    }

    public SimpleWebApplicationServiceImpl(final String id, final HttpClient httpClient) {
        this(id, id, null, null, httpClient);
    }

    private SimpleWebApplicationServiceImpl(final String id,
        final String originalUrl, final String artifactId,
        final ResponseType responseType, final HttpClient httpClient) {
        super(id, originalUrl, artifactId, httpClient);
        this.responseType = responseType;
    }

    public static SimpleWebApplicationServiceImpl createServiceFrom(
        final HttpServletRequest request) {
        return createServiceFrom(request, null);
    }

    public static SimpleWebApplicationServiceImpl createServiceFrom(
        final HttpServletRequest request, final HttpClient httpClient) {
        final String targetService = request.getParameter(CONST_PARAM_TARGET_SERVICE);
        final String method = request.getParameter(CONST_PARAM_METHOD);
        // Example: a blank targetService with service set to a URL means that URL is used; if both
        // have text, targetService wins.
        final String serviceToUse = StringUtils.hasText(targetService)
            ? targetService : request.getParameter(CONST_PARAM_SERVICE);

        // Neither parameter has text, so there is no service; ProxyController treats this null as
        // an invalid request.
        if (!StringUtils.hasText(serviceToUse)) {
            return null;
        }

        // The id is the cleanupUrl form, while the raw value is kept as the original URL that
        // getResponse targets.
        final String id = cleanupUrl(serviceToUse);
        final String artifactId = request.getParameter(CONST_PARAM_TICKET);

        // Only the exact text POST selects a POST response; null, lowercase post or any other
        // value gives REDIRECT.
        return new SimpleWebApplicationServiceImpl(id, serviceToUse,
            artifactId, "POST".equals(method) ? ResponseType.POST
                : ResponseType.REDIRECT, httpClient);
    }

    public Response getResponse(final String ticketId) {
        final Map<String, String> parameters = new HashMap<String, String>();

        // A null or blank ticketId leaves the parameter map empty, so the response carries no
        // ticket parameter.
        if (StringUtils.hasText(ticketId)) {
            parameters.put(CONST_PARAM_TICKET, ticketId);
        }

        if (ResponseType.POST == this.responseType) {
            return Response.getPostResponse(getOriginalUrl(), parameters);
        }
        return Response.getRedirectResponse(getOriginalUrl(), parameters);
    }

    /**
     * @return le principal authentifié pour ce service.
     */
    @Override
    public Principal getPrincipal() {
        // Returns the parent's value unchanged; only the access is public here.
        return super.getPrincipal();
    }
}
