/*
 * Supplies the application's client credentials and service addresses, each read as a plain
 * string.
 */
package com.quaralia.sso.client.util;

/**
 * 读取应用上下文参数（web.xml中的context-param）
 */
public interface IContextParamsHandler
{
    String getClientId();

    String getClientSecret();

    String getTokenUrl();

    String getOrganUrl();

    String getMessageUrl();

    String getAttachUrl();
}
