/*
 * Result of loginGetToken: a token and its lifetime in seconds, both null until set. It mirrors
 * SSOTokenOutput's first two fields but shares no type with it.
 */
package org.jasig.cas.adaptors.thebastshopsso.vo;

import com.thebeastshop.common.BaseDO;

public class SSOLoginTokenOutput extends BaseDO {

    private String token;

    private Integer expireSeconds;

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

}
