/*
 * Decides which servlet requests a filter may let through unchecked. isSkip first strips path
 * parameters, then tests static-file suffixes and the application root. Last it applies a
 * configured skip string, which acts either as a list of the only paths needing checks
 * ("need:a;b") or as a list of paths to skip ("a;b"). shouldFilter detects multipart requests, and
 * getRequestByQueryString pulls a single raw value out of a query string. Everything is static and
 * keeps no state.
 */
package com.quaralia.sso.client.util;

import org.apache.commons.fileupload.servlet.ServletFileUpload;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * <p>Title: IgnoreUtil.java</p>
 */
public class IgnoreUtil
{
    /**
     * 此为静态资源请求后缀
     */
    public static final String IGNORE_SUFFIX[] = { ".png", ".jpg", ".jpeg", ".gif", ".css", ".js", ".css.jspx",
            ".js.jspx", ".wav", ".apk", ".ipa", ".exe", ".swf", ".templ", ".eot", ".ico", ".map", ".tpl" };
    protected Logger log = Logger.getLogger(IgnoreUtil.class);


    /**
     * 判断是否为文件上传（multipart）请求
     * 
     * @param request
     * @return
     */
    public static boolean shouldFilter(HttpServletRequest request) {
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        if (isMultipart) {
            return true;
        }
        return false;
    }

    /**
     * 跳过验证，是否为静态目录不验证
     * @param resource
     * @param contextPath 当前项目所在的路径
     * @param casSkip
     * @return
     */
    public static boolean isSkip(String resource, String contextPath, String casSkip) {
        // Stripping first lets, e.g., "/app/a.js;jsessionid=1" match the ".js" suffix; the suffix
        // test is case-sensitive.
        resource = stripPathParameters(resource);
        // 静态资源不需过滤，必须放到最前面
        for (String staticReq : IgnoreUtil.IGNORE_SUFFIX) {
            if (resource.endsWith(staticReq)) {
                return true;
            }
        }
        // 项目根路径也不验证
        if (resource.equals(contextPath + "/")) {
            // Only an exact match of contextPath + "/", such as "/app/", qualifies; "/app" alone
            // does not.
            return true;
        }
        if (casSkip == null) {
            return false;
        }
        // Need mode, e.g. "need:/api;/admin": "/app/api/x" contains "/api" and returns false,
        // while "/app/home" matches nothing and returns true. Only the text between the first and
        // second colon is used, and "need" or "need:" with nothing after it falls through to the
        // skip list below.
        if (casSkip.startsWith("need")) {
            String[] needs = casSkip.split(":");
            if (needs.length > 1) {
                String[] needsItem = needs[1].split(";");
                for (int i = 0; i < needsItem.length; i++) {
                    if (resource.indexOf(needsItem[i]) >= 0) {
                        return false;
                    }
                }
                // 不在需要验证的列表中，跳过
                return true;
            }
        }
        // 排除cas自己的验证
        String[] skips = casSkip.split(";");
        // Entries are substring tests; an empty casSkip, or an empty entry as in "a;;b", matches
        // every resource because indexOf("") is 0.
        for (int i = 0; i < skips.length; i++) {
            if (resource.indexOf(skips[i]) >= 0) {
                return true;
            }
        }
        // 其余请求需要验证
        return false;
    }

    /**
     * 去除请求地址中各路径段的路径参数（;之后至下一个/之前的内容）
     * @param resource
     * @return
     */
    private static String stripPathParameters(String resource) {
        // Without a ';' the input is returned unchanged, including null.
        if (resource == null || resource.indexOf(';') < 0) {
            return resource;
        }
        StringBuilder sb = new StringBuilder(resource.length());
        int i = 0;
        int len = resource.length();
        while (i < len) {
            char c = resource.charAt(i);
            // Each ';' drops text up to the next '/', which is kept, so "/a;x=1/b;y" becomes
            // "/a/b"; a ';' with no '/' after it ends the scan and drops the rest.
            if (c == ';') {
                int next = resource.indexOf('/', i);
                if (next < 0) {
                    break;
                }
                i = next;
            }
            else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * 解析请求地址
     * @param queryString
     * @param parameter
     * @return
     */
    public static String getRequestByQueryString(String queryString, String parameter) {
        String result = "";
        // The leading '&' lets the first parameter match the same "&name=" pattern as later ones.
        queryString = "&" + queryString;
        int intIndex = queryString.indexOf("&" + parameter + "=");
        if (intIndex >= 0) {
            // Only a whole name followed by '=' matches, the first such one. For example, with
            // "abb=1&bb=22" and "bb": index 6 in "&abb=1&bb=22", start 10, end 12, result "22". A
            // name without '=' is not found. The value is not URL-decoded.
            int start = intIndex + parameter.length() + 2; // 2,为&和等于号
            int end = queryString.indexOf("&", start); // 到下一个& 如果不存在则为剩余长度
            if (end < 0) { // 如果后面不存在&为最后的参数
                end = queryString.length();
            }
            result = queryString.substring(start, end);
        }
        return result;
    }
}
