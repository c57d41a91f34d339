package com.quaralia.sso.client;

/**
 * 客户端常量
 */
public class Constants
{
    /**
     * 无权限访问接口时的异常信息
     */
    public static final String NO_RIGHT_EXCEPTION_MESSAGE = "没有访问该接口的权限，请确认应用是否已订阅该接口！";

    /**
     * token无效或过期时的异常信息
     */
    public static final String TOKEN_INVALID_EXCEPTION_MESSAGE = "access_token无效或已过期，请重新获取！";
}
