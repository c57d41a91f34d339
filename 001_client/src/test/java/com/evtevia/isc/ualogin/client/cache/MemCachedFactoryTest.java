/*
 * Integration test against a running memcached. A value written by a plain MemCachedClient on the
 * default SockIOPool must be readable through MemCachedFactory and gone after removeCache.
 */
package com.evtevia.isc.ualogin.client.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.whalin.MemCached.MemCachedClient;
import com.whalin.MemCached.SockIOPool;

/** Against memcached on 127.0.0.1:11211. */
public class MemCachedFactoryTest {

	@Test
	public void getsAndRemovesACachedValue() {
		// the host sets up the default pool the factory's client uses
		SockIOPool pool = SockIOPool.getInstance();
		pool.setServers(new String[] { "127.0.0.1:11211" });
		pool.initialize();
		// Written with a separate client, so the assertion below exercises only the factory's
		// read.
		new MemCachedClient().set("isc-001-user", "zhangsan");
		assertEquals("zhangsan", MemCachedFactory.getInstance().getCache("isc-001-user"));
		MemCachedFactory.getInstance().removeCache("isc-001-user");
		assertNull(MemCachedFactory.getInstance().getCache("isc-001-user"));
	}
}
