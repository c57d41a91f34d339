/*
 * Builds the base URL of the CAS SSO service from configuration each time it is asked. The
 * cas.frameworkType setting decides which group of keys is read: "@bic.cas.*" for web,
 * "@bic.centerCas.*" for backend, and "@bic.cas.*" again, with a warning, for any other value. The
 * four parts read are kept in fields that the getters expose. Every call to getCasServerUrlPrefix
 * overwrites frameworkType and all four parts, so values passed to the setters last only until the
 * next call.
 */
package com.hikvision.sso.client.keepalive.service.impl;

import com.hikvision.common.errorcode.ISSOClientErrorCode;
import com.hikvision.sso.client.config.util.ConfigUtils;
import com.hikvision.sso.client.config.util.Framework;
import com.hikvision.sso.client.config.util.ReadConfigUtils;
import com.hikvision.sso.client.keepalive.service.ICasServerUrlGenerator;

import log.HikLog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultCasServerUrlGenerator implements ICasServerUrlGenerator {
    private static Logger log = LoggerFactory.getLogger(DefaultCasServerUrlGenerator.class);

    /**
     * This default holds only until the first getCasServerUrlPrefix call replaces it with the
     * configured value.
     */
    private String frameworkType = Framework.web.name();

    /**
     * These four parts stay null until getCasServerUrlPrefix runs or a setter is called.
     */
    private String casIp;
    private String casPort;
    private String casProtocol;
    private String casContext;

    @Override
    public String getCasServerUrlPrefix() {
        if (log.isTraceEnabled()) {
            log.trace(HikLog.toLog(HikLog.message("getCasServerUrlPrefix start", new String[0])));
        }
        // The framework type is read from configuration again on every call, so a change in
        // configuration takes effect on the next call.
        frameworkType = ConfigUtils.getProperty("cas.frameworkType", ISSOClientErrorCode.CAS_CLIENT_LACK_OF_ITEMS_FRAMEWORKTYPE);
        if (log.isInfoEnabled()) {
            log.info(HikLog.toLog(HikLog.message("getCasServerUrlPrefix get frameworkType.", new String[]{"frameworkType"})), frameworkType);
        }
        // The constant is placed on the left of equals, so a null frameworkType does not throw; it
        // falls through to the final branch.
        if (Framework.web.toString().equals(frameworkType)) {
            if (log.isDebugEnabled()) {
                log.debug(HikLog.toLog(HikLog.message("framework is web get properties form @bic.cas", new String[0])));
            }
            casIp = ReadConfigUtils.getProperty("@bic.cas.ip", ISSOClientErrorCode.CONFIG_LACK_OF_ITEMS_CAS_IP);
            casPort = ReadConfigUtils.getProperty("@bic.cas.port", ISSOClientErrorCode.CONFIG_LACK_OF_ITEMS_CAS_PORT);
            casProtocol = ReadConfigUtils.getProperty("@bic.cas.protocol", ISSOClientErrorCode.CONFIG_LACK_OF_ITEMS_CAS_PROTOCOL);
            casContext = ReadConfigUtils.getProperty("@bic.cas.context", ISSOClientErrorCode.CONFIG_LACK_OF_ITEMS_CAS_CONTEXT);
        } else if (Framework.backend.toString().equals(frameworkType)) {
            if (log.isDebugEnabled()) {
                log.debug(HikLog.toLog(HikLog.message("framework is backend get properties form @bic.centerCas", new String[0])));
            }
            casIp = ReadConfigUtils.getProperty("@bic.centerCas.ip", ISSOClientErrorCode.CONFIG_LACK_OF_ITEMS_CENTER_CAS_IP);
            casPort = ReadConfigUtils.getProperty("@bic.centerCas.port", ISSOClientErrorCode.CONFIG_LACK_OF_ITEMS_CENTER_CAS_PORT);
            casProtocol = ReadConfigUtils.getProperty("@bic.centerCas.protocol", ISSOClientErrorCode.CONFIG_LACK_OF_ITEMS_CENTER_CAS_PROTOCOL);
            casContext = ReadConfigUtils.getProperty("@bic.centerCas.context", ISSOClientErrorCode.CONFIG_LACK_OF_ITEMS_CENTER_CAS_CONTEXT);
        } else {
            if (log.isDebugEnabled()) {
                log.debug(HikLog.toLog(HikLog.message("framework is other get properties form default @bic.cas", new String[0])));
            }
            log.warn(HikLog.toLog(ISSOClientErrorCode.VALUE_NOT_SUFFORT.getErrorCode(), HikLog.message(ISSOClientErrorCode.VALUE_NOT_SUFFORT.getMessage(), new String[]{"frameworkType"})), frameworkType);
            casIp = ReadConfigUtils.getProperty("@bic.cas.ip", ISSOClientErrorCode.CONFIG_LACK_OF_ITEMS_CAS_IP);
            casPort = ReadConfigUtils.getProperty("@bic.cas.port", ISSOClientErrorCode.CONFIG_LACK_OF_ITEMS_CAS_PORT);
            casProtocol = ReadConfigUtils.getProperty("@bic.cas.protocol", ISSOClientErrorCode.CONFIG_LACK_OF_ITEMS_CAS_PROTOCOL);
            casContext = ReadConfigUtils.getProperty("@bic.cas.context", ISSOClientErrorCode.CONFIG_LACK_OF_ITEMS_CAS_CONTEXT);
        }
        String casUrl = casProtocol + "://" + casIp.split(",")[0] + ":" + casPort + casContext;
        String casServerUrlPrefix = casUrl + "/ssoService/v1";
        log.info(HikLog.toLog(HikLog.message("get casServerUrlPrefix success.", new String[]{"casServerUrlPrefix"})), casServerUrlPrefix);
        return casServerUrlPrefix;
    }

    /**
     * Gets framework type.
     *
     * @return The framework type.
     */
    public String getFrameworkType() {
        // This returns the type read by the last getCasServerUrlPrefix call, or "web" if none has
        // run yet.
        return frameworkType;
    }

    /**
     * Sets framework type.
     *
     * @param frameworkType The framework type.
     */
    public void setFrameworkType(String frameworkType) {
        // The value set here is replaced on the next getCasServerUrlPrefix call, because that
        // method reads the type from configuration again.
        this.frameworkType = frameworkType;
    }

    /**
     * Gets cas ip.
     *
     * @return The cas ip.
     */
    public String getCasIp() {
        return casIp;
    }

    /**
     * Sets cas ip.
     *
     * @param casIp the cas ip
     */
    public void setCasIp(String casIp) {
        // Like the other part setters, this is overwritten by the next getCasServerUrlPrefix call
        // and does not change how that call builds its URL.
        this.casIp = casIp;
    }

    /**
     * Gets cas port.
     *
     * @return The cas port.
     */
    public String getCasPort() {
        return casPort;
    }

    /**
     * Sets cas port.
     *
     * @param casPort the cas port
     */
    public void setCasPort(String casPort) {
        this.casPort = casPort;
    }

    /**
     * Gets cas protocol.
     *
     * @return The cas protocol.
     */
    public String getCasProtocol() {
        return casProtocol;
    }

    /**
     * Sets cas protocol.
     *
     * @param casProtocol the cas protocol
     */
    public void setCasProtocol(String casProtocol) {
        this.casProtocol = casProtocol;
    }

    /**
     * Gets cas context.
     *
     * @return The cas context.
     */
    public String getCasContext() {
        return casContext;
    }

    /**
     * Sets cas context.
     *
     * @param casContext the cas context
     */
    public void setCasContext(String casContext) {
        this.casContext = casContext;
    }
}
