/*
 * Static facade that forwards each call to one shared IContextParamsHandler, a ConfigUtil created
 * when the class loads. Changing the source of the parameters means replacing that field.
 */
package com.quaralia.sso.client.util;

/**
 * 应用上下文参数的静态入口，参数由web.xml的context-param读取（见ConfigUtil）
 */
public class ContextUtils
{
    private static IContextParamsHandler handler = new ConfigUtil();

    public static String getClientId() {
        return handler.getClientId();
    }

    public static String getClientSecret() {
        return handler.getClientSecret();
    }

    public static String getTokenUrl() {
        return handler.getTokenUrl();
    }

    public static String getOrganUrl() {
        return handler.getOrganUrl();
    }

    public static String getMessageUrl() {
        return handler.getMessageUrl();
    }
}
