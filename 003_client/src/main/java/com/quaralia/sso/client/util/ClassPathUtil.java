/*
 * Works out where this class was loaded from and cuts the path at the first WEB-INF/. For example,
 * /srv/webapps/app/WEB-INF/lib/x.jar gives /srv/webapps/app/.
 */
package com.quaralia.sso.client.util;

/**
 * 部署路径工具类
 */
public class ClassPathUtil
{
    /**
     * 取得已解压部署的web应用根目录（以/结尾）。本类位于WEB-INF/classes或WEB-INF/lib下的jar中，
     * 取其所在位置中WEB-INF之前的部分；不在WEB-INF下时原样返回所在位置。路径保持URL编码（含%时由调用方解码）。
     * 
     * @return
     */
    public static String getDeployWarPath() {
        String path = ClassPathUtil.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        int index = path.indexOf("WEB-INF/");
        return index >= 0 ? path.substring(0, index) : path;
    }
}
