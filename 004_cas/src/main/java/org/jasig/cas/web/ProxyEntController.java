/*
 * Issues proxy tickets by reading the "pgt" parameter and the target service from the request. It
 * passes both, with the request, to the ENT authentication service's grantServiceTicket. On
 * success it returns "casProxySuccessView" with the new ticket under "ticket". A TicketException
 * produces an error view built from its code, and a missing ticket or service produces the
 * INVALID_REQUEST error.
 */
package org.jasig.cas.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotNull;

import org.jasig.cas.CentralAuthenticationServiceEnt;
import org.jasig.cas.authentication.principal.Service;
import org.jasig.cas.ticket.TicketException;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;

public class ProxyEntController extends ProxyController {

  /**
   * Central Authentication Service sur lequel déléguer les requetes d'authentification
   */
  @NotNull
  private CentralAuthenticationServiceEnt centralAuthenticationService;

  protected ModelAndView handleRequestInternal(final HttpServletRequest request,
                                               final HttpServletResponse response) throws Exception {
    // StringUtils.hasText below treats null, empty and whitespace-only values as missing.
    final String ticket = request.getParameter("pgt");
    final Service targetService = getTargetService(request);

    // Check validité des paramètres
    if (StringUtils.hasText(ticket) && targetService != null) {
      try {
        final String proxyTicket = this.centralAuthenticationService.grantServiceTicket(ticket, targetService, request);
        return new ModelAndView("casProxySuccessView", "ticket", proxyTicket);
      } catch (final TicketException e) {
        // The exception code serves as both the error code and the description key, with the
        // submitted ticket as the message argument.
        return generateErrorView(e.getCode(), e.getCode(), new Object[]{ticket});
      }

    } else {
      return generateErrorView("INVALID_REQUEST", "INVALID_REQUEST_PROXY", null);
    }
  }

  public void setCentralAuthenticationService(org.jasig.cas.CentralAuthenticationService centralAuthenticationService) {
    // The cast throws ClassCastException when the given service is not a
    // CentralAuthenticationServiceEnt.
    this.centralAuthenticationService = (CentralAuthenticationServiceEnt) centralAuthenticationService;
  }

}
