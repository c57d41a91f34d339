package com.hikvision.sso.client.config.util;

/**
 * cas.frameworkType 的取值: web 读取 @bic.cas.*, backend 读取 @bic.centerCas.*
 */
public enum Framework {
    web, backend
}
