/*
 * Serves installation.properties values from a static cache and reloads the file whenever a
 * requested value is null or blank. The file is looked up in three places in turn: the classpath
 * name conf/installation.properties, the classpath name /conf/installation.properties, and last a
 * file under the component.base.path value taken from ConfigUtils. A value that is still blank
 * after the reload is logged as a warning and returned as it is, so callers such as
 * ReadConfigUtils.getRootCompont must check it themselves.
 */
package com.hikvision.sso.client.config.util;

import com.hikvision.common.errorcode.ISSOClientErrorCode;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import log.HikLog;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallationConfigUtils {

    private static Logger log = LoggerFactory.getLogger(InstallationConfigUtils.class);

    /**
     * Filled only by getProperties; reloads overwrite existing keys and never drop them.
     */
    private static Map<String, String> prop = new ConcurrentHashMap<>();

    /**
     * 获得文件/conf/installation.properties属性值
     *
     * @param key
     * @return
     */
    public static String getProperty(String key){
        String value = prop.get(key);
        if (StringUtils.isNotBlank(value)) {
            if (log.isDebugEnabled())
                log.debug(HikLog.toLog(HikLog.message("getProperty", "key", "value")), key, value);
            return value;
        }

        if (log.isInfoEnabled())
            log.info(HikLog.toLog(HikLog.message("getProperty value is null try to refresh props.", "key")), key);
        //属性文件更新时要刷新一下属性
        getProperties();
        value = prop.get(key);
        if (log.isInfoEnabled())
            log.info(HikLog.toLog(HikLog.message("getProperty after refresh props", "key", "value")), key, value);
        // Warns but does not throw, unlike the two-argument getProperty in the other loaders.
        if (StringUtils.isBlank(value)) {
            log.warn(HikLog.toLog(ISSOClientErrorCode.CONF_INSTALLATION_PROPERTIES_PARAM_IS_EMPTY.getErrorCode(),
                    HikLog.message(ISSOClientErrorCode.CONF_INSTALLATION_PROPERTIES_PARAM_IS_EMPTY.getMessage(), "item")), key);
        }
        return value;
    }

    /**
     * get conf/installation.properties all item
     */
    private static void getProperties() {
        Properties properties = new Properties();
        InputStream input = null;
        try {
            ClassLoader classLoader = InstallationConfigUtils.class.getClassLoader();
            if (classLoader == null) {
                log.info(HikLog.toLog("classLoader is not find"));
                return;
            }
            input = classLoader.getResourceAsStream("conf/installation.properties");
            // Each fallback runs only if the attempt before it returned no stream.
            if(input==null){
                log.info(HikLog.toLog("installation.properties not find from conf/installation.properties"));
                input = classLoader.getResourceAsStream("/conf/installation.properties");
                if(input==null) {
                    log.info(HikLog.toLog("installation.properties not find from /conf/installation.properties"));
                    // If component.base.path is missing, the concatenation yields
                    // "null/conf/installation.properties", which then fails as not found; with
                    // "/opt/comp" the path is "/opt/comp/conf/installation.properties".
                    String rootpath = ConfigUtils.getProperty("component.base.path");
                    String installPropertiesPath = rootpath+"/conf/installation.properties";
                    log.info(HikLog.toLog(HikLog.message("try to get the path of installation.properties.","path"))
                            ,installPropertiesPath);
                    try {
                        input = new FileInputStream(installPropertiesPath);
                    }catch ( FileNotFoundException fae){
                        if(log.isInfoEnabled()){
                            log.info(HikLog.toLog(HikLog.message("installation.properties not find from relate conpoment file","installPropertiesPath"))
                                    ,installPropertiesPath);
                        }
                    }
                    if(input==null&&log.isWarnEnabled()){
                        log.warn(HikLog.toLog(ISSOClientErrorCode.INSTALLATION_PROPERTIE_NOT_FIND.getErrorCode(),
                                HikLog.message(ISSOClientErrorCode.INSTALLATION_PROPERTIE_NOT_FIND.getMessage())));
                    }
                }
            }
            // Whichever of the three sources succeeded is read the same way.
            if (input != null) {
                //load a properties file
                properties.load(input);
                Iterator<Object> it = properties.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next().toString();
                    prop.put(key, properties.getProperty(key));
                }
            }
        } catch (IOException ex) {
            // Properties.load fails before the copy loop runs, so on a read error nothing from
            // this attempt reaches the cache.
            log.info(HikLog.toLog("installation.properties read error"));

        } finally {
            // Closes whichever stream was opened, from the classpath or from the file.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    log.info(HikLog.toLog("close properties IO error"));
                }
            }
        }
    }

}
