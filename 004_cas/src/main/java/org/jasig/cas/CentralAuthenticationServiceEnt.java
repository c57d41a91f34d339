package org.jasig.cas;

import javax.servlet.http.HttpServletRequest;

import org.jasig.cas.authentication.principal.Credentials;
import org.jasig.cas.authentication.principal.Service;
import org.jasig.cas.ticket.TicketException;

/**
 * Service CAS de l'ENT : les opérations sur les tickets tiennent compte du porteur de la requête
 * (en-tête ENT_PORTEUR, cf. {@link org.jasig.cas.util.RequestUtils}).
 */
public interface CentralAuthenticationServiceEnt extends CentralAuthenticationService {

    /**
     * Authentifie les identifiants sur le porteur de la requête et crée un ticket TGT.
     *
     * @param credentials identifiants soumis
     * @param request requête HTTP (porteur)
     * @return l'identifiant du TGT
     * @throws TicketException si l'authentification ou la création échoue
     */
    String createTicketGrantingTicket(Credentials credentials, HttpServletRequest request) throws TicketException;

    /**
     * Délivre un ticket de service (ou de proxy) pour un TGT (ou PGT).
     *
     * @param ticketGrantingTicketId identifiant du TGT ou du PGT
     * @param service service cible
     * @param request requête HTTP (porteur)
     * @return l'identifiant du ticket de service
     * @throws TicketException si le ticket est invalide ou le service non autorisé
     */
    String grantServiceTicket(String ticketGrantingTicketId, Service service, HttpServletRequest request) throws TicketException;

    /**
     * Détruit un TGT (déconnexion).
     *
     * @param ticketGrantingTicketId identifiant du TGT
     * @param request requête HTTP (porteur)
     */
    void destroyTicketGrantingTicket(String ticketGrantingTicketId, HttpServletRequest request);
}
