/*
 * Stand-in for Zimbra's com.zimbra.common.service.ServiceException (outside code that no registry
 * serves): the checked error of the Zimbra admin API.
 */
package com.zimbra.common.service;

public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }
}
