/*
 * Authenticates each request through the CAS authentication filter it extends, but rebuilds the
 * login URL for every request instead of relying only on the filter's startup settings. doFilter
 * skips excluded URLs, fills the shared settings held statically by CasWebMultiLineHandler,
 * derives the host and protocol from the request, and builds the login URL with getCasWebLoginUrl.
 * It then stores that URL on the filter and runs the parent's check under the filter's lock. The
 * downstream chain runs afterwards, and only if the parent let the request through.
 */
package com.hikvision.sso.client.filter;

import com.hikvision.common.errorcode.ISSOClientErrorCode;
import com.hikvision.sso.client.config.util.ConfigUtils;
import com.hikvision.sso.client.config.util.ReadConfigUtils;
import com.hikvision.sso.client.config.util.SSOClientRequestUtil;
import com.hikvision.sso.client.multiline.CasWebMultiLineHandler;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import log.HikLog;

import org.apache.commons.lang3.StringUtils;
import org.jasig.cas.client.authentication.AuthenticationFilter;
import org.jasig.cas.client.util.CommonUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HikAuthenticationFilter
 * <p/>
 * 继承于{@link AuthenticationFilter},在{@link #initInternal}方法中可根据配置忽略父类的初始化,
 * 并在每次请求时实时获取casWeb登录地址.
 *
 * @see AuthenticationFilter
 */
public class HikAuthenticationFilter extends AuthenticationFilter {

    private static Logger log = LoggerFactory.getLogger(HikAuthenticationFilter.class);

    /**
     * 根据配置决定是否忽略父类的初始化
     * @param filterConfig 配置文件
     * @throws ServletException servletException
     */
    @Override
    protected void initInternal(FilterConfig filterConfig) throws ServletException {
        //未配置忽略时才执行父类初始化
        if (!isIgnoreInitConfiguration()) {
            // When the parent's initialization is skipped, its settings are not read from the
            // filter config; the login URL is still supplied per request by doFilter.
            super.initInternal(filterConfig);
        }
    }

    /**
     * 对cas.web.loginUrl进行实时读取
     *
     * @param servletRequest  servletRequest
     * @param servletResponse servletResponse
     * @param filterChain     filterChain
     * @throws IOException      IOException
     * @throws ServletException servletException
     */
    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // Excluded URLs bypass both the configuration loading and the authentication check and go
        // straight down the real chain.
        if (isRequestUrlExcluded(request)) {
            log.debug(HikLog.toLog(HikLog.message("request is ignored.", new String[0])));
            filterChain.doFilter(request, response);
            return;
        }
        //设置CAS-web相关配置
        setConfigProps();
        //获取服务名和端口号
        String serverNameAndPort = getServerNameAndPort(request);
        // The protocol and host from the request make up the login URL, so clients that reach the
        // server under different hosts or schemes are sent to a matching login address.
        String protocol = CommonUtils.getProtocolFromRequest(request);
        //获取casWeb客户端登陆地址
        String casServerLoginUrl = getCasWebLoginUrl(serverNameAndPort, protocol);
        if (log.isInfoEnabled()) {
            log.info(HikLog.toLog(HikLog.message("setCasServerLoginUrl.", new String[]{"casServerLoginUrl"})), casServerLoginUrl);
        }
        // The login URL is a field of the one filter that all requests share: it is set and used
        // under its lock, and the rest of the chain runs after it, outside the lock.
        final boolean[] passed = new boolean[1];
        synchronized (this) {
            //设置casWeb客户端登陆地址
            setCasServerLoginUrl(casServerLoginUrl);
            super.doFilter(servletRequest, servletResponse, new FilterChain() {
                public void doFilter(ServletRequest request, ServletResponse response) {
                    // The parent calls the chain it was given only when it lets the request pass;
                    // when it redirects to the login URL instead, the flag stays false.
                    passed[0] = true;
                }
            });
        }
        // A false flag means the parent has already written the redirect response, so the real
        // chain must not run.
        if (passed[0]) {
            filterChain.doFilter(servletRequest, servletResponse);
        }
    }

    /**
     * 获取casWeb客户端登陆地址
     *
     * @param serverNameAndPort 服务名和端口号
     * @param protocol          协议类型 http/https
     * @return casWeb客户端登陆地址
     */
    public String getCasWebLoginUrl(String serverNameAndPort, String protocol) {
        //获取casWeb客户端登陆后缀
        String loginUrlSuffix = ConfigUtils.getProperty("cas.web.loginUrl.suffix");
        // A blank or missing suffix is logged and then thrown as an exception on every request; no
        // fallback URL is built.
        if (StringUtils.isBlank(loginUrlSuffix)) {
            log.warn(HikLog.toLog(ISSOClientErrorCode.CAS_CLIENT_LACK_OF_ITEMS_CAS_SERVER_LOGIN.getErrorCode(), HikLog.message(ISSOClientErrorCode.CAS_CLIENT_LACK_OF_ITEMS_CAS_SERVER_LOGIN.getMessage(), new String[]{"item"})), "cas.web.loginUrl.suffix");
            throw ISSOClientErrorCode.CAS_CLIENT_LACK_OF_ITEMS_CAS_SERVER_LOGIN.generateBicException();
        }
        //获取casWeb客户端地址并拼接casWeb客户端登陆地址
        return CasWebMultiLineHandler.getAndRefreshCasWebUrl(serverNameAndPort, protocol) + loginUrlSuffix;
    }

    /**
     * 返回请求中的主机
     *
     * @param request request
     * @return String
     */
    @Override
    protected String getServerNameAndPort(HttpServletRequest request) {
        // The host comes from SSOClientRequestUtil rather than from the parent's version of this
        // method, and doFilter passes it on to getCasWebLoginUrl.
        return SSOClientRequestUtil.getHost(request);
    }

    /**
     * 设置CAS-web的配置文件信息
     */
    private void setConfigProps() {
        // Each static setting is read from configuration only while it is still blank, so the
        // first request loads it and later requests reuse the stored value; each read passes along
        // an error code.
        if (StringUtils.isBlank(CasWebMultiLineHandler.getCasWebServiceType())) {
            //设置casWeb服务类型
            CasWebMultiLineHandler.setCasWebServiceType(ConfigUtils.getProperty("cas.web.service.type", ISSOClientErrorCode.CAS_CLIENT_LACK_OF_ITEMS_CAS_SERVICE_TYPE));
        }
        if (StringUtils.isBlank(CasWebMultiLineHandler.getCasWebComponentId())) {
            //设置casWeb组件id
            CasWebMultiLineHandler.setCasWebComponentId(ConfigUtils.getProperty("cas.web.componentId", ISSOClientErrorCode.CAS_CLIENT_LACK_OF_ITEMS_COMPONENT));
        }

        // The service-directory values come from ReadConfigUtils under "@bic." keys, unlike the
        // cas.* and component.* values above, which come from ConfigUtils.
        if (StringUtils.isBlank(CasWebMultiLineHandler.getServiceDirectoryIp())) {
            //设置serviceDirectory的ip
            CasWebMultiLineHandler.setServiceDirectoryIp(ReadConfigUtils.getProperty("@bic.serviceDirectory.ip", ISSOClientErrorCode.CONFIG_LACK_OF_ITEMS_SERVICE_DIRECTORY_ID));
        }
        if (StringUtils.isBlank(CasWebMultiLineHandler.getServiceDirectoryPort())) {
            //设置serviceDirectory的port
            CasWebMultiLineHandler.setServiceDirectoryPort(ReadConfigUtils.getProperty("@bic.serviceDirectory.port", ISSOClientErrorCode.CONFIG_LACK_OF_ITEMS_SERVICE_DIRECTORY_PORT));
        }
        if (StringUtils.isBlank(CasWebMultiLineHandler.getServiceDirectoryProtocol())) {
            //设置serviceDirectory的protocol
            CasWebMultiLineHandler.setServiceDirectoryProtocol(ReadConfigUtils.getProperty("@bic.serviceDirectory.protocol", ISSOClientErrorCode.CONFIG_LACK_OF_ITEMS_SERVICE_DIRECTORY_PROTOCOL));
        }
        if (StringUtils.isBlank(CasWebMultiLineHandler.getServiceDirectoryContext())) {
            //设置serviceDirectory的context
            CasWebMultiLineHandler.setServiceDirectoryContext(ReadConfigUtils.getProperty("@bic.serviceDirectory.context", ISSOClientErrorCode.CONFIG_LACK_OF_ITEMS_SERVICE_DIRECTORY_CONTEXT));
        }

        if (StringUtils.isBlank(CasWebMultiLineHandler.getSelfSegmentId())) {
            //设置自身段ID
            CasWebMultiLineHandler.setSelfSegmentId(ConfigUtils.getProperty("component.segment.id", ISSOClientErrorCode.CAS_CLIENT_LACK_OF_ITEMS_SEGMENT_ID));
        }

        // An unset cas.redirectToHome setting is stored as "true", so after the first request this
        // value is no longer blank.
        if (StringUtils.isBlank(CasWebMultiLineHandler.getRedirectToHome())) {
            //设置是否重定向到首页,未配置时默认为true
            CasWebMultiLineHandler.setRedirectToHome(ConfigUtils.getProperty("cas.redirectToHome"));
            if (StringUtils.isBlank(CasWebMultiLineHandler.getRedirectToHome())) {
                CasWebMultiLineHandler.setRedirectToHome("true");
            }
        }
    }

}
