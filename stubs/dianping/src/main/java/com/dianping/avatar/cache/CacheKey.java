/*
 * Stand-in for com.dianping.avatar.cache.CacheKey (the com.dianping.avatar cache, not published): a cache
 * category and the parameters that make up the key inside it.
 */
package com.dianping.avatar.cache;

public class CacheKey {

    private final String category;

    private final Object[] params;

    public CacheKey(String category, Object... params) {
        this.category = category;
        this.params = params;
    }

    /** The memcached key: category, then the parameters, separated by dots. */
    @Override
    public String toString() {
        StringBuilder key = new StringBuilder(category);
        for (Object param : params) {
            key.append('.').append(param);
        }
        return key.toString();
    }
}
