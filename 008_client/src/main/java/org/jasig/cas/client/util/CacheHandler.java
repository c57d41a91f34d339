/*
 * Wraps the cache service with typed add, get and remove calls in two key categories: session id
 * to mapping id, and service ticket to assertion. Each call looks up the cacheService bean from
 * Spring again, so the class holds no cache reference and instances can be created freely, as the
 * filter and the session storage do. Assertion reads retry briefly on a miss.
 */
package org.jasig.cas.client.util;

import com.dianping.avatar.cache.CacheKey;
import com.dianping.avatar.cache.CacheService;
import com.dianping.combiz.spring.context.SpringLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.client.validation.Assertion;

/**
 * 
 * Keeps session id to service ticket mappings and service ticket to
 * assertion entries in the cache service.
 * 
 */
public class CacheHandler {

    private final Log log = LogFactory.getLog(getClass());

    /**
     * Category names passed to CacheKey; the same key string in the two categories addresses
     * different entries.
     */
    private String SESSIONID_TO_ST_KEY = "SessionIdToST";
    private String ST_TO_ASSERTION_KEY = "STToAssertion";
    
	public void addMappingId(String key, String mappingId) {
		CacheService cacheService = getCacheService();
		CacheKey cacheKey = new CacheKey(SESSIONID_TO_ST_KEY, key);
		cacheService.add(cacheKey, mappingId);
	}
	
	public String getMappingId(String key) {
		CacheService cacheService = getCacheService();
		CacheKey cacheKey = new CacheKey(SESSIONID_TO_ST_KEY, key);
		return (String)cacheService.get(cacheKey);
	}
	
	public void removeMappingId(String key) {
		CacheService cacheService = getCacheService();
		CacheKey cacheKey = new CacheKey(SESSIONID_TO_ST_KEY, key);
		cacheService.remove(cacheKey);
	}
	
	public void addAssertion(String key, Assertion assertion) {
		CacheService cacheService = getCacheService();
		CacheKey cacheKey = new CacheKey(ST_TO_ASSERTION_KEY, key);
		cacheService.add(cacheKey, assertion);
	}

	public Assertion getAssertion(String key) {
		CacheService cacheService = getCacheService();
		CacheKey cacheKey = new CacheKey(ST_TO_ASSERTION_KEY, key);
        Assertion assertion = (Assertion) cacheService.get(cacheKey);

        // A miss costs one 50 ms sleep and then up to retry more reads with no pause between them;
        // a first-read hit never waits.
        if (assertion == null) {
            // The assertion may not be cached yet; wait briefly, then retry a configured number of times.
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller; the retries still run.
                Thread.currentThread().interrupt();
            }

            // The default of 2 applies when the Lion value is missing or not a number, because
            // Integer.valueOf throws NumberFormatException for null as well.
            int retry = 2;
            try {
                retry = Integer.valueOf(LionUtils.getLionValue("cas-server-webapp.assertion.retry"));
            } catch (NumberFormatException e) {
                log.error("not configure timeout value");
            }

            // The check uses post-decrement: with retry 2 the loop reads once at 2 and once at 1,
            // then stops at 0, so a miss makes three reads in all. A value of 0 or less makes no
            // extra reads.
            do {
                if (retry-- <= 0) {
                    break;
                }
                assertion = (Assertion) cacheService.get(cacheKey);
            } while (assertion == null);
        }

        return assertion;
	}

	public void removeAssertion(String key) {
		CacheService cacheService = getCacheService();
		CacheKey cacheKey = new CacheKey(ST_TO_ASSERTION_KEY, key);
		cacheService.remove(cacheKey);
	}
	
    /**
     * Stores a plain string under the assertion category, so a key used here shares its entry with
     * addAssertion and getAssertion.
     */
    public void add(String key, String value) {
        CacheService cacheService = getCacheService();
        CacheKey cacheKey = new CacheKey(ST_TO_ASSERTION_KEY, key);
        cacheService.add(cacheKey, value);
    }

    public String get(String key) {
        CacheService cacheService = getCacheService();
        CacheKey cacheKey = new CacheKey(ST_TO_ASSERTION_KEY, key);
        return (String) cacheService.get(cacheKey);
    }

    /**
     * Protected, so a subclass can supply a different cache service.
     */
    protected CacheService getCacheService() {
    	return (CacheService) SpringLocator.getBean("cacheService");
    }
}
