/*
 * Handles a two-step forgotten-password flow. submitId checks that the login exists, is authorized
 * for the request's porteur and matches the typed email. For an initialised account it copies the
 * secret question onto the form; every problem is recorded in the MessageContext. submit repeats
 * the lookup and the email check, generates a new password, stores its MD5 hash in the record for
 * the person's profile, and emails the plain password using the porteur's sender details.
 */
package org.jasig.cas.web.flow.action;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.jasig.cas.util.PasswordUtils;
import org.jasig.cas.util.RequestUtils;
import org.jasig.cas.web.flow.action.reference.AbstractEntFormAction;
import org.jasig.cas.web.flow.form.MdpOubliForm;
import org.jasig.cas.web.support.WebUtils;
import org.valnorex.socle.api.annuaire.business.AutreBusiness;
import org.valnorex.socle.api.annuaire.business.EleveBusiness;
import org.valnorex.socle.api.annuaire.business.EtablissementBusiness;
import org.valnorex.socle.api.annuaire.business.PersEducNatBusiness;
import org.valnorex.socle.api.annuaire.business.PersRelationBusiness;
import org.valnorex.socle.api.annuaire.business.PersonneBusiness;
import org.valnorex.socle.api.annuaire.dto.AutreDto;
import org.valnorex.socle.api.annuaire.dto.EleveDto;
import org.valnorex.socle.api.annuaire.dto.PersEducNatDto;
import org.valnorex.socle.api.annuaire.dto.PersRelationDto;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.api.annuaire.dto.PorteurDto;
import org.valnorex.socle.api.annuaire.util.ProfilEnum;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;
import org.valnorex.socle.core.utils.CryptageUtils;
import org.valnorex.socle.core.utils.EmailMotPasseUtils;
import org.valnorex.socle.core.utils.constantes.QuestionsSecretesEnum;
import org.springframework.binding.message.MessageBuilder;
import org.springframework.binding.message.MessageContext;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * {@link AbstractEntFormAction} qui réinitialise le mot de passe d'une personne
 * et le lui transmet par email
 */
public class MdpOubliFormAction extends AbstractEntFormAction
{

  /**
   * Each business service and the mail helper are set through the setters below and used without
   * null checks.
   */
  private PersonneBusiness personneBusiness;
  private PersEducNatBusiness persEducNatBusiness;
  private PersRelationBusiness persRelationBusiness;
  private AutreBusiness autreBusiness;
  private EmailMotPasseUtils emailMotDePasseUtils;
  private EtablissementBusiness etablissementBusiness;
  private EleveBusiness eleveBusiness;

  public Event submitId(RequestContext context, MdpOubliForm mdpOubliForm,
			    MessageContext messages)
  {


    // The porteur code from the request scopes both the authorization check and the loading of the
    // full person record.
    HttpServletRequest request = WebUtils.getHttpServletRequest(context);
    String codePorteur = RequestUtils.getPorteurFormRequest(request);

    String alias = mdpOubliForm.getLogin();
    String courriel = mdpOubliForm.getCourriel();

    try
    {
      // A null result here means an unknown login, which leads to the lost.password.error.unknown
      // message.
      PersonneDto personneDto = personneBusiness
	.getInfoConnectionPersonneFromAlias(alias);

      if (personneDto != null
	  && personneBusiness.isPersonneAutoriseeSurPorteur(
							    personneDto.getPersonneId(),
							    "UT",
							    codePorteur))
      {
	// The full record, not the connection info, carries the email and secret question. It replaces
	// personneDto and is kept on the form.
	personneDto = personneBusiness.getPersonneDto(personneDto.getPersonneId(),
						      codePorteur);
	mdpOubliForm.setPersonneDto(personneDto);
   // The comparison is an exact, case-sensitive String.equals, so a stored null email always gives
   // the email error.
   if (personneDto != null && personneDto.getEmail() != null && personneDto.getEmail().equals(courriel)) {
       // Only initialised accounts get their secret question shown; otherwise the login field is
       // flagged as inactive.
       if(personneDto.isCompteInitialise()) {
           QuestionsSecretesEnum[] questionsSecretesEnums = QuestionsSecretesEnum.values();
           for (QuestionsSecretesEnum questionsSecretesEnum : questionsSecretesEnums) {
               // The stored question is an id string matched against each enum id. If no id
               // matches, the form question stays unset and no message is added.
               if(personneDto.getQuestionSecrete().equals(String.valueOf(questionsSecretesEnum.getId()))) {
                   mdpOubliForm.setQuestion(questionsSecretesEnum.getQuestion());
               }
           }
       } else {
           messages.addMessage(new MessageBuilder().error().source("login")
                   .code("lost.password.error.inactive").build());
       }
       } else {
           messages.addMessage(new MessageBuilder().error().source("courriel")
                   .code("lost.password.error.email").build());
        }
      }
      else
      {
        messages.addMessage(new MessageBuilder().error().source("login")
	    .code("lost.password.error.unknown").build());
      }


    }
    catch (ServiceTechniqueException stex)
    {
      // Service exceptions return error() without adding any message to the context.
      logger.error(stex.getMessage());
      return error();
    }
    catch (ServiceFonctionnelleException fe)
    {
      logger.error(fe.getMessage());
      return error();
    }


      // Any message in the context, whatever its severity, turns the result into error().
      return (messages.getAllMessages().length == 0) ? success() : error();
  }

  public Event submit(RequestContext context, MdpOubliForm mdpOubliForm)
  {

    // The plain password is kept only to be emailed; only its MD5 hash is written to the record.
    String password = PasswordUtils.generatePassword();
    String passwordCrypte = CryptageUtils.md5(password);
    String alias = mdpOubliForm.getLogin();



    try
    {
      PersonneDto personneDto = personneBusiness
	.getInfoConnectionPersonneFromAlias(alias);
      HttpServletRequest request = WebUtils.getHttpServletRequest(context);
      String codePorteur = RequestUtils.getPorteurFormRequest(request);


 if (personneDto != null
	  && personneBusiness.isPersonneAutoriseeSurPorteur(
							    personneDto.getPersonneId(),
							    "UT",
							    codePorteur))
      {
        PersonneDto personneComplete = personneBusiness.getPersonneDto(personneDto.getPersonneId(),
                                                                       codePorteur);
        // The email is checked again against the full record, so a mismatch returns error() before
        // anything is changed.
        if (personneComplete == null
            || personneComplete.getEmail() == null
            || !personneComplete.getEmail().equals(mdpOubliForm.getCourriel()))
        {
          return error();
        }

        // Profiles are tested in a fixed order: pupil, then staff or teacher, then parent, then
        // guest, and the first match wins. For example, a person who is both pupil and parent has
        // only the pupil record updated. A person with none of these profiles falls through to
        // error().
        if (personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ELEVE))
        {
        EleveDto eleveDto = eleveBusiness.getEleveDto(personneDto.getPersonneId());
        return updateEleveDto(eleveDto, mdpOubliForm, codePorteur, password, passwordCrypte);

        }


        if (personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_PERSONNEL)
            || personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ENSEIGNANT) )
	{
          PersEducNatDto persEducNatDto = persEducNatBusiness.getPersEducNatDto(personneDto.getPersonneId(),
                                                                                codePorteur);
          return updatePersonnelDto(persEducNatDto, mdpOubliForm, codePorteur, password, passwordCrypte);
        }

       if (personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_PARENT))
       {
         PersRelationDto persRelationDto = persRelationBusiness.getPersRelationDto(personneDto.getPersonneId());
         return updateParentDto(persRelationDto, mdpOubliForm, codePorteur, password, passwordCrypte);
       }

      if (personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_INVITE))
      {
	AutreDto autreDto = autreBusiness.getAutreDtoParId(personneDto.getPersonneId());
	return updateAutreDto(autreDto, mdpOubliForm, codePorteur, password, passwordCrypte);
      }
    }
  }
    catch (ServiceTechniqueException stex)
    {
      // Technical failures are logged at error level and functional ones at info level; both end
      // in error().
      logger.error(stex.getMessage());
    }
    catch (ServiceFonctionnelleException fe)
    {
      logger.info(fe.getMessage());
    }

    return error();
  }


    /**
     * The recipient is the form's email, which submit has already matched to the stored one. The
     * porteur supplies the sender address, the project name and the access URL in the message.
     */
    private void envoyerMail(MdpOubliForm mdpOubliForm, String codePorteur, String password) throws ServiceTechniqueException, ServiceFonctionnelleException, IOException {
        PorteurDto porteur = etablissementBusiness.getPorteurDto(codePorteur);
        emailMotDePasseUtils.envoyerMail(mdpOubliForm.getCourriel(),
                                         porteur.getEmailProjet(),
                                         porteur.getNom(),
        mdpOubliForm.getLogin(), password, porteur.getUrlAccesEnt());

    }

    /**
     * Each update helper follows the same steps: set the hash, mark the password as reinitialised,
     * persist, then send the mail. Any exception returns error(), including a mail failure that
     * happens after the new hash is already saved.
     */
    private Event updateAutreDto(AutreDto autreDto, MdpOubliForm mdpOubliForm, String codePorteur, String password, String passwordCrypte) {
      try
    {
        autreDto.setMotPasse(passwordCrypte);
        autreDto.setMotPasseReinitialise(true);
	    autreBusiness.majAutreDto(autreDto);

    envoyerMail(mdpOubliForm, codePorteur, password);
    }
    catch (Exception e)
    {
		return error();
	}
	return success();
  }


  private Event updateParentDto(PersRelationDto persRelationDto, MdpOubliForm mdpOubliForm, String codePorteur, String password, String passwordCrypte) {
      try
    {
        persRelationDto.setMotPasse(passwordCrypte);
        persRelationDto.setMotPasseReinitialise(true);
	    persRelationBusiness.majPersRelationDto(persRelationDto);

    envoyerMail(mdpOubliForm, codePorteur, password);
    }
    catch (Exception e)
    {
		return error();
	}
	return success();
  }


  private Event updatePersonnelDto(PersEducNatDto persEducNatDto, MdpOubliForm mdpOubliForm, String codePorteur, String password, String passwordCrypte) {
      try
    {
        persEducNatDto.setMotPasse(passwordCrypte);
        persEducNatDto.setMotPasseReinitialise(true);
	    persEducNatBusiness.majPersEducNatDto(persEducNatDto);

    envoyerMail(mdpOubliForm, codePorteur, password);
    }
    catch (Exception e)
    {
		return error();
	}
	return success();
  }


  private Event updateEleveDto(EleveDto eleveDto, MdpOubliForm mdpOubliForm, String codePorteur, String password, String passwordCrypte) {
      try
    {
        eleveDto.setMotPasse(passwordCrypte);
        eleveDto.setMotPasseReinitialise(true);
	    eleveBusiness.majEleveDto(eleveDto);
        envoyerMail(mdpOubliForm, codePorteur, password);
    }
    catch (Exception e)
    {
		return error();
	}
	return success();
  }

  public PersonneBusiness getPersonneBusiness()
  {
    return personneBusiness;
  }

  public void setPersonneBusiness(PersonneBusiness personneBusiness)
  {
    this.personneBusiness = personneBusiness;
  }

  public PersEducNatBusiness getPersEducNatBusiness()
  {
    return persEducNatBusiness;
  }

  public void setPersEducNatBusiness(PersEducNatBusiness persEducNatBusiness)
  {
    this.persEducNatBusiness = persEducNatBusiness;
  }

  public PersRelationBusiness getPersRelationBusiness()
  {
    return persRelationBusiness;
  }

  public void setPersRelationBusiness(PersRelationBusiness persRelationBusiness)
  {
    this.persRelationBusiness = persRelationBusiness;
  }

  public AutreBusiness getAutreBusiness()
  {
    return autreBusiness;
  }

  public void setAutreBusiness(AutreBusiness autreBusiness)
  {
    this.autreBusiness = autreBusiness;
  }


  public EmailMotPasseUtils getEmailMotDePasseUtils()
  {
    return emailMotDePasseUtils;
  }

  public void setEmailMotDePasseUtils(EmailMotPasseUtils emailMotDePasseUtils)
  {
    this.emailMotDePasseUtils = emailMotDePasseUtils;
  }

  public EtablissementBusiness getEtablissementBusiness()
  {
    return etablissementBusiness;
  }

  public void setEtablissementBusiness(EtablissementBusiness etablissementBusiness)
  {
    this.etablissementBusiness = etablissementBusiness;
  }


  public EleveBusiness getEleveBusiness()
  {
    return eleveBusiness;
  }

  public void setEleveBusiness(EleveBusiness eleveBusiness)
  {
    this.eleveBusiness = eleveBusiness;
  }
}
