/*
 * Removes expired tickets from the ticket registry in two passes. The first pass collects every
 * expired ticket from getTickets. The second pass handles each collected ticket: for a
 * ticket-granting ticket, it records the end of the connection through ConnexionBusiness and then
 * deletes the ticket by id. The issuer string appears only in the start and finish log lines.
 */
package org.jasig.cas.ticket.registry.support;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.jasig.cas.ticket.Ticket;
import org.jasig.cas.ticket.TicketGrantingTicket;
import org.jasig.cas.ticket.registry.RegistryCleaner;
import org.jasig.cas.ticket.registry.TicketRegistry;
import org.jasig.cas.util.ConstantesCasServer;
import org.valnorex.socle.api.annuaire.business.ConnexionBusiness;
import org.valnorex.socle.api.annuaire.dto.ConnexionDto;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clean the Ticket Registry of expired Service Tickets and Ticket Granting Tickets.
 *
 */
public class TicketRegistryCleaner implements RegistryCleaner {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    @NotNull
    private TicketRegistry ticketRegistry;

    /** Injected connexionBusiness */
    private ConnexionBusiness connexionBusiness;

    /**
     * Used only for logging, so it may be null without affecting cleaning.
     */
    private String issuer;

    public void clean() {
        // Expired tickets are gathered before any deletion so that the registry is not changed
        // while its ticket collection is being iterated.
        final List<Ticket> ticketsToRemove = new ArrayList<Ticket>();

        log.info("Starting cleaning of expired tickets from ticket registry at ["
                + new Date() + "] issued by [" + this.issuer + "]");

        final Collection<Ticket> ticketsInCache = this.ticketRegistry
                .getTickets();
        for (final Ticket ticket : ticketsInCache) {
            if (ticket.isExpired()) {
                ticketsToRemove.add(ticket);
            }
        }

        log.info(ticketsToRemove.size()
                + " found to be removed.  Removing now.");

        // suppression des tickets en cache
        for (final Ticket ticket : ticketsToRemove) {
            // Only ticket-granting tickets update the connection record; other expired tickets are
            // only deleted.
            if (ticket instanceof TicketGrantingTicket) {
	            try {
	                //remise à jour du nombre des connexions en base
	                final String principalId = ((TicketGrantingTicket) ticket).getAuthentication().getPrincipal().getId();
	                // The type prefix is stripped, and the rest must parse as a Long; otherwise
	                // the exception is caught below and only logged.
	                final String userId = principalId.substring(ConstantesCasServer.LONGUEUR_USERTYPE);
	                final ConnexionDto connexionDto = new ConnexionDto();
	                connexionDto.setPersonneId(new Long(userId));
	                // The end date is the cleanup time, not the moment the ticket expired.
	                connexionDto.setDateFin(new Date());
	                connexionBusiness.majConnexionDto(connexionDto);
	            } catch (Exception e) {
	                log.warn("Erreur mise \ufffd jour nombre des connexions en base !");
	                log.warn(e.getMessage());
	            }
            }

            // Deletion sits outside the try, so every expired ticket is deleted whether or not its
            // connection update succeeded.
            this.ticketRegistry.deleteTicket(ticket.getId());
        }

        log.info("Finished cleaning of expired tickets from ticket registry at ["
                + new Date() + "] issued by [" + this.issuer + "]");
    }

    public void setTicketRegistry(final TicketRegistry ticketRegistry) {
        this.ticketRegistry = ticketRegistry;
    }

	/**
	 * @param connexionBusiness
	 *            the connexionBusiness to set
	 */
	public void setConnexionBusiness(ConnexionBusiness connexionBusiness) {
		this.connexionBusiness = connexionBusiness;
	}

    public void setIssuer(final String issuer) {
        this.issuer = issuer;
    }
}
