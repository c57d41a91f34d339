/*
 * Stand-in for the ISC client's ticket validation filter (outside code): cas-client-core 3.2.1's
 * Cas20ProxyReceivingTicketValidationFilter that, as the ISC client does, marks the session of a new
 * sign-in with the attribute "isnew" (read by IscLoginServlet and IscUapSingleSignOuFilter).
 * The build moves it to org.jasig.cas.client.javafilter.validation.
 */
package org.jasig.cas.client.validation;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IscTicketValidationFilter extends Cas20ProxyReceivingTicketValidationFilter {

    protected void onSuccessfulValidation(final HttpServletRequest request, final HttpServletResponse response, final Assertion assertion) {
        request.getSession().setAttribute("isnew", Boolean.TRUE);
    }
}
