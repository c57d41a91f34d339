/*
 * Keeps the time of the last keep-alive. The time starts at construction, needRefresh compares the
 * elapsed time with the configured interval, and reset moves the time to now.
 */
package com.hikvision.sso.client.keepalive.service.impl;

import com.hikvision.sso.client.config.util.ConfigUtils;

import java.io.Serializable;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 会话保活计时, 保存在session属性 lastRefreshTime 中.
 * 间隔取 cas-client.properties 的 cas.keepalive.interval（毫秒）, 未配置时为10分钟.
 */
public class SessionKeepAlive implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final long DEFAULT_INTERVAL = 600000L;

    // 上次保活时间（毫秒）
    private long lastRefreshTime = System.currentTimeMillis();

    /**
     * @return 距上次保活已超过间隔时为true
     */
    public boolean needRefresh() {
        // A missing or non-numeric setting falls back to 600000; with that value, 599999 ms
        // elapsed gives false and 600000 gives true.
        long interval = NumberUtils.toLong(ConfigUtils.getProperty("cas.keepalive.interval"), DEFAULT_INTERVAL);
        return System.currentTimeMillis() - lastRefreshTime >= interval;
    }

    public void reset() {
        lastRefreshTime = System.currentTimeMillis();
    }
}
