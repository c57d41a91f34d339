/*
 * Stand-in for the ENT platform's Logger (outside code that no registry serves): the platform's
 * logging facade, here over slf4j.
 */
package org.valnorex.socle.core.utils.log;

import org.slf4j.LoggerFactory;

public final class Logger {

    private final org.slf4j.Logger delegue;

    private Logger(Class<?> classe) {
        delegue = LoggerFactory.getLogger(classe);
    }

    public static Logger getLogger(Class<?> classe) {
        return new Logger(classe);
    }

    public void debug(String message) {
        delegue.debug(message);
    }

    public void info(String message) {
        delegue.info(message);
    }

    public void error(String message) {
        delegue.error(message);
    }

    public void error(String message, Throwable cause) {
        delegue.error(message, cause);
    }
}
