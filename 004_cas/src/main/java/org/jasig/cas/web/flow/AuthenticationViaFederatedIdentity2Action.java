/*
 * Web Flow action that authenticates a user from federated identity values. validateVector tries
 * the configured vectors in list order, filling each from a request header or from configuration
 * in mock mode, and stops at the first that yields a person. For that person it checks the
 * administrator and deployment-correspondent rules and suspension, then rewrites the credential
 * username to "SHIBBOLETH_" plus the alias. It returns the "deploy", "profile" or "success" event,
 * the last after a ticket-granting ticket is put in request scope, or "error". The credentials
 * object passed in is changed in place and must be a UsernamePasswordCredentials.
 */
package org.jasig.cas.web.flow;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.jasig.cas.CentralAuthenticationServiceEnt;
import org.jasig.cas.authentication.federated.identity.vector.reference.FederatedIdentityVector;
import org.jasig.cas.authentication.principal.Credentials;
import org.jasig.cas.authentication.principal.UsernamePasswordCredentials;
import org.jasig.cas.ticket.TicketException;
import org.jasig.cas.util.RequestUtils;
import org.jasig.cas.web.support.WebUtils;
import org.valnorex.socle.api.annuaire.business.PersonneBusiness;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.api.annuaire.util.ProfilEnum;
import org.valnorex.socle.core.utils.config.ConfigAppli;
import org.springframework.binding.message.MessageBuilder;
import org.springframework.binding.message.MessageContext;
import org.springframework.webflow.action.MultiAction;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * Gestion de l'authentification via la fédération d'identités académiques (Shibboleth).
 * Deux étapes :
 * 1) identification de la personne à partir des vecteurs d'identité
 * 2) création du ticket d'authentification
 */
public class AuthenticationViaFederatedIdentity2Action extends MultiAction {

  @NotNull
  private CentralAuthenticationServiceEnt centralAuthenticationService;
  
  private PersonneBusiness personneBusiness;

  public ConfigAppli configAppli;

  /**
   * Order matters: validateVector stops at the first vector whose validate() returns a person. An
   * empty list always leads to the access error.
   */
  private List<FederatedIdentityVector> federatedIdentityVectorList;

  public Event validateVector(
      final RequestContext context, MessageContext messageContext, final Credentials credentials)
      throws Exception {
    final HttpServletRequest request = WebUtils.getHttpServletRequest(context);
    String codePorteurStr = RequestUtils.getPorteurFormRequest(request);

    logger.info("codePorteurStr ["+ codePorteurStr + "]");

    // Détermination du vecteur
    PersonneDto personneDto = null;
    for (FederatedIdentityVector federatedIdentityVector : federatedIdentityVectorList) {
      // Read on every pass; in mock mode each vector gets the same configured value, and its
      // carrier code is not set.
      boolean isMockFED = Boolean.parseBoolean(configAppli.getProprieteStr("MOCK_FED"));
      if(isMockFED) {
        String mockedVector = configAppli.getProprieteStr("MOCK_FED_VECTOR");
        logger.debug("mockedVector ["+ mockedVector + "]");
        federatedIdentityVector.setValeur(mockedVector);
      } else {
        // Lecture du vecteur dans l'en-tête de la requête
        federatedIdentityVector.setValeur(request.getHeader(federatedIdentityVector.getNom()));
        // The carrier code is set only on this header path, not in mock mode.
        federatedIdentityVector.setCodePorteur(codePorteurStr);
        // Multi-valued headers keep only the part before the first separator; split takes a regex,
        // so "a;b" with separator ";" becomes "a". A missing header leaves the value null and
        // skips this step.
        if(federatedIdentityVector.isMultiValue() && StringUtils.isNotEmpty(federatedIdentityVector.getSeparateur()) && federatedIdentityVector.getValeur() != null) {
          String frEduVecteurSeparateur = federatedIdentityVector.getSeparateur();
          federatedIdentityVector.setValeur(federatedIdentityVector.getValeur().split(frEduVecteurSeparateur)[0]);
        }
      }


      // The first non-null result ends the loop, so later vectors are neither read nor validated.
      personneDto = federatedIdentityVector.validate();
      if (personneDto != null) {
        break;
      }
    }

    boolean autoriseViaShib = personneDto != null;
    boolean isCorrespondantDeploiement = false;
    if (autoriseViaShib) {

      if(personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_UTILISATEUR_ADMINISTRATEUR)) {

        logger.info("profil correspondant deploiement");
        // For administrator-profile users the flag is recomputed from the "CD" authorization on
        // the carrier. That value is then used only in the loop below to decide
        // isCorrespondantDeploiement.
        autoriseViaShib = personneBusiness.isPersonneAutoriseeSurPorteur(personneDto.getPersonneId(), "CD", codePorteurStr);

        List<PersonneDto> correspondantPersonneDtoList = personneBusiness.getCorrespondantDeploiementListParPorteur(codePorteurStr);
        for(PersonneDto correspondant : correspondantPersonneDtoList) {
          // compareTo of zero means the same person id; the user must also be "CD"-authorized to
          // count as a correspondent.
          if(autoriseViaShib && personneDto.getPersonneId().compareTo(correspondant.getPersonneId()) == 0) {
            logger.info("isCorrespondantDeploiement");
            isCorrespondantDeploiement = true;
            break;
          }
        }

      }

      // redéfinition du nom utilisateur de façon standard
      if(personneDto.getDateSuspension() == null) {
        // Only accounts with no suspension date get past this check. The cast fails with
        // ClassCastException for other credential types. For example, alias "abc" gives username
        // "SHIBBOLETH_abc".
        UsernamePasswordCredentials usernamePasswordCredentials =
                (UsernamePasswordCredentials) credentials;
        String loginFederation = "SHIBBOLETH_";
        loginFederation += personneDto.getAlias();
        logger.debug("loginFederation ["+ loginFederation + "]");
        usernamePasswordCredentials.setUsername(loginFederation);


        logger.debug("usernamePasswordCredentials.username ["+ usernamePasswordCredentials.getUsername() + "]");
        logger.debug("usernamePasswordCredentials.password [****]");

        // Precedence is deploy, then local-administrator profile, then ticket creation; the first
        // two return without creating a ticket.
        if(isCorrespondantDeploiement) {
          logger.debug("isCorrespondantDeploiement");
          return deploy();
        }

        try{
          // Recherche ADML
          if(personneBusiness.isAdministrateurLocal(personneDto.getPersonneId(), codePorteurStr)) {
            logger.info("profil administrateur disponible");
            return profile();
          }
        } catch(org.valnorex.socle.core.utils.exception.Exception e) {
          // This path returns error without adding the access message that the other failure paths
          // add.
          logger.error("erreur de verification ADML");
          logger.error(e.toString());
          return error();
        }


        try {
          // On crée le ticket
          WebUtils.putTicketGrantingTicketInRequestScope(context,
                  this.centralAuthenticationService.createTicketGrantingTicket(credentials, request));

          return success();
        } catch (final TicketException e) {
          logger.error(e.getMessage(), e);
          // Restores the plain alias by stripping the prefix, so "SHIBBOLETH_abc" becomes "abc",
          // before falling through to the access error.
          usernamePasswordCredentials.setUsername(loginFederation.substring("SHIBBOLETH_".length()));
        }

      } else {
        logger.error("compte suspendu ou supprime");
      }


    } else {
      logger.error("aucun profil autorise via SHIB trouve");
    }


    // Reached after no vector matched, a suspended account or a failed ticket creation.
    messageContext.addMessage(new MessageBuilder().error().code("ent.porteur.error.access").build());
    return error();
  }

  /**
   * The "profile" and "deploy" event ids must match transitions defined in the flow.
   */
  private Event profile() {
    return result("profile");
  }

  private Event deploy() {
    return result("deploy");
  }

  /**
   * @param personneBusiness the personneBusiness to set
   */
  public void setPersonneBusiness(
      PersonneBusiness personneBusiness) {
    this.personneBusiness = personneBusiness;
  }

  /**
   * @param centralAuthenticationService the centralAuthenticationService to set
   */
  public void setCentralAuthenticationService(
      CentralAuthenticationServiceEnt centralAuthenticationService) {
    this.centralAuthenticationService = centralAuthenticationService;
  }


  /**
   * @param federatedIdentityVectorList the federatedIdentityVectorList to set
   */
  public void setFederatedIdentityVectorList(
      List<FederatedIdentityVector> federatedIdentityVectorList) {
    this.federatedIdentityVectorList = federatedIdentityVectorList;
  }

  /**
   * @param configAppli the configAppli to set
   */
  public void setConfigAppli(ConfigAppli configAppli) {
	  this.configAppli = configAppli;
  }
}
