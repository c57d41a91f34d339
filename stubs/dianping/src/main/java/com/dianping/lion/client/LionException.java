/*
 * Stand-in for com.dianping.lion.client.LionException (the com.dianping.lion configuration client, not
 * published): the configuration could not be read.
 */
package com.dianping.lion.client;

public class LionException extends Exception {

    private static final long serialVersionUID = 1L;

    public LionException(String message, Throwable cause) {
        super(message, cause);
    }
}
