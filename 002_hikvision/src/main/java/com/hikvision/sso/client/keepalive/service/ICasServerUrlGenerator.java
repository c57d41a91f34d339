package com.hikvision.sso.client.keepalive.service;

/**
 * 生成CAS服务REST地址前缀
 */
public interface ICasServerUrlGenerator {

    /**
     * @return CAS服务REST地址前缀, 如 http://ip:port/context/ssoService/v1
     */
    String getCasServerUrlPrefix();
}
