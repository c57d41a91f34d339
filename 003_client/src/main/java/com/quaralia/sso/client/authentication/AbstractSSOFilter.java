/*
 * Base servlet filter that loads the single-sign-on settings once, during init, and exposes them
 * to subclasses through getters. init is final and only calls initInternal, so a subclass adds its
 * own setup by overriding initInternal and calling super, which keeps these fields loaded. Every
 * setting is read through getPropertyFromInitParams.
 */
package com.quaralia.sso.client.authentication;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.quaralia.sso.client.util.StringUtil;

/**
 * 统一认证filter的基类（同CAS客户端的AbstractCasFilter）。
 * 参数先取filter的init-param，再取同名的context-param：
 * serviceUrl 统一认证服务端地址；serverUrl 本应用的服务器地址（如 http://127.0.0.1:8103，为空时取请求的协议、主机和端口）；
 * clientID、clientSecret 应用的标识和密钥；artifactParameterName 授权码参数名（默认code）。
 */
public abstract class AbstractSSOFilter implements Filter
{
    /**
     * getClass() resolves to the concrete subclass, so log lines carry the subclass name.
     */
    protected final Log log = LogFactory.getLog(getClass());

    /**
     * Preset to code so that getArtifactParameterName has a value even before init runs.
     */
    private String artifactParameterName = "code";

    private String serviceUrl;

    private String serverUrl;

    private String clientID;

    private String clientSecret;

    public final void init(final FilterConfig filterConfig) throws ServletException {
        initInternal(filterConfig);
    }

    protected void initInternal(final FilterConfig filterConfig) throws ServletException {
        serviceUrl = getPropertyFromInitParams(filterConfig, "serviceUrl", null);
        log.trace("Loaded serviceUrl parameter: " + serviceUrl);
        serverUrl = getPropertyFromInitParams(filterConfig, "serverUrl", null);
        log.trace("Loaded serverUrl parameter: " + serverUrl);
        clientID = getPropertyFromInitParams(filterConfig, "clientID", null);
        log.trace("Loaded clientID parameter: " + clientID);
        // Unlike the other settings, the client secret is not written to the trace log.
        clientSecret = getPropertyFromInitParams(filterConfig, "clientSecret", null);
        // A blank configured value also ends up as code, because getPropertyFromInitParams treats
        // blank as unset.
        artifactParameterName = getPropertyFromInitParams(filterConfig, "artifactParameterName", "code");
        log.trace("Loaded artifactParameterName parameter: " + artifactParameterName);
    }

    public void destroy() {
    }

    /**
     * Returns the first non-blank value found, checking the filter's own parameter before the
     * servlet context's; otherwise it returns defaultValue, which may be null.
     */
    protected String getPropertyFromInitParams(final FilterConfig filterConfig, final String propertyName,
            final String defaultValue) {
        String value = filterConfig.getInitParameter(propertyName);
        // An init-param made only of spaces counts as unset and falls through to the context-param
        // with the same name.
        if (StringUtil.isNotBlank(value)) {
            return value;
        }
        value = filterConfig.getServletContext().getInitParameter(propertyName);
        if (StringUtil.isNotBlank(value)) {
            return value;
        }
        return defaultValue;
    }

    public String getArtifactParameterName() {
        return artifactParameterName;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getClientID() {
        return clientID;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
