package org.jasig.cas.client.validation;

/**
 * Validates a ticket and returns an Assertion describing the successful
 * authentication.
 */
public interface TicketValidator {

    /**
     * Validate ticket using the supplied params.
     * 
     * @param ticket The ticket to validate.
     * @param service The URL of the service validating the ticket.
     * @param proxyCallbackUrl the proxy callback URL.
     * @return An Assertion if validation succeeds.
     * @throws TicketValidationException if the ticket is invalid or some other
     * problem occurs validating the ticket.
     */
    Assertion validate(String ticket, String service, String proxyCallbackUrl)
        throws TicketValidationException;
    
}
