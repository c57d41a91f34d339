/*
 * Lazily creates one shared factory and, with it, one memcached client, then reads or deletes
 * cached entries by key through that client.
 */
package com.evtevia.isc.ualogin.client.cache;

import com.whalin.MemCached.MemCachedClient;

public class MemCachedFactory {
	private static MemCachedFactory instance;
	private static MemCachedClient cachedClient;

	public static MemCachedFactory getInstance() {
		if (instance == null) {
			instance = new MemCachedFactory();
			cachedClient = new MemCachedClient();
		}
		return instance;
	}

	/**
	 * Yields null, and removeCache does nothing, while no client has been created.
	 */
	public Object getCache(String cacheKey) {
		if (cachedClient != null) {
			return cachedClient.get(cacheKey);
		} else {
			return null;
		}
	}

	public void removeCache(String cacheKey) {
		if (cachedClient != null) {
			cachedClient.delete(cacheKey);
		}
	}
}
