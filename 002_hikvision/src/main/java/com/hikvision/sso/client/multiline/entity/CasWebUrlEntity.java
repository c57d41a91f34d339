/*
 * Mutable cache entry pairing a casWeb address with the time it was last refreshed. Setters store
 * values as given, and toString renders both fields.
 */
package com.hikvision.sso.client.multiline.entity;

/**
 * casWeb地址缓存项
 */
public class CasWebUrlEntity {

    // casWeb地址
    private String casWebUrl;

    // 最后刷新时间（毫秒）
    private long lastRefreshTime;

    public String getCasWebUrl() {
        return casWebUrl;
    }

    public void setCasWebUrl(String casWebUrl) {
        this.casWebUrl = casWebUrl;
    }

    /**
     * Reads 0 until a refresh time has been set.
     */
    public long getLastRefreshTime() {
        return lastRefreshTime;
    }

    public void setLastRefreshTime(long lastRefreshTime) {
        this.lastRefreshTime = lastRefreshTime;
    }

    @Override
    public String toString() {
        return "CasWebUrlEntity{casWebUrl='" + casWebUrl + "', lastRefreshTime=" + lastRefreshTime + "}";
    }
}
