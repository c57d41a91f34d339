/*
 * Stand-in for com.dianping.lion.EnvZooKeeperConfig (the com.dianping.lion configuration client, not
 * published): names the configuration store of the environment. Here the store is the classpath
 * file lion.properties (see ConfigCache); the address only tells the stores apart.
 */
package com.dianping.lion;

public class EnvZooKeeperConfig {

    public static String getZKAddress() {
        return System.getProperty("lion.zkserver", "127.0.0.1:2181");
    }
}
