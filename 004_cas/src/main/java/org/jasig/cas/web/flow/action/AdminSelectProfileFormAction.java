package org.jasig.cas.web.flow.action;

import com.sun.istack.NotNull;

import javax.servlet.http.HttpServletRequest;

import org.jasig.cas.CentralAuthenticationServiceEnt;
import org.jasig.cas.authentication.principal.UsernamePasswordCredentials;
import org.jasig.cas.util.RequestUtils;
import org.jasig.cas.web.flow.action.reference.AbstractEntFormAction;
import org.jasig.cas.web.flow.form.AdminSelectProfileForm;
import org.jasig.cas.web.support.WebUtils;
import org.valnorex.socle.api.annuaire.business.PersonneBusiness;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;
import org.springframework.binding.message.MessageBuilder;
import org.springframework.binding.message.MessageContext;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * Une classe d'action permettant de terminer le Web Flow de connexion administrateur.
 * <p/>
 *
 * Cette classe prend en paramètre le login recherché et la clé de l'action permettant d'identifier l'action
 * en tant qu'admoinistrateur ou bien en tant que collaborateur.
 * La méthode va chercher la personne dans l'annuaire puis lui créer un ticket.
 */
public class AdminSelectProfileFormAction extends AbstractEntFormAction {

    @NotNull
    private CentralAuthenticationServiceEnt centralAuthenticationService;

    private PersonneBusiness personneBusiness;

    private final String YES = "yes";


    /**
     * Permet de produire un ticket pour un administrateur dans le cas ou le login recherché correspond à une UT.
     *
     * cf javadoc de la classe
     */
    public final Event submit(RequestContext requestContext,
                              AdminSelectProfileForm adminSelectProfileForm,
                              MessageContext messageContext) {

        Event event;
        logger.debug("AdminSelectProfileViaFormAction - submit");
        try {
            String formLogin = adminSelectProfileForm.getLogin();
            logger.debug(new StringBuilder("form.login [").append(formLogin).append("]").toString());

            Event currentEvent = requestContext.getCurrentEvent();
            boolean isAdminSelected = YES.equals(currentEvent.getId());
            HttpServletRequest httpServletRequest = WebUtils.getHttpServletRequest(requestContext);

            String codePorteurStr = RequestUtils.getPorteurFormRequest(httpServletRequest);

            StringBuilder loginFederation = new StringBuilder();
            if (formLogin.startsWith("UT")) {
                // cas d'un utlisateur local
                Long personneId = Long.parseLong(formLogin.substring("UT".length()));
                PersonneDto personneDto = personneBusiness.getPersonneDto(personneId, codePorteurStr);

                if (isAdminSelected) {
                    loginFederation.append("admin.");
                }
                loginFederation.append(personneDto.getLogin());

            } else if (formLogin.startsWith("SHIBBOLETH_") && isAdminSelected) {
                // cas d'un utlisateur federe, on le transforme en admin federe
                loginFederation.append("SHIBBOLETH_");
                loginFederation.append("admin.");
                loginFederation.append(formLogin.substring("SHIBBOLETH_".length()));
            } else {
                loginFederation.append(formLogin);

            }

            logger.debug(new StringBuilder("loginFederation [").append(loginFederation.toString()).append("]").toString());

            // creation d'un ticket sur la base du login complet
            UsernamePasswordCredentials usernamePasswordCredentials = new UsernamePasswordCredentials();
            usernamePasswordCredentials.setUsername(loginFederation.toString());
            WebUtils.putTicketGrantingTicketInRequestScope(requestContext,
                    centralAuthenticationService.createTicketGrantingTicket(usernamePasswordCredentials, httpServletRequest));

            event = success();
        } catch (ServiceTechniqueException e) {
            logger.error(e.getMessage());
            messageContext.addMessage(new MessageBuilder().error().code("application.error.global").build());
            event = error();
        } catch (ServiceFonctionnelleException e) {
            logger.error(e.getMessage());
            messageContext.addMessage(new MessageBuilder().error().code("application.error.global").build());
            event = error();
        } catch (Exception e) {
            messageContext.addMessage(new MessageBuilder().error().code("application.error.global").build());
            logger.error(e.getMessage());
            event = error();
        }
        return event;
    }

    public void setPersonneBusiness(PersonneBusiness personneBusiness) {
        this.personneBusiness = personneBusiness;
    }

    public void setCentralAuthenticationService(CentralAuthenticationServiceEnt centralAuthenticationService) {
        this.centralAuthenticationService = centralAuthenticationService;
    }
}
