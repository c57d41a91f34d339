/*
 * Logs a user out through the ENT authentication service, which also receives the HTTP request
 * when the ticket-granting ticket is destroyed. When a TGT cookie is present, it destroys that
 * ticket and clears both the TGT and warn cookies. It then either redirects to the "service"
 * parameter, if redirects are enabled, or shows the logout view.
 */
package org.jasig.cas.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotNull;

import org.jasig.cas.CentralAuthenticationServiceEnt;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

public class LogoutEntController extends LogoutController {

  /** Central Authentication Service. */
  @NotNull
  private CentralAuthenticationServiceEnt centralAuthenticationService;

  protected ModelAndView handleRequestInternal(final HttpServletRequest request,
                                               final HttpServletResponse response) throws Exception {

    final String ticketGrantingTicketId = this.ticketGrantingTicketCookieGenerator
            .retrieveCookieValue(request);
    final String service = request.getParameter("service");

    // Without a TGT cookie nothing is destroyed and no cookie is cleared, but the redirect or
    // logout view is still returned.
    if (ticketGrantingTicketId != null) {
      this.centralAuthenticationService.destroyTicketGrantingTicket(ticketGrantingTicketId, request);
      this.ticketGrantingTicketCookieGenerator.removeCookie(response);
      this.warnCookieGenerator.removeCookie(response);
    }

    if (this.followServiceRedirects && service != null) {
      return new ModelAndView(new RedirectView(service));
    }

    return new ModelAndView(this.logoutView);
  }

  public void setCentralAuthenticationService(org.jasig.cas.CentralAuthenticationService centralAuthenticationService) {
    // Accepts the base interface and casts it, so passing an implementation that is not a
    // CentralAuthenticationServiceEnt throws ClassCastException here.
    this.centralAuthenticationService = (CentralAuthenticationServiceEnt) centralAuthenticationService;
  }

}
