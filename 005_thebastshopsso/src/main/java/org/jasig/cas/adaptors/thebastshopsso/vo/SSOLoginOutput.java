/*
 * Holds the result of login: an ssoToken with its lifetime in seconds, hasLogged and sid strings,
 * and whether a mobile verify code is still needed, along with the mobile number.
 */
package org.jasig.cas.adaptors.thebastshopsso.vo;

import com.thebeastshop.common.BaseDO;

public class SSOLoginOutput extends BaseDO {

    private String ssoToken;

    /**
     * Boxed Integer that stays null until set, so unboxing it without a check would throw a
     * NullPointerException.
     */
    private Integer expireSeconds;

    /**
     * Stored as a String, not a Boolean, so callers must compare its text rather than test a flag.
     */
    private String hasLogged;

    private String sid;

    /**
     * 是否需要短信验证码
     */
    private Boolean requiredMobileVerifyCode;

    /**
     * 手机号
     */
    private String mobile;

    public String getSsoToken() {
        return ssoToken;
    }

    public void setSsoToken(String ssoToken) {
        this.ssoToken = ssoToken;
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

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    /**
     * May return null when never set, so test with Boolean.TRUE.equals before branching on it.
     */
    public Boolean getRequiredMobileVerifyCode() {
        return requiredMobileVerifyCode;
    }

    public void setRequiredMobileVerifyCode(Boolean requiredMobileVerifyCode) {
        this.requiredMobileVerifyCode = requiredMobileVerifyCode;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
