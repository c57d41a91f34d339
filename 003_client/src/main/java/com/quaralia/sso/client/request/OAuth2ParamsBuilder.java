/*
 * Fluent builder that collects OAuth2 settings through chained setters, each returning this, and
 * turns them into an Oltu OAuthClientRequest with a form-encoded body. buildCodeParams, and
 * buildClientParams through it, send the grant type, code, client credentials and redirect URI.
 * Resource and check-token requests go through buildBearerRequest. Fields persist on the instance,
 * so reusing a builder carries earlier values into later builds.
 */
package com.quaralia.sso.client.request;

import java.util.Map;

import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.common.OAuth;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.types.GrantType;

import com.quaralia.sso.client.util.StringUtil;

/**
 * 构造发往统一认证服务端的OAuth2请求
 */
public class OAuth2ParamsBuilder
{
    private String targetUrl;
    private String clientId;
    private String clientSecret;
    private GrantType grantType;
    private String code;
    private String redirectUrl;
    private String token;
    private String requestUrl;
    private Map<String, Object> parameters;

    /**
     * Returns a fresh builder with every field null.
     */
    public static OAuth2ParamsBuilder oauth2Params() {
        return new OAuth2ParamsBuilder();
    }

    public OAuth2ParamsBuilder setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
        return this;
    }

    public OAuth2ParamsBuilder setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public OAuth2ParamsBuilder setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
        return this;
    }

    public OAuth2ParamsBuilder setGrantType(GrantType grantType) {
        this.grantType = grantType;
        return this;
    }

    public OAuth2ParamsBuilder setCode(String code) {
        this.code = code;
        return this;
    }

    public OAuth2ParamsBuilder setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
        return this;
    }

    public OAuth2ParamsBuilder setToken(String token) {
        this.token = token;
        return this;
    }

    public OAuth2ParamsBuilder setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
        return this;
    }

    public OAuth2ParamsBuilder setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
        return this;
    }

    /**
     * 客户端认证模式（client_credentials）换取token的请求：同buildCodeParams，未设置的code和redirectUrl不发送
     */
    public OAuthClientRequest buildClientParams() throws OAuthSystemException {
        // Delegates as it is, so the grant type sent is whatever setGrantType stored; nothing here
        // forces client_credentials.
        return buildCodeParams();
    }

    /**
     * 授权码模式（authorization_code）以code换取token的请求
     */
    public OAuthClientRequest buildCodeParams() throws OAuthSystemException {
        // buildBodyMessage puts these values into a URL-encoded body aimed at targetUrl.
        return OAuthClientRequest.tokenLocation(targetUrl)
                                 .setGrantType(grantType)
                                 .setCode(code)
                                 .setClientId(clientId)
                                 .setClientSecret(clientSecret)
                                 .setRedirectURI(redirectUrl)
                                 .buildBodyMessage();
    }

    /**
     * 访问资源的请求：token放在Authorization: Bearer头中，token与其它参数同时以表单放在请求体中（GET时不发送请求体）
     */
    public OAuthClientRequest buildGetResourceParams() {
        OAuthClientRequest.TokenRequestBuilder builder = OAuthClientRequest.tokenLocation(targetUrl);
        if (parameters != null) {
            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                // Null values are passed on as null, and others as their toString() form; for
                // example, Integer 10 is sent as "10".
                builder.setParameter(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
            }
        }
        return buildBearerRequest(builder);
    }

    /**
     * 校验token的请求，带上当前请求的地址requestUrl
     */
    public OAuthClientRequest buildCheckTokenParams() {
        // requestUrl travels as a form field of the same name, next to access_token.
        return buildBearerRequest(OAuthClientRequest.tokenLocation(targetUrl).setParameter("requestUrl", requestUrl));
    }

    /**
     * Adds the token as the access_token form field, then builds the body and sets the form
     * content type.
     */
    private OAuthClientRequest buildBearerRequest(OAuthClientRequest.TokenRequestBuilder builder) {
        builder.setParameter(OAuth.OAUTH_ACCESS_TOKEN, token);
        OAuthClientRequest request;
        try {
            // The checked OAuthSystemException is wrapped in RuntimeException, so the two resource
            // builders declare no checked exceptions.
            request = builder.buildBodyMessage();
        }
        catch (OAuthSystemException e) {
            throw new RuntimeException(e);
        }
        request.addHeader(OAuth.HeaderType.CONTENT_TYPE, OAuth.ContentType.URL_ENCODED);
        // A blank token still goes into the body but adds no Authorization header; the token abc
        // gives the header value "Bearer abc".
        if (StringUtil.isNotBlank(token)) {
            request.addHeader(OAuth.HeaderType.AUTHORIZATION, OAuth.OAUTH_HEADER_NAME + " " + token);
        }
        return request;
    }
}
