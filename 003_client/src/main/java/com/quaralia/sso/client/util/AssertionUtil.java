/*
 * Produces an Assertion holding OAuth2 tokens in one of two ways. The session-based path reads an
 * Assertion already stored under "_const_sso_assertion_". The stateless path requests a new token
 * with the client-credentials grant through ClientUtils.queryToken. getAccessToken builds on the
 * session lookup, and the no-argument getAssertionStateless takes its settings from ContextUtils
 * before delegating to the three-argument form. Each stateless call makes a fresh token request
 * and does not put the result in the session.
 */
package com.quaralia.sso.client.util;

import com.quaralia.sso.client.request.OAuth2ParamsBuilder;
import com.quaralia.sso.client.validation.Assertion;
import com.quaralia.sso.client.validation.AssertionImpl;
import org.apache.oltu.oauth2.client.response.OAuthAccessTokenResponse;
import org.apache.oltu.oauth2.common.message.types.GrantType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * oauth2 client简单工具类
 */
public class AssertionUtil
{
    /**
     * 授权码、令牌模式获取Assertion对象
     * 
     * @param request
     * @return
     */
    public static Assertion getAssertion(HttpServletRequest request) {
        // getSession(false) never creates a session, so a request without one yields null here.
        HttpSession session = request.getSession(false);
        if (session != null) {
            Object obj = session.getAttribute("_const_sso_assertion_");
            if (obj != null) {
                // Whatever is stored under this key must be an Assertion, otherwise the cast
                // throws ClassCastException.
                return (Assertion) obj;
            }
        }
        return null;
    }

    /**
     * 从request中获取access token
     * 
     * @param request
     * @return
     */
    public static String getAccessToken(HttpServletRequest request) {
        // Starts as an empty string, so with no session or no stored assertion the caller gets ""
        // rather than null.
        String accessToken = "";
        Assertion assertion = getAssertion(request);
        if (assertion != null) {
            accessToken = assertion.getAccessToken();
        }
        return accessToken;
    }

    /**
     * 客户端认证模式获取Assertion对象
     * 
     * @return
     */
    public static Assertion getAssertionStateless() {
        String clientId = ContextUtils.getClientId();
        String clientSecret = ContextUtils.getClientSecret();
        String serviceUrl = ContextUtils.getTokenUrl();
        // Any blank setting aborts before a network call is made.
        if (!StringUtil.isNotBlank(clientId) || !StringUtil.isNotBlank(clientSecret) || !StringUtil.isNotBlank(serviceUrl)) {
            throw new RuntimeException("你没有在web.xml中配置clietnID或clientSecret或serviceUrl，请配置或者通过参数传入！");
        }
        return getAssertionStateless(clientId, clientSecret, serviceUrl);
    }

    /**
     * 客户端认证模式获取Assertion对象
     * 
     * @param clientID
     * @param clientSecret
     * @param serviceUrl
     * @return
     */
    public static Assertion getAssertionStateless(String clientID, String clientSecret, String serviceUrl) {
        if (!StringUtil.isNotBlank(clientID) || !StringUtil.isNotBlank(clientSecret) || !StringUtil.isNotBlank(serviceUrl)) {
            throw new RuntimeException("参数不能为空！");
        }
        // 认证
        OAuth2ParamsBuilder builder =  OAuth2ParamsBuilder.oauth2Params();
        // The token endpoint is built from serviceUrl by ServiceUtil.constructTokenUrl, not used
        // as given.
        builder.setClientId(clientID)
               .setClientSecret(clientSecret)
               .setGrantType(GrantType.CLIENT_CREDENTIALS)
               .setTargetUrl(ServiceUtil.constructTokenUrl(serviceUrl));
        try {
            OAuthAccessTokenResponse response = ClientUtils.queryToken(builder.buildClientParams());
            // Access token, refresh token and expiry come from the response; the first and fourth
            // constructor arguments are passed as empty strings.
            return new AssertionImpl("", response.getAccessToken(), response.getRefreshToken(), "", response.getExpiresIn());
        }
        catch (Exception e) {
            // Any failure of the token request is only printed, and the method falls through to
            // return null, so callers must check for null.
            e.printStackTrace();
        }
        return null;
    }
}
