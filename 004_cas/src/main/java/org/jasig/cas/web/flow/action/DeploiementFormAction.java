/*
 * Records the establishment a person connects to during deployment, from a web flow form carrying
 * a UAI. Both submit methods follow the same path: strip a prefix from the credentials' username
 * to get an alias, resolve the person from that alias, and resolve the establishment from the UAI.
 * They then ask the portal business to store that establishment as the person's connection
 * establishment. The federated variant also rewrites the username as "SHIBBOLETH_deploi." plus the
 * alias and creates a ticket-granting ticket from it. Business and ticket exceptions are logged
 * and turned into an error event, while other exceptions propagate.
 */
package org.jasig.cas.web.flow.action;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;

import org.jasig.cas.CentralAuthenticationServiceEnt;
import org.jasig.cas.authentication.principal.Credentials;
import org.jasig.cas.authentication.principal.UsernamePasswordCredentials;
import org.jasig.cas.ticket.TicketException;
import org.jasig.cas.web.flow.action.reference.AbstractEntFormAction;
import org.jasig.cas.web.flow.form.DeploiementForm;
import org.jasig.cas.web.support.WebUtils;
import org.valnorex.socle.api.annuaire.business.EtablissementBusiness;
import org.valnorex.socle.api.annuaire.business.PersonneBusiness;
import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.api.portail.business.AdministrateurPortailBusiness;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * Action parametrée pour le web flow de connexion. Les form action de la page
 * de déploiement utilisent une action du web flow spécialisé pour cette action
 */
public class DeploiementFormAction extends AbstractEntFormAction {

    /**
     * Used only by submitFederationId to create the ticket-granting ticket; submit never reads it.
     */
    @NotNull
    private CentralAuthenticationServiceEnt centralAuthenticationService;

    /**
     * Turns the form's UAI into an establishment whose id, not the UAI, is passed to the portal
     * update.
     */
    private EtablissementBusiness etablissementBusiness;

    private AdministrateurPortailBusiness administrateurPortailBusiness;

    /**
     * Both methods use it to resolve the stripped alias into the person whose id goes to the
     * portal update.
     */
    private PersonneBusiness personneBusiness;

    /**
     * Met à jour l'établissement de connexion de la personne. ATTENTION à bien positionner le nom de la méthode
     * dans l'action du composant de la JSP
     */

    public final Event submit(RequestContext requestContext,
                              DeploiementForm deploiementForm,
                              Credentials credentials) {
        Event event;
        try {
            logger.debug(new StringBuilder("uai [").append(deploiementForm.getUai()).append("]").toString());

            // The credentials must be UsernamePasswordCredentials; any other type throws
            // ClassCastException, which neither catch block handles.
            UsernamePasswordCredentials usernamePasswordCredentials = (UsernamePasswordCredentials) credentials;

            // reconstruction du login
            String alias = usernamePasswordCredentials.getUsername().substring("deploi.".length());
            // The alias is the username minus the seven characters of "deploi.", so "deploi.x42"
            // gives "x42"; the prefix itself is not checked, and a username shorter than seven
            // characters throws StringIndexOutOfBoundsException, which is not caught.
            PersonneDto personneDto = personneBusiness.getInfoConnectionPersonneFromAlias(alias);

            EtablissementDto etablissementDto = etablissementBusiness.getEtablissementDto(deploiementForm.getUai());
            // mise à jour du portail
            administrateurPortailBusiness.majEtablissementConnexion(personneDto.getPersonneId(), etablissementDto.getEtablissementId());

            // Reached only when both lookups and the portal update returned without a business
            // exception.
            event = success();
        } catch (ServiceTechniqueException e) {
            logger.error(e.getMessage());
            event = error();
        } catch (ServiceFonctionnelleException e) {
            logger.error(e.getMessage());
            event = error();
        }
        // No message is added to a message context on error, so the view receives only the error
        // event with no explanation.
        return event;
    }

    /**
     * A utiliser pour la connexion en federatif.
     */
    public final Event submitFederationId(RequestContext requestContext,
                              DeploiementForm deploiementForm,
                              Credentials credentials) {
        Event event;
        try {
            logger.debug(new StringBuilder("uai [").append(deploiementForm.getUai()).append("]").toString());

            UsernamePasswordCredentials usernamePasswordCredentials = (UsernamePasswordCredentials) credentials;

            // reconstruction du login
            String alias = usernamePasswordCredentials.getUsername();
            logger.debug(new StringBuilder("usernamePasswordCredentials.username [").append(alias).append("]").toString());

            //on supprime le prefixe SHIBBOLETH_
            alias = alias.substring("SHIBBOLETH_".length());
            // "SHIBBOLETH_" is eleven characters, so "SHIBBOLETH_x42" gives "x42"; as in submit,
            // the prefix is cut without being checked.
            logger.debug(new StringBuilder("reconstruction alias [").append(alias).append("]").toString());

            PersonneDto personneDto = personneBusiness.getInfoConnectionPersonneFromAlias(alias);

            EtablissementDto etablissementDto = etablissementBusiness.getEtablissementDto(deploiementForm.getUai());
            // mise à jour du portail
            administrateurPortailBusiness.majEtablissementConnexion(personneDto.getPersonneId(), etablissementDto.getEtablissementId());

            // modification du username du credential mais en SHIBBOLETH_deploi.[alias]
            usernamePasswordCredentials.setUsername(new StringBuilder("SHIBBOLETH_deploi.").append(alias).toString());
            // The credentials object is changed in place, so the caller's credentials now carry
            // "SHIBBOLETH_deploi.x42", and the ticket below is created for that name.
            logger.debug(new StringBuilder("usernamePasswordCredentials.username for federated deploiement [").append(usernamePasswordCredentials.getUsername()).append("]").toString());

            // creation d'un ticket sur la base du login complet
            HttpServletRequest httpServletRequest = WebUtils.getHttpServletRequest(requestContext);
            // The ticket is placed in request scope for the following flow steps and is built from
            // the same credentials object rewritten above.
            WebUtils.putTicketGrantingTicketInRequestScope(requestContext,
                    centralAuthenticationService.createTicketGrantingTicket(credentials, httpServletRequest));
            event = success();
        } catch (ServiceTechniqueException e) {
            logger.error(e.getMessage());
            event = error();
        } catch (ServiceFonctionnelleException e) {
            logger.error(e.getMessage());
            event = error();
        } catch (TicketException e) {
            // A ticket failure yields error, but the portal update made earlier in this method is
            // not undone.
            logger.error(e.getMessage());
            event = error();
        }
        return event;
    }

    // paramètres injectés par spring

    public void setEtablissementBusiness(EtablissementBusiness etablissementBusiness) {
        this.etablissementBusiness = etablissementBusiness;
    }

    public void setAdministrateurPortailBusiness(AdministrateurPortailBusiness administrateurPortailBusiness) {
        this.administrateurPortailBusiness = administrateurPortailBusiness;
    }

    public void setPersonneBusiness(PersonneBusiness personneBusiness) {
        this.personneBusiness = personneBusiness;
    }

    /**
     * If this is never set, submitFederationId throws an uncaught NullPointerException when
     * creating the ticket, after the portal update has already run.
     */
    public void setCentralAuthenticationService(CentralAuthenticationServiceEnt centralAuthenticationService) {
        this.centralAuthenticationService = centralAuthenticationService;
    }
}
