/*
 * Servlet filter that lets a request through only after the SSO server's check-token endpoint
 * accepts its access token; otherwise it writes a JSON error body. Skipped resources, requests
 * carrying an authorization code and requests already marked as token-checked pass straight down
 * the chain. For all other requests, the token is read from the Authorization header, the form
 * body or the query through Oltu and sent to ClientUtils.checkToken. The returned
 * OAuthCheckTokenInfo then decides between continuing the chain and calling renderResponse.
 * ssoSkip is loaded once in initInternal and read by every request.
 */
package com.quaralia.sso.client.validation;

import com.quaralia.sso.client.authentication.AbstractSSOFilter;
import com.quaralia.sso.client.request.OAuth2ParamsBuilder;
import com.quaralia.sso.client.util.ClientUtils;
import com.quaralia.sso.client.util.IgnoreUtil;
import com.quaralia.sso.client.util.ServiceUtil;
import com.quaralia.sso.client.util.StringUtil;
import com.quaralia.sso.client.util.WebUtil;
import org.apache.oltu.oauth2.common.message.types.ParameterStyle;
import org.apache.oltu.oauth2.rs.request.OAuthAccessResourceRequest;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class AuthorizingFilter extends AbstractSSOFilter {
    private static Logger logger = Logger.getLogger(AuthorizingFilter.class);

    /**
     * Skip pattern taken from the ssoSkip init parameter. It stays null when the parameter is
     * absent and is passed unchanged to IgnoreUtil.isSkip.
     */
    private String ssoSkip;

    @Override
    protected void initInternal(final FilterConfig filterConfig) throws ServletException {
        super.initInternal(filterConfig);
        setSsoSkip(getPropertyFromInitParams(filterConfig, "ssoSkip", null));
        log.trace("Loaded SSOSkip parameter: " + this.ssoSkip);
    }

    @Override
    public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain chain)
            throws IOException, ServletException {
        final HttpServletRequest request = (HttpServletRequest) servletRequest;
        final HttpServletResponse response = (HttpServletResponse) servletResponse;
        String requestURI = request.getRequestURI();
        String contextPath = request.getContextPath();
        // A match on either the skip pattern or IgnoreUtil's own request test is enough to bypass
        // token checking.
        if (IgnoreUtil.isSkip(requestURI, contextPath, this.ssoSkip) || IgnoreUtil.shouldFilter(request)) {
            //资源过滤，不需要鉴权
            chain.doFilter(request, response);
            return;
        }

        // A request that carries an authorization code is not checked here, so the code can reach
        // the filter that redeems it.
        final String code = request.getParameter(getArtifactParameterName());
        if (StringUtil.isNotBlank(code)) {
            chain.doFilter(request, response);
            return;
        }
        // The attribute's string form must parse as true, ignoring case. Any other value, such as
        // "yes", still leads to a token check.
        if (request.getAttribute("_const_sso_haschecktoken_") != null
                && Boolean.parseBoolean(request.getAttribute("_const_sso_haschecktoken_").toString())) {
            chain.doFilter(request, response);
            return;
        }

        //通过请求header,body,query取得access_token，发起调用进行验证
        OAuthCheckTokenInfo info = null;
        String token = "";
        OAuthAccessResourceRequest oauthRequest = null;
        // Oltu searches the header, then the body, then the query. If it throws, for example
        // because no token is present, the plain access_token parameter is used instead, and that
        // may be null.
        try {
            oauthRequest = new OAuthAccessResourceRequest(request, ParameterStyle.HEADER, ParameterStyle.BODY, ParameterStyle.QUERY);
            token = oauthRequest.getAccessToken();
        } catch (Exception e) {
            token = request.getParameter("access_token");
        }
        try {
            // The check-token endpoint is derived from the configured service URL on every
            // request.
            String checkTokenUrl = ServiceUtil.constructCheckTokenUrl(getServiceUrl());
            info = ClientUtils.checkToken(OAuth2ParamsBuilder.oauth2Params()
                    .setTargetUrl(checkTokenUrl)
                    .setToken(token)
                    .setRequestUrl("/" + WebUtil.getRequestURI(request))
                    .buildCheckTokenParams());
            //验证成功
            if (info.getStatus() == HttpServletResponse.SC_OK && StringUtil.isBlank(info.getError())) {
                chain.doFilter(request, response);
            } else {
                // Status is not 200 or an error code is set. The error code chooses how the
                // response is written.
                logger.debug("checkToken >>> " + info);
                // With this error code the request continues down the chain without an accepted
                // token and without any body being written.
                if ("null_token_logout".equals(info.getError())) {
                    chain.doFilter(request, response);
                    return;
                } else if ("null_token_server".equals(info.getError())) {
                    // Clearing the error makes buildJsonErrorResponse write the literal text null
                    // as the error value, paired with the fixed description below.
                    info.setError(null);
                    info.setErrorDescription("Missing authorization header");
                    renderResponse(info.buildJsonErrorResponse(), response, info.getStatus());
                } else if ("unauthorized_intercall".equals(info.getError())) {
                    // For this and every remaining error code, the server's error and description
                    // are echoed with the status it returned.
                    renderResponse(info.buildJsonErrorResponse(), response, info.getStatus());
                } else if ("expired_token".equals(info.getError())) {
                    renderResponse(info.buildJsonErrorResponse(), response, info.getStatus());
                } else {
                    renderResponse(info.buildJsonErrorResponse(), response, info.getStatus());
                }
            }
        } catch (Exception e) {
            // A non-null info means checkToken already returned, so the exception came from the
            // chain or a later step. Such exceptions are rethrown, and an IOException is wrapped
            // in a ServletException.
            if (info != null) {
                // 令牌已验证，异常来自后续的filter或servlet，交由容器处理
                throw e instanceof ServletException ? (ServletException) e : new ServletException(e);
            }
            logger.debug("鉴权流程发生异常!", e);
            // Reaching here means checkToken or the URL construction failed. The client gets a
            // timeout error with status 200 rather than an HTTP error code.
            if (info == null) {
                info = new OAuthCheckTokenInfo();
                info.setError("timeout");
                info.setErrorDescription("请求统一认证服务端超时，请确认统一认证服务端是否开启或者配置地址是否正确，如果有内外网，请确认内网地址是否配置正确！");
                info.setStatus(HttpServletResponse.SC_OK);
            }
            renderResponse(info.buildJsonErrorResponse(), response, info.getStatus());
        }

    }

    /**
     * The status is set before the writer is obtained and closed, so the response is committed
     * once the body is written. An IOException is only printed, and the client may then receive an
     * empty or partial body.
     */
    protected void renderResponse(String body, HttpServletResponse response, int status) {
        response.setStatus(status);
        try {
            PrintWriter out = response.getWriter();
            out.print(body);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected void build500ErrorResponse(OAuthCheckTokenInfo info, Exception e) {
        info = new OAuthCheckTokenInfo();
        info.setError("unExceped");
        info.setErrorDescription("Server has occured some unExceped Errors.");
        info.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }

    /**
     * Called from initInternal, and can also be called directly to replace the pattern for later
     * requests.
     */
    public void setSsoSkip(final String ssoSkip) {
        this.ssoSkip = ssoSkip;
    }
}
