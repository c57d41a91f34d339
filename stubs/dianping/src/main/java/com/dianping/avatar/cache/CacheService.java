/*
 * Stand-in for com.dianping.avatar.cache.CacheService (the com.dianping.avatar cache, not published):
 * keeps the entries in memcached (servers given as "host:port ..."), through spymemcached, so that
 * every process that uses the same memcached sees the same entries.
 */
package com.dianping.avatar.cache;

import java.io.IOException;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.ConnectionFactoryBuilder;
import net.spy.memcached.MemcachedClient;

public class CacheService {

    private final MemcachedClient client;

    public CacheService(String servers) throws IOException {
        this.client = new MemcachedClient(new ConnectionFactoryBuilder().setDaemon(true).build(),
                AddrUtil.getAddresses(servers));
    }

    public void add(CacheKey key, Object value) {
        try {
            client.set(key.toString(), 0, value).get();
        } catch (Exception e) {
            throw new IllegalStateException("cache add failed: " + key, e);
        }
    }

    public Object get(CacheKey key) {
        return client.get(key.toString());
    }

    public void remove(CacheKey key) {
        try {
            client.delete(key.toString()).get();
        } catch (Exception e) {
            throw new IllegalStateException("cache remove failed: " + key, e);
        }
    }
}
