package org.jasig.cas.client.util;

import com.dianping.lion.EnvZooKeeperConfig;
import com.dianping.lion.client.ConfigCache;
import com.dianping.lion.client.LionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for getting CAS configurations from Lion.
 * 
 * 
 */
public class LionUtils {

    private final static Log LOG = LogFactory.getLog(LionUtils.class);

    /**
     * Gets value by key from Lion.
     * 
     * @param key The key to search
     * 
     * @return value of the key, or null if no such value
     */
    public static String getLionValue(final String key) {
        if (CommonUtils.isBlank(key)) {
            LOG.warn("LionUtils cannot get lion value from an empty key!");
            return null;
        }

        try {
            final ConfigCache configCache = ConfigCache.getInstance(EnvZooKeeperConfig.getZKAddress());
            return configCache.getProperty(key);
        } catch (final LionException e) {
            LOG.error(e, e);
        }

        return null;
    }
    
}
