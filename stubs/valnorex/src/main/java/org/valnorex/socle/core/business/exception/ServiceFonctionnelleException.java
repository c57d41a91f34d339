/*
 * Stand-in for the ENT platform's ServiceFonctionnelleException (outside code that no registry
 * serves): a business rule refused the call (unknown person, unknown activation code...).
 */
package org.valnorex.socle.core.business.exception;

import org.valnorex.socle.core.utils.exception.Exception;

public class ServiceFonctionnelleException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceFonctionnelleException(String message) {
        super(message);
    }
}
