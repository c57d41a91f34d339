/*
 * Serves cas-client.properties values from a static in-memory map that is filled lazily from the
 * classpath resource. A lookup whose cached value is null or blank reloads the whole file and
 * looks again, so values added to the file later become visible without a restart. The
 * two-argument overload turns a value that is still blank after the reload into the supplied error
 * code's exception. Reloads only add or overwrite entries, so keys removed from the file stay
 * cached.
 */
package com.hikvision.sso.client.config.util;

import com.hikvision.common.errorcode.ISSOClientErrorCode;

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

public class ConfigUtils {

    private static Logger log = LoggerFactory.getLogger(ConfigUtils.class);

    /**
     * Shared by all callers; entries are never removed, only overwritten on reload.
     */
    private static Map<String, String> props = new ConcurrentHashMap<>();

    /**
     * 获取cas-client.properties属性值
     *
     * @param key
     * @return
     */
    public static String getProperty(String key) {
        String value = props.get(key);
        // Blank counts as missing, so a key present with only whitespace reloads the file on every
        // call.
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
        // May still be null or blank; this overload leaves that check to the caller.
        return value;
    }


    /**
     * 获取cas-client.properties属性值
     *
     * @param key
     * @param errorCode
     * @return
     */
    public static String getProperty(String key, ISSOClientErrorCode errorCode) {
        String value = getProperty(key);
        if (StringUtils.isBlank(value)) {
            log.warn(HikLog.toLog(errorCode.getErrorCode(), HikLog.message(errorCode.getMessage(), "item")), key);
            // The exception carries only the code's own message; the key appears only in the
            // warning log.
            throw errorCode.generateBicException();
        }
        return value;
    }

    /**
     * get cas-client.properties all item
     */
    private static void getProperties() {
        Properties properties = new Properties();
        InputStream input = null;
        try {
            ClassLoader classLoader = ConfigUtils.class.getClassLoader();
            if (classLoader == null) {
                log.info(HikLog.toLog("classLoader is not find"));
                return;
            }
            input = classLoader.getResourceAsStream("cas-client.properties");
            // A missing resource is only logged and the cache is left as it was, so getProperty
            // returns whatever it already held, usually null.
            if (input == null) {
                if (log.isErrorEnabled())
                    log.error(HikLog.toLog(ISSOClientErrorCode.CAS_CLIENT_PROPERTIES_REQUIRE.getErrorCode()
                            , ISSOClientErrorCode.CAS_CLIENT_PROPERTIES_REQUIRE.getMessage()));
            } else {
                //load a properties file
                properties.load(input);
                Iterator<Object> it = properties.keySet().iterator();
                // Merges into the shared map without clearing it first.
                while (it.hasNext()) {
                    String key = it.next().toString();
                    props.put(key, properties.getProperty(key));
                }
            }
        } catch (IOException ex) {
            if (log.isErrorEnabled())
                log.error(HikLog.toLog(ISSOClientErrorCode.CAS_CLIENT_PROPERTIES_ERROR.getErrorCode()
                        , ISSOClientErrorCode.CAS_CLIENT_PROPERTIES_ERROR.getMessage()), ex);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    log.error(HikLog.toLog("close properties IO error"));
                }
            }
        }
    }

}
