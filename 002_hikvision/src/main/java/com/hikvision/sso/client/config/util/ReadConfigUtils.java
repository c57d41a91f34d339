/*
 * Serves config.properties values from a static cache and reads the file from disk, under the
 * component's root directory, whenever a requested value is null or blank. The root comes from
 * getRootCompont, which reads cas-client.properties through ConfigUtils and, for webapp
 * components, installation.properties through InstallationConfigUtils. Unlike those loaders, a
 * missing config.properties throws the CONFIG_PROPERTIE_NOT_FIND exception. The two-argument
 * getProperty throws the given error code's exception for a value that is still blank.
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

public class ReadConfigUtils {

    private static Logger log = LoggerFactory.getLogger(ReadConfigUtils.class);

    /**
     * Entries are only added or overwritten by getProperties, never removed.
     */
    private static Map<String, String> props = new ConcurrentHashMap<>();

    /**
     * 获取config.properties属性值
     *
     * @param key
     * @return
     */
    public static String getProperty(String key) {
        String value = props.get(key);
        // Blank values count as missing, so the first lookup, and every lookup of an absent key,
        // reads the file again.
        if (StringUtils.isNotBlank(value)) {
            if (log.isDebugEnabled())
                log.debug(HikLog.toLog(HikLog.message("getProperty", "key", "value")), key, value);
            return value;
        }

        if (log.isInfoEnabled())
            log.info(HikLog.toLog(HikLog.message("getProperty value is null try to refresh props.", "key")), key);
        //属性文件更新时要刷新一下属性
        getProperties();
        value = props.get(key);
        if (log.isInfoEnabled())
            log.info(HikLog.toLog(HikLog.message("getProperty after refresh props", "key", "value")), key, value);
        return value;
    }

    /**
     * 获取config.properties属性值
     *
     * @param key
     * @return
     */
    public static String getProperty(String key, ISSOClientErrorCode errorCode) {
        String value = getProperty(key);
        if (StringUtils.isBlank(value)) {
            log.warn(HikLog.toLog(errorCode.getErrorCode(), HikLog.message(errorCode.getMessage(), "item")), key);
            // The message names only the error; the missing key is written to the warning log.
            throw errorCode.generateBicException();
        }
        return value;
    }

    /**
     * 获取组件根路径
     * @return
     */
    public static String getRootCompont(){
        // Comparing from the literal keeps a missing component.segment.type from throwing; any
        // value other than exactly "webapp", including null, takes the component.base.path branch.
        if ("webapp".equals(ConfigUtils.getProperty("component.segment.type"))) {
            String result = InstallationConfigUtils.getProperty("@componentPath");
            if (StringUtils.isBlank(result)) {
                log.warn(HikLog.toLog(ISSOClientErrorCode.INSTALL_LACK_OF_ITEMS.getErrorCode(),
                        HikLog.message(ISSOClientErrorCode.INSTALL_LACK_OF_ITEMS.getMessage(), "item")), "@componentPath");
                // A webapp component without @componentPath cannot locate config.properties, so
                // this fails instead of building a path from null.
                throw ISSOClientErrorCode.INSTALL_LACK_OF_ITEMS.generateBicException();
            }
            return result;
        } else {
            // Not checked here, so a null value reaches the caller unchanged.
            return ConfigUtils.getProperty("component.base.path");
        }
    }

            /**
             * get config.properties all item
             */
    private static void getProperties() {
        Properties properties = new Properties();
        InputStream input = null;
        try {
            ClassLoader classLoader = ReadConfigUtils.class.getClassLoader();
            if (classLoader == null) {
                log.trace(HikLog.toLog("classLoader is not find"));
                return;
            }
            // Resolved again on each reload, so the location follows the current contents of the
            // other two files.
            String rootpath = getRootCompont();
            // For example, a root of "/opt/comp" gives "/opt/comp/conf/config.properties".
            String configPropertiesPath = rootpath+"/conf/config.properties";
            log.info(HikLog.toLog(HikLog.message("the path of config.properties.","path","classPath")),configPropertiesPath,classLoader.getResource("").getPath());
             try {
                 input = new FileInputStream(configPropertiesPath);
             }catch (  FileNotFoundException fae){
                 if(log.isWarnEnabled()){
                     log.warn(HikLog.toLog(ISSOClientErrorCode.CONFIG_PROPERTIE_NOT_FIND.getErrorCode(),
                             HikLog.message(ISSOClientErrorCode.CONFIG_PROPERTIE_NOT_FIND.getMessage(),"path","classPath")),configPropertiesPath,classLoader.getResource("").getPath());
                 }
                 // This runtime exception is not an IOException, so it leaves the method; the
                 // finally block still runs, with input null.
                 throw ISSOClientErrorCode.CONFIG_PROPERTIE_NOT_FIND.generateBicException();
             }

            //load a properties file
            properties.load(input);
            Iterator<Object> it = properties.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next().toString();
                props.put(key, properties.getProperty(key));
            }
        } catch (IOException ex) {
            // Read errors are only logged, and the cache keeps its earlier entries.
            log.info(HikLog.toLog("cas-client.properties read error"));

        } finally {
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
