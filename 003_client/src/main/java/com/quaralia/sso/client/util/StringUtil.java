/*
 * Null-tolerant checks in which null and whitespace-only text such as "  " count as blank, while "
 * a " does not.
 */
package com.quaralia.sso.client.util;

/**
 * 字符串工具类
 */
public class StringUtil
{
    /**
     * 是否为空（null或只含空白字符）
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }
}
