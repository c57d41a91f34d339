/*
 * Stand-in for the ENT platform's org.valnorex.socle.core.utils.exception.Exception (outside code
 * that no registry serves): the checked root of the platform's errors.
 */
package org.valnorex.socle.core.utils.exception;

public class Exception extends java.lang.Exception {

    private static final long serialVersionUID = 1L;

    public Exception(String message) {
        super(message);
    }

    public Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
