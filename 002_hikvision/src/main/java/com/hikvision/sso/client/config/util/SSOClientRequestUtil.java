package com.hikvision.sso.client.config.util;

import javax.servlet.http.HttpServletRequest;

import log.HikLog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSOClientRequestUtil {

    private static Logger log = LoggerFactory.getLogger(SSOClientRequestUtil.class);

    /**
     * get URL HOST参数
     * @param request
     * @return
     */
    public static String getHost(HttpServletRequest request){
        String host = request.getHeader("Host");
        String xHost = request.getHeader("X-Forwarded-Host");
        String scheme = request.getScheme();
        boolean isSecury = request.isSecure();
        if (log.isInfoEnabled())
            log.info(HikLog.toLog(HikLog.message("getServerNameAndPort.","host","xHost","scheme","isSecury")),new Object[]{host,xHost,scheme,isSecury});

        if(host!=null) {
            // Drops any port before the loopback check, e.g. "localhost:8080" gives "localhost";
            // the value returned still keeps its port.
            String hostName = host.split(":")[0];
            if (!"localhost".equals(hostName)&&!"127.0.0.1".equals(hostName)) {
                return host;
            }else {
                if(xHost!=null) {
                    if (log.isInfoEnabled())
                        log.info(HikLog.toLog(HikLog.message("xHost not null ", "xHost")), xHost);
                    return xHost;
                }
            }
        }
        // Reached when Host is absent, or when it is loopback and there is no X-Forwarded-Host.
        String serverNameAndePort = request.getServerName()+":"+request.getServerPort();

        if (log.isInfoEnabled())
            log.info(HikLog.toLog(HikLog.message("getServerNameAndPort use request.getServerxxx"
                    ,"serverNameAndePort")),serverNameAndePort);
        return serverNameAndePort;
    }

}
