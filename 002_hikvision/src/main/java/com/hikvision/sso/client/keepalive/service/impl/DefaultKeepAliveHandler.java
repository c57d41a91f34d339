/*
 * Keeps the user's SSO ticket alive by posting it to the CAS keep-alive endpoint at intervals. The
 * interval state lives in a SessionKeepAlive object stored in the HTTP session. The first call for
 * a session only stores that object, and later calls send a refresh when it reports that one is
 * due.
 */
package com.hikvision.sso.client.keepalive.service.impl;

import com.hikvision.sso.client.config.util.HttpClientSSLUtils;
import com.hikvision.sso.client.keepalive.service.ICasServerUrlGenerator;
import com.hikvision.sso.client.keepalive.service.IKeepAliveHandler;

import javax.servlet.http.HttpSession;

import log.HikLog;

import org.apache.commons.lang3.StringUtils;
import org.jasig.cas.client.validation.Assertion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 保活策略
 */

public class DefaultKeepAliveHandler implements IKeepAliveHandler {
    private static Logger log = LoggerFactory.getLogger(DefaultKeepAliveHandler.class);

    private final String SESSION_REFRESH_KEY = "lastRefreshTime";

    @Override
    public void refreshTGTByRefreshTgtInterval(HttpSession session, Assertion assertion) {
        // The key is the same for every session, so each session holds exactly one interval
        // tracker.
        SessionKeepAlive keepAlive = (SessionKeepAlive) session.getAttribute(SESSION_REFRESH_KEY);
        if (keepAlive == null) {
            // The first request of a session starts the timer without sending a keep-alive.
            session.setAttribute(SESSION_REFRESH_KEY, new SessionKeepAlive());
        } else if (keepAlive.needRefresh()) {
            if (log.isDebugEnabled()) {
                log.debug(HikLog.toLog(HikLog.message("Keep alive for session.", new String[0])));
            }
            // The ticket is the fifth "&&"-separated part of the principal name, so
            // "a&&b&&c&&d&&T" yields "T". A name with fewer than five parts makes this index
            // throw.
            String tgc = assertion.getPrincipal().getName().split("&&")[4];
            if (StringUtils.isNotEmpty(tgc)) {
                refreshTGC(tgc);
            }
            // The timer is reset even when the ticket was empty or the POST failed, so the next
            // attempt waits a full interval.
            keepAlive.reset();
        }
    }

    private void refreshTGC(String tgc) {
        String casServerUrlPrefix = genCasServerUrlPrefix();
        try {
            if (log.isInfoEnabled()) {
                log.info(HikLog.toLog(HikLog.message("start refreshTGC.", new String[0])));
            }
            // The ticket is placed into the JSON body by plain string concatenation under the key
            // "CTGT".
            String result = HttpClientSSLUtils.doPostDefaultSecurity(casServerUrlPrefix + "/keepAlive",
                    "{\"CTGT\":\"" + tgc + "\"}");
            if (log.isDebugEnabled()) {
                log.debug(HikLog.toLog(HikLog.message("refreshTGC result", new String[]{"result"})), result);
            }
        } catch (Exception e) {
            if (log.isInfoEnabled()) {
                log.info(HikLog.toLog(HikLog.message("refreshTGC faild", new String[0])), e);
            }
        }
    }

    protected String genCasServerUrlPrefix() {
        // A new generator is created for each refresh, so the CAS address is read from
        // configuration again every time.
        ICasServerUrlGenerator casServerUrlGenerator = new DefaultCasServerUrlGenerator();
        return casServerUrlGenerator.getCasServerUrlPrefix();
    }


}
