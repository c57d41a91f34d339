/*
 * Token result shared by getTokenByCode, getTokenBySSOToken, the Wx code lookups and
 * validMobileVerifyCode. It holds a token, its lifetime in seconds, a hasLogged string and a
 * deviceId, each null until set.
 */
package org.jasig.cas.adaptors.thebastshopsso.vo;

import com.thebeastshop.common.BaseDO;

public class SSOTokenOutput extends BaseDO {

    private String token;

    /**
     * Boxed Integer, so check for null before doing arithmetic on it.
     */
    private Integer expireSeconds;

    /**
     * A String like SSOLoginOutput's hasLogged, so compare it as text.
     */
    private String hasLogged;

    private String deviceId;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Integer getExpireSeconds() {
        return expireSeconds;
    }

    public void setExpireSeconds(Integer expireSeconds) {
        this.expireSeconds = expireSeconds;
    }

    public String getHasLogged() {
        return hasLogged;
    }

    public void setHasLogged(String hasLogged) {
        this.hasLogged = hasLogged;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
