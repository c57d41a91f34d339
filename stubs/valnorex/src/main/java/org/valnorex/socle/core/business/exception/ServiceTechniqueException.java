/*
 * Stand-in for the ENT platform's ServiceTechniqueException (outside code that no registry serves):
 * a technical failure of a business service (data store unreadable...).
 */
package org.valnorex.socle.core.business.exception;

import org.valnorex.socle.core.utils.exception.Exception;

public class ServiceTechniqueException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceTechniqueException(String message, Throwable cause) {
        super(message, cause);
    }
}
