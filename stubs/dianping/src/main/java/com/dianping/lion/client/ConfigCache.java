/*
 * Stand-in for com.dianping.lion.client.ConfigCache (the com.dianping.lion configuration client, not
 * published): one cache per store address, filled from the classpath file lion.properties instead
 * of the ZooKeeper-backed Lion store.
 */
package com.dianping.lion.client;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ConfigCache {

    private static final String FILE = "/lion.properties";

    private static final Map<String, ConfigCache> INSTANCES = new HashMap<String, ConfigCache>();

    private final Properties properties = new Properties();

    private ConfigCache() {
    }

    public static synchronized ConfigCache getInstance(String address) throws LionException {
        ConfigCache cache = INSTANCES.get(address);
        if (cache == null) {
            cache = new ConfigCache();
            try {
                InputStream in = ConfigCache.class.getResourceAsStream(FILE);
                if (in == null) {
                    throw new IllegalStateException(FILE + " not found on the class path");
                }
                try {
                    cache.properties.load(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                throw new LionException("cannot read the configuration of " + address, e);
            }
            INSTANCES.put(address, cache);
        }
        return cache;
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }
}
