package com.hikvision.sso.client.keepalive.service;

import javax.servlet.http.HttpSession;

import org.jasig.cas.client.validation.Assertion;

/**
 * Refreshes the CAS ticket of a session during ongoing requests.
 */
public interface IKeepAliveHandler {

    /**
     * 刷新TGC
     * 
     * @param session 会话对象
     * @param assertion 验证对象
     */
    void refreshTGTByRefreshTgtInterval(HttpSession session, Assertion assertion);
}
