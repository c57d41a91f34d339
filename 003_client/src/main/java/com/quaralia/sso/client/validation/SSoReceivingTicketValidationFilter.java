/*
 * Redeems an authorization code for tokens, looks up the login id with the new access token,
 * stores the result in the session and then redirects. Skipped resources, requests without a code
 * and requests whose session already holds an assertion go down the chain untouched. The token
 * endpoint and the login-id endpoint are both derived from the configured service URL. They must
 * be called in that order, because the second call needs the first call's access token. On success
 * the chain is not continued; the client is sent a redirect instead.
 */
package com.quaralia.sso.client.validation;

import com.quaralia.sso.client.authentication.AbstractSSOFilter;
import com.quaralia.sso.client.request.OAuth2ParamsBuilder;
import com.quaralia.sso.client.util.ClientUtils;
import com.quaralia.sso.client.util.IgnoreUtil;
import com.quaralia.sso.client.util.ServiceUtil;
import com.quaralia.sso.client.util.StringUtil;
import org.apache.oltu.oauth2.client.response.OAuthAccessTokenResponse;
import org.apache.oltu.oauth2.common.message.types.GrantType;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 接收code并换取access_token，将认证信息存入session后重定向的filter
 */
public class SSoReceivingTicketValidationFilter extends AbstractSSOFilter {

    /**
     * Skip pattern from the ssoSkip init parameter, applied through IgnoreUtil.isSkip before any
     * code handling.
     */
    private String ssoSkip;

    @Override
    protected void initInternal(final FilterConfig filterConfig) throws ServletException {
        super.initInternal(filterConfig);
        setSsoSkip(getPropertyFromInitParams(filterConfig, "ssoSkip", null));
        log.trace("Loaded SSOSkip parameter: " + this.ssoSkip);
    }

    @Override
    public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // getSession(false) avoids creating a session for requests that are skipped or carry no
        // code.
        HttpSession session = request.getSession(false);
        boolean isOuter = request.getAttribute("isOuter") == null ? false : (Boolean) request.getAttribute("isOuter");
        String requestURI = request.getRequestURI();
        String contextPath = request.getContextPath();
        if (IgnoreUtil.isSkip(requestURI, contextPath, this.ssoSkip) || IgnoreUtil.shouldFilter(request)) {//过滤资源
            //资源过滤，不需要鉴权
            filterChain.doFilter(request, response);
            return;
        }

        final String code = request.getParameter(getArtifactParameterName());
        Assertion assertionJudge = session != null ? (Assertion) session
                .getAttribute("_const_sso_assertion_") : null;
        // The filter continues the chain when no code is present, or when the session already has
        // an assertion. In the second case a code arriving again on an authenticated session is
        // not redeemed a second time.
        if (!StringUtil.isNotBlank(code) || assertionJudge != null) {
            filterChain.doFilter(request, response);
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("Attempting to validate code: " + code);
        }
        try {
            String tokenUrl = ServiceUtil.constructTokenUrl(getServiceUrl());
            String loginIdUrl = ServiceUtil.constructLoginIdUrl(getServiceUrl());
            // The redirect URL sent with the code exchange is built with the final flag false. The
            // one used for the browser redirect at the end uses true.
            String redirectUrl = ServiceUtil.constructRedirectUrl(request, response, null, getServerUrl(), getArtifactParameterName(), false);
            OAuthAccessTokenResponse accessTokenInfo = ClientUtils.queryToken(OAuth2ParamsBuilder.oauth2Params()
                    .setTargetUrl(tokenUrl)
                    .setCode(code)
                    .setClientId(getClientID())
                    .setClientSecret(getClientSecret())
                    .setRedirectUrl(redirectUrl)
                    .setGrantType(GrantType.AUTHORIZATION_CODE)
                    .buildCodeParams());
            // The new access token authorizes the login-id lookup. Its result is used through
            // toString as the login id.
            Object result = ClientUtils.getResource(OAuth2ParamsBuilder.oauth2Params()
                    .setToken(accessTokenInfo.getAccessToken())
                    .setTargetUrl(loginIdUrl)
                    .buildGetResourceParams());
            String loginid = result.toString();
            // expiresIn from the token response sets the assertion's validity window.
            Assertion assertion = new AssertionImpl(loginid, accessTokenInfo.getAccessToken(),
                    accessTokenInfo.getRefreshToken(), code, accessTokenInfo.getExpiresIn());
            if (log.isDebugEnabled()) {
                log.debug("Successfully authenticated user: " + assertion.getLoginId());
            }

            request.setAttribute("_const_sso_assertion_", assertion);
            // getSession() creates a session if the request had none, so the assertion is stored
            // even on a first visit.
            request.getSession().setAttribute("_const_sso_assertion_", assertion);
            // A CAS assertion holding only the login id is stored under a separate key beside the
            // SSO assertion.
            org.jasig.cas.client.validation.Assertion casAssertion = new org.jasig.cas.client.validation.AssertionImpl(assertion.getLoginId());
            request.getSession().setAttribute("_const_cas_assertion_", casAssertion);
        } catch (Exception e) {
            // Any failure in the exchange is wrapped in a RuntimeException. No redirect is sent,
            // and nothing is stored in the session unless the failure came after those steps.
            throw new RuntimeException(e);
        }
        log.debug("Redirecting after successful ticket validation.");
        // Redirecting ends this request instead of passing it down the chain.
        response.sendRedirect(ServiceUtil.constructRedirectUrl(request, response, null, getServerUrl(), getArtifactParameterName(), true));
        return;
    }

    public String getSsoSkip() {
        return ssoSkip;
    }

    public void setSsoSkip(String ssoSkip) {
        this.ssoSkip = ssoSkip;
    }

}
