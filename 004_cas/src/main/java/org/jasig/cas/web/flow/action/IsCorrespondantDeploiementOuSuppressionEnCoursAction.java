package org.jasig.cas.web.flow.action;

import javax.servlet.http.HttpServletRequest;

import org.jasig.cas.authentication.principal.Credentials;
import org.jasig.cas.authentication.principal.UsernamePasswordCredentials;
import org.jasig.cas.util.ConstantesCasServer;
import org.jasig.cas.util.RequestUtils;
import org.jasig.cas.web.flow.action.reference.AbstractEntFormAction;
import org.jasig.cas.web.support.WebUtils;
import org.valnorex.socle.api.annuaire.business.PersonneBusiness;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;
import org.valnorex.socle.core.utils.CryptageUtils;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * {@link AbstractEntFormAction} qui permet de tester si le login
 * désigne à un agent de déploiement ou à un utilisateur détruit
 */
public class IsCorrespondantDeploiementOuSuppressionEnCoursAction extends
                AbstractEntFormAction
{

  private PersonneBusiness personneBusiness;

  public final Event submit(RequestContext context, Credentials credentials)
      throws Exception
  {
    UsernamePasswordCredentials userPasswordCredentials = (UsernamePasswordCredentials) credentials;
    String username = userPasswordCredentials.getUsername();

    // transformation des logins de la forme
    // deploi. ou admin. en uid

    String alias = username;
    String userType = "UT";

    if (username.startsWith("deploi."))
    {
      alias = username.substring("deploi.".length());
      userType = "CD";
    }
    else if (username.startsWith("admin."))
    {
      alias = username.substring("admin.".length());
      userType = "AL";
    }

    logger.debug(String.format("alias [%s] userType [%s]", alias, userType));

    try
    {
      PersonneDto personneDto = personneBusiness
          .getInfoConnectionPersonneFromAlias(alias);

      HttpServletRequest request = WebUtils.getHttpServletRequest(context);
      String codePorteur = RequestUtils.getPorteurFormRequest(request);

      // pour les personnes ayant des logins de la forme
      // admin.*, les redirections changent

      if ("AL".equals(userType))
      {
        // neutralise les utilisateurs admin.* :
        // on ne souhaite pas faire les tests
        logger
            .debug("utilisateur admin.* n'est pas concerne par ce teste");
        return no();
      }

      // Pour une personne ayant une authentification "deploi"...
      if ("CD".equals(userType))
      {
        String password = CryptageUtils.md5(
            userPasswordCredentials.getPassword());

        if (personneDto == null
            || !(password.equals(personneDto.getMotPasse()))
            || (!personneBusiness.isPersonneAutoriseeSurPorteur(
            personneDto.getPersonneId(),
            userType,
            codePorteur)))
        {
          logger.debug("utilisateur non trouve ou login/mdp incorrect");
          return no();
        }

        String providedLoginTicket = WebUtils.getLoginTicketFromRequest(
            context);
        context.getRequestScope()
            .put("loginTicket", providedLoginTicket);
        return deploying();
      }

      // utilisateurs autres que deploi en cours
      // le code ci-aprés gère le cas de destructions d'utilisateurs
      if (personneDto != null)
      {
        String personneDtoMotPasse = personneDto.getMotPasse();
        personneDto = personneBusiness.getPersonneDto(personneDto.getPersonneId(),
            codePorteur);
        UsernamePasswordCredentials customCredentials = (UsernamePasswordCredentials) credentials;

        String customCredentialsPassword = customCredentials.getPassword();

        // si le 'motPasse' stocké fait 24 caractères, il est haché :
        // le mot de passe saisi doit alors être haché en MD5
        // avant la comparaison

        String password = (personneDtoMotPasse.length() == ConstantesCasServer.LONGUEUR_MD5)? CryptageUtils
            .md5(customCredentialsPassword)
            : customCredentialsPassword;

        if (personneDto != null
            && password.equals(personneDtoMotPasse))
        {
          if (personneDto.getDateSuppression() != null)
          {
            String providedLoginTicket = WebUtils
                .getLoginTicketFromRequest(context);
            context.getRequestScope()
                .put("loginTicket", providedLoginTicket);
            return deleting();
          }
        }

      }//end if personneDto
      logger.debug("utilisateur non trouve ou login/mdp incorrect");
      return no();
    }
    catch (ServiceTechniqueException e)
    {
      logger.error(e.getMessage());
      return no();
    }
    catch (ServiceFonctionnelleException fe)
    {
      logger.error(fe.getMessage());
      return no();
    }
  }

  private Event deploying()
  {
    return result("deploying");
  }

  private Event deleting()
  {
    return result("deleting");
  }

  public void setPersonneBusiness(PersonneBusiness personneBusiness)
  {
    this.personneBusiness = personneBusiness;
  }


}
