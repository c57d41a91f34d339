/*
 * Authenticates a user from one of four identity headers set in front of the web flow, then
 * resolves that header to a person in the directory. It checks that the person is allowed on the
 * porteur taken from the request and issues a ticket granting ticket under a prefixed login.
 * validateVector runs in two passes over the same header tests. The first pass recognises the
 * vector and finds a PersonneDto; the second pass repeats the tests in the same order to choose
 * the authorisation rule for that vector. The outcome is a success, "deploy", "profile" or error
 * event for the flow, and the injected business services and ConfigAppli are shared by every call.
 */
package org.jasig.cas.web.flow;

import java.text.Collator;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;

import org.jasig.cas.CentralAuthenticationServiceEnt;
import org.jasig.cas.authentication.principal.Credentials;
import org.jasig.cas.authentication.principal.UsernamePasswordCredentials;
import org.jasig.cas.ticket.TicketException;
import org.jasig.cas.util.RequestUtils;
import org.jasig.cas.util.StringUtil;
import org.jasig.cas.web.support.WebUtils;
import org.valnorex.socle.api.annuaire.business.EleveBusiness;
import org.valnorex.socle.api.annuaire.business.EtablissementBusiness;
import org.valnorex.socle.api.annuaire.business.PersRelationBusiness;
import org.valnorex.socle.api.annuaire.business.PersonneBusiness;
import org.valnorex.socle.api.annuaire.business.ReferentielBusiness;
import org.valnorex.socle.api.annuaire.dto.AcademieDto;
import org.valnorex.socle.api.annuaire.dto.EleveDto;
import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.api.annuaire.dto.PersRelationDto;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.api.annuaire.dto.RelPersonneProfilDto;
import org.valnorex.socle.api.annuaire.util.ProfilEnum;
import org.valnorex.socle.core.utils.config.ConfigAppli;
import org.springframework.binding.message.MessageBuilder;
import org.springframework.binding.message.MessageContext;
import org.springframework.webflow.action.MultiAction;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * Classe ent (spécifique). Authentication via un vecteur shibboleth
 * (FrEduVecteur, ctemail, ENTPersonJointure ou ENTPersonID). Le login du ticket
 * est l'alias de la personne préfixé par "SHIBBOLETH_".
 * Lorsqu'il est utilisé un vecteur qui n'est pas le FrEduVecteur la procédure
 * est différente.
 */
public class AuthenticationViaFederatedIdentityAction extends MultiAction {

  /**
   * Classe de controle de creation de ticket
   */
  @NotNull
  private CentralAuthenticationServiceEnt centralAuthenticationService;

  /**
   * etablissementBusiness
   */
  private EtablissementBusiness etablissementBusiness;

  /**
   * personneBusiness
   */
  private PersonneBusiness personneBusiness;

  /**
   * eleveBusiness
   */
  private EleveBusiness eleveBusiness;

  /**
   * PersRelation
   */
  private PersRelationBusiness persRelationBusiness;

  /**
   * referentielBusiness
   */
  private ReferentielBusiness referentielBusiness;

  /**
   * configAppli
   */
  private ConfigAppli configAppli;

   /**
    * Pads the agricultural academy id to at least three digits before it is appended to the
    * ENTPersonJointure value, so id 7 becomes "007".
    */
   private final String DECIMAL_PATTERN = "000";

  /**
   * Charset used to re-decode the first name taken from the FrEduVecteur.
   */
  private final String UTF8 = "UTF-8";


  /**
   * Returns success once a ticket granting ticket is in request scope, "deploy" for a deployment
   * correspondent, and "profile" for a local administrator. Otherwise it returns error, after
   * adding "ent.porteur.error.vecteur" when the headers are not exactly one, or
   * "ent.porteur.error.access" for most other failures. The parent-not-found and ADML-check
   * failures return error without adding a message. The credentials must be a
   * UsernamePasswordCredentials, because they are cast and their username is rewritten in place.
   */
  public Event validateVector(RequestContext context,
                              MessageContext messageContext,
                              Credentials credentials) throws Exception {

    HttpServletRequest request = WebUtils.getHttpServletRequest(context);

    // personne identifié pour validation
    PersonneDto personneDto = null;
    // These four values are filled only by the FrEduVecteur branch and read again in its
    // authorisation pass.
    String profilStr = "";
    String frEduVecteurNom = "";
    String frEduVecteurPrenom = "";
    Long frEduVecteurIdSconet = null;

    // Set only for FrEduVecteur, and always non-null by the time a person is found through that
    // vector, because the student lookup requires it.
    EtablissementDto etablissementDto = null;

    DecimalFormat df = new DecimalFormat(DECIMAL_PATTERN);

    
    // à vrai si l'utilisateur est autorisé via Shibboleth
    boolean autoriseViaShib = false;

    // a vrai si l'utilisateur est correspondant de déploiement du porteur
    boolean isCorrespondantDeploiement = false;

    // A missing header gives null, which is kept in the list below like any other empty value.
    String frEduVecteurHeader = request.getHeader("FrEduVecteur");
    String ctemailHeader = request.getHeader("ctemail");
    String entPersonJointureHeader = request.getHeader("ENTPersonJointure");
    String entPersonIdHeader = request.getHeader("ENTPersonID");

    List<String> vecteurs = new ArrayList<String>();
    vecteurs.add(frEduVecteurHeader);
    vecteurs.add(ctemailHeader);
    vecteurs.add(entPersonJointureHeader);
    vecteurs.add(entPersonIdHeader);

    // Il doit il y avoir un et un seul header des vecteurs
    if (StringUtil.onlyOneIsNotEmpty(vecteurs)) {

      //==== reconnaissance du vecteur ======================================
      // frEduVecteur: peut avoir des valeurs multiples séparées par
      // FREDUVECTEUR_SEPARATEUR, on retient la première
      //=============================================================
      String frEduVecteurSeparateur = configAppli.getProprieteStr("FREDUVECTEUR_SEPARATEUR");
      // String.split treats the configured separator as a regular expression, and a header without
      // it is kept whole. With separator ";", "A|B;C|D" becomes "A|B". The header variable is
      // overwritten, so the authorisation pass tests this first value too.
      frEduVecteurHeader = frEduVecteurHeader == null ? null : frEduVecteurHeader.split(frEduVecteurSeparateur)[0];
      logger.debug("frEduVecteur split [" + frEduVecteurHeader + "]");

      // The porteur code is passed to every person lookup and authorisation check below.
      String codePorteurStr = RequestUtils.getPorteurFormRequest(request);

      logger.info("codePorteurStr [" + codePorteurStr + "]");

      // Pattern.matches requires the whole value to match, not just a part of it. The same
      // condition is repeated in the authorisation pass and must stay identical to it.
      if (frEduVecteurHeader != null
              && !"".equals(frEduVecteurHeader)
              && Pattern.matches(configAppli.getProprieteStr("FREDUVECTEUR_PATTERN"), frEduVecteurHeader)) {

        logger.info("vecteur FrEduVecteur reconnu [" + frEduVecteurHeader + "]");

        //==== les composants du FrEduVecteur ======================================
        String[] frEduVecteur = frEduVecteurHeader.split("\\|");
        // Fields by position are profile code, last name, first name, Sconet id and establishment
        // code. The configured pattern must guarantee at least five pipe-separated fields, or the
        // indexing fails.
        profilStr = frEduVecteur[0];

        frEduVecteurNom = frEduVecteur[1];
        // Reads the chars back as ISO-8859-1 bytes and decodes them as UTF-8, so a value received
        // as "Ã©" becomes "é".
        frEduVecteurPrenom = new String(frEduVecteur[2].getBytes("ISO-8859-1"), UTF8);
        logger.debug("frEduVecteurPrenom [" + frEduVecteurPrenom + "]");


        try {
          // If parsing fails the id stays null, the student lookup is skipped and the request ends
          // as "utilisateur non reconnu".
          frEduVecteurIdSconet = Long.parseLong(frEduVecteur[3]);
        } catch (NumberFormatException ex) {
          logger.error("erreur de parsing de l'identifiant sconet [" + frEduVecteur[3] + "]");
        }
        etablissementDto = etablissementBusiness.getEtablissementDto(frEduVecteur[4]);

        // identification de l'élève
        if (etablissementDto != null && frEduVecteurIdSconet != null) {
          EleveDto eleveDto = eleveBusiness.getEleveDtoParEtabIdSconet(etablissementDto.getEtablissementId(), frEduVecteurIdSconet);
          if (eleveDto == null) {
            logger.error("eleve non identifie : id Sconet [" + frEduVecteurIdSconet + "]," +
                    " etablissement [" + etablissementDto.getEtablissementId() + "]" );
          } else {
            // For parent profiles this student person is only the starting point; it is replaced
            // by the matching parent in the authorisation pass.
            personneDto = personneBusiness.getPersonneDto(eleveDto.getPersonneId(), codePorteurStr);
            logger.info("personneIdStr [" + personneDto.getPersonneId() + "]");
          }
        }


      } else if (ctemailHeader != null
              && !"".equals(ctemailHeader)
              && Pattern.matches(configAppli.getProprieteStr("CTEMAIL_PATTERN"), ctemailHeader)) {

        logger.info("vecteur ctemail reconnu [" + ctemailHeader + "]");

        // A null list is logged as unknown, while an empty list simply leaves personneDto null.
        List<PersonneDto> personneDtoList =
                personneBusiness.getPersonneDtoListParEmailAaf(ctemailHeader);

        if (personneDtoList != null) {

          logger.debug("nombre de compte trouve : " + personneDtoList.size());

          // le dernier compte enseignant ou personnel de la liste est retenu
          for (PersonneDto personne : personneDtoList) {

            if (personne.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ENSEIGNANT)
                    || personne.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_PERSONNEL)
                    ) {
              logger.info(String.format("enseignant login [%s], alias [%s]", personne.getLogin(), personne.getAlias()));
              personneDto = personne;
            }
          }
        } else {
          logger.error("email associe a aucun compte ENT : " + ctemailHeader);
        }
      } else if (entPersonJointureHeader != null
              && !"".equals(entPersonJointureHeader)
              && Pattern.matches(configAppli.getProprieteStr("DRAAF_PATTERN"), entPersonJointureHeader)) {

        logger.info("vecteur ENTPersonJointure reconnu [" + entPersonJointureHeader + "]");

        // A probe object whose label and activated flag serve as lookup criteria; the result
        // replaces it and may be null.
        AcademieDto academieDto = new AcademieDto();
        academieDto.setActivated(true);
        academieDto.setLibelle("Agricole");
        academieDto = referentielBusiness.getAcademieCompletParValeur(academieDto);

        if (academieDto != null) {

          // Concatenation, not addition: header "12345" with academy id 7 gives "12345007", which
          // is then parsed as a long.
          String personneIdStr = entPersonJointureHeader + df.format(academieDto.getId());
          logger.info("personneIdStr [" + personneIdStr + "]");

          try {
            personneDto = personneBusiness.getPersonneDto(Long.parseLong(personneIdStr),codePorteurStr);
          } catch (NumberFormatException ex) {
            logger.error("erreur de parsing de l'identifiantEnt [" + personneIdStr + "]");
          }
        } else {
          logger.error("academie agricole non trouve ou inactive");
        }
      } else if (entPersonIdHeader != null
              && !"".equals(entPersonIdHeader)
              && Pattern.matches(configAppli.getProprieteStr("ENTID_PATTERN"), entPersonIdHeader)) {

        logger.info("vecteur ENTPersonID  reconnu [" + entPersonIdHeader + "]");

        // No catch here, so a matching value that does not fit in a long makes parseLong throw out
        // of the method.
        personneDto = personneBusiness.getPersonneDto(Long.parseLong(entPersonIdHeader),codePorteurStr);
      } else {
        logger.error("vecteur non reconnu");
      }


      // Only a found person reaches authorisation, and autoriseViaShib stays false unless one of
      // the branches below grants it.
      if (personneDto != null ) {

      //==== contrôle de l'autorisation ======================================
      // A ce stade, autoriseViaShib est à false
      // Il ne passe à vrai que si le profile est authorisé
      // pour une authentification Shibboleth sur le porteur
      //=============================================================

      if (frEduVecteurHeader != null && !"".equals(frEduVecteurHeader)
              && Pattern.matches(configAppli.getProprieteStr("FREDUVECTEUR_PATTERN"), frEduVecteurHeader)) {

        logger.info("calcul autorisation - vecteur FrEduVecteur");

        // L'autorisation passera le droit à l'UT uniquement si la personne est bien
        // l'un des parents de l'élève trouvé

        if ("1".equals(profilStr) || "2".equals(profilStr)) {

          logger.info("FrEduVecteur profil parent");

              List<PersRelationDto> parentPersonneDtoList = persRelationBusiness.getParentListParEleve(personneDto.getPersonneId());

              boolean parentIdentifie = false;

              // Comparaison du nom et du prénom
              Collator collator = Collator.getInstance();
              // PRIMARY strength ignores case and accents, so "Helene" and "hélène" compare equal
              // to "Hélène".
              collator.setStrength(Collator.PRIMARY);
              // There is no break, so if several parents match, the last one becomes personneDto.
              // Assigning a PersRelationDto here relies on it being a PersonneDto.
              for (PersRelationDto persRelationDto : parentPersonneDtoList) {

                logger.debug("pers relation nom usage [" + persRelationDto.getNomUsage() + "]");
                logger.debug("pers relation prenom [" + persRelationDto.getPrenom() + "]");

                if (collator.compare(frEduVecteurNom, persRelationDto.getNomUsage()) == 0
                        && collator.compare(frEduVecteurPrenom, persRelationDto.getPrenom()) == 0) {
                  parentIdentifie = true;
                  personneDto = persRelationDto;
                }
              }

          // un des parents doit etre trouve par le nom et le prenom
          if (parentIdentifie) {

            logger.info(String.format("FrEduVecteur parent login [%s], alias [%s]", personneDto.getLogin(), personneDto.getAlias()));



            logger.info("Etablissement de reference : " + etablissementDto.getEtablissementId());

            // This loop only logs profiles and runs only when info logging is on.
            if (logger.isInfoEnabled()) {
              for (RelPersonneProfilDto relPersonneProfilDto : personneDto.getRelPersonneProfilDtoList()) {
                if(relPersonneProfilDto.getEtablissementDto() != null){
                  logger.info("Profil de la personne "+personneDto.getPersonneId()+" : "+relPersonneProfilDto.getProfilEnum() + " sur l'etablissement "+ relPersonneProfilDto.getEtablissementDto().getUai());
                }else{
                  logger.info("Profil de la personne "+personneDto.getPersonneId()+" : "+relPersonneProfilDto.getProfilEnum() + " et l'établissement n'est pas définis");
                }

              }
            }

            // The parent must hold the parent profile on the student's own establishment before
            // the porteur-level parent check is made.
            if (personneDto.isProfilEtab(ProfilEnum.PROFIL_PARENT, etablissementDto.getEtablissementId())) {
              logger.info("La personne "+ personneDto.getPersonneId() + " est un parent et est sur le même établissement que son enfant");
              autoriseViaShib = personneBusiness.isParentAutoriseeSurPorteur(personneDto.getPersonneId(),codePorteurStr);
              if(autoriseViaShib){
                logger.info("La personne "+ personneDto.getPersonneId() + " est un parent autorisé sur le porteur");
              }else{

                logger.info("La personne "+ personneDto.getPersonneId() + " n'est pas un parent autorisé sur le porteur");
              }
            } else {
              logger.info("La personne "+ personneDto.getPersonneId() + " n'est pas un parent ou n'est sur le même établissement que son enfant");
            }
          }else {
            logger.error("profil parent, mais compte parent non identifie : " + frEduVecteurHeader);
            // Returns at once, without the access message added at the end of the method.
            return error();

          }
        }

        // eleve
        if (("3".equals(profilStr) ||"4".equals(profilStr))) {

          if(personneDto.isProfilEtab(ProfilEnum.PROFIL_ELEVE, etablissementDto.getEtablissementId())){
            logger.info("FrEduVecteur profil eleve");
            autoriseViaShib = personneBusiness.isPersonneAutoriseeSurPorteur(personneDto.getPersonneId(),"UT",codePorteurStr);
          }
        }

      } else if (ctemailHeader != null && !"".equals(ctemailHeader)
              && Pattern.matches(configAppli.getProprieteStr("CTEMAIL_PATTERN"), ctemailHeader)) {

        logger.info("calcul autorisation - vecteur ctemail");

        // Le compte retourné devrait être un compte enseignant
        autoriseViaShib = personneBusiness.isPersonneAutoriseeSurPorteur(personneDto.getPersonneId(),"UT",codePorteurStr);
      } else  if (entPersonJointureHeader != null
                 && !"".equals(entPersonJointureHeader)
                 && Pattern.matches(configAppli.getProprieteStr("DRAAF_PATTERN"), entPersonJointureHeader)) {

        logger.info("calcul autorisation - vecteur EntPersonJointure");

        // Guests are not accepted through this vector, unlike ENTPersonID.
        if (personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ELEVE)
                || personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_PARENT)
                || personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ENSEIGNANT)
                || personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_PERSONNEL)
                )
        {
          logger.info("profil eleve, parent, enseignant ou personnel");
          autoriseViaShib = personneBusiness.isPersonneAutoriseeSurPorteur(personneDto.getPersonneId(),"UT",codePorteurStr);
        }

      } else if (entPersonIdHeader != null
                 && !"".equals(entPersonIdHeader)
                 && Pattern.matches(configAppli.getProprieteStr("ENTID_PATTERN"), entPersonIdHeader)) {


        logger.info("calcul autorisation - vecteur ENTPersonID");

        // Parcours des profils et controle sur ceux ci
        if (personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ELEVE)
                || personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_PARENT)
                || personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ENSEIGNANT)
                || personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_PERSONNEL)
                || personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_INVITE)
                ) {
          logger.info("profil eleve, parent, enseignant, personnel ou invite");
          autoriseViaShib = personneBusiness.isPersonneAutoriseeSurPorteur(personneDto.getPersonneId(),"UT",codePorteurStr);

        }else {
          logger.info("l\'utilisateur n\'est pas eleve, parent, enseignant, personnel ou invite");
        }


        // Access pour le profil administrateur correspondant de déploiment
        if (personneDto.getProfilAdministrateur() != null && personneDto.getProfilAdministrateur().isProfilType("Correspondant déploiement")) {
          logger.info("profil correspondant deploiement");

          autoriseViaShib = autoriseViaShib || personneBusiness.isPersonneAutoriseeSurPorteur(personneDto.getPersonneId(),"CD",codePorteurStr);


          List<PersonneDto> correspondantPersonneDtoList =
                  personneBusiness.getCorrespondantDeploiementListParPorteur(codePorteurStr);

          // Vérification que l'utilisateur courant fait partie de la liste des correspondants de déploiements.
          for (PersonneDto correspondant : correspondantPersonneDtoList) {
            // compareTo is used to compare the two person ids as values, and the loop stops at the
            // first match.
            if (personneDto.getPersonneId().compareTo(correspondant.getPersonneId()) == 0) {
              logger.info("isCorrespondantDeploiement");
              isCorrespondantDeploiement = true;
              break;
            }
          }

          logger.info("isCorrespondantDeploiement : " + isCorrespondantDeploiement);
        } else {

          String erreurMessage = String.format("l'utilisateur %s avec l'ID %s n'est pas un administrateur",
                  personneDto.getAlias(),
                  personneDto.getPersonneId());
          logger.info(erreurMessage);
        }

      }


      logger.debug("autoriseViaShib [" + autoriseViaShib + "]");


        if (autoriseViaShib) {

          // Controle les compte suspendu ou supprime
          if (personneDto.getDateSuspension() == null) {

            UsernamePasswordCredentials usernamePasswordCredentials = (UsernamePasswordCredentials) credentials;
            String loginFederation = "SHIBBOLETH_";

            loginFederation += personneDto.getAlias();

            logger.debug("loginFederation [" + loginFederation + "]");

            // The credentials are changed in place and the same object goes to ticket creation, so
            // alias "jdupont" is issued as "SHIBBOLETH_jdupont".
            usernamePasswordCredentials.setUsername(loginFederation);


            logger.debug("usernamePasswordCredentials.username [" + usernamePasswordCredentials.getUsername() + "]");

            // Tested before the local administrator check, so a deployment correspondent always
            // gets "deploy" and no ticket is created here.
            if (isCorrespondantDeploiement) {
                logger.debug("isCorrespondantDeploiement");
                return deploy();
            }

            // Administrateur local
            try {
              // A local administrator gets "profile" and the ticket is not created in this action.
              // A directory exception returns error without the access message.
              if (personneBusiness.isAdministrateurLocal(personneDto.getPersonneId(), codePorteurStr)) {
                logger.info("profil administrateur disponible");
                return profile();
              }
            } catch (org.valnorex.socle.core.utils.exception.Exception ex) {
              logger.error("erreur de verification ADML");
              logger.error(ex.toString());
              return error();
            }

            try {

              WebUtils.putTicketGrantingTicketInRequestScope(context,
                      centralAuthenticationService.createTicketGrantingTicket(credentials, request));

              return success();

            } catch (TicketException e) {

              logger.error(e.getMessage(), e);
              // Removes the prefix so the credentials carry the plain alias again, then falls
              // through to the access error.
              usernamePasswordCredentials.setUsername(loginFederation.substring("SHIBBOLETH_".length()));
            }
          } else {

            String msg = String.format("compte suspendu ou supprime - login : %s, id : %s", personneDto.getAlias(), personneDto.getPersonneId());
            logger.error(msg);
          }

        } else {

          String erreurMessage = String.format("aucun profil autorise via SHIB trouve - login : %s, id : %s",
                  personneDto.getAlias(),
                  personneDto.getPersonneId());
          logger.error(erreurMessage);
        }

      } else {
        logger.error("utilisateur non reconnu");
      }

      // Erreurs de traitement

      messageContext.addMessage(new MessageBuilder().error().code("ent.porteur.error.access").build());

    } else {
      // Reached when zero or several vector headers are non-empty.
      messageContext.addMessage(new MessageBuilder().error().code("ent.porteur.error.vecteur").build());
    }
    return error();
  }

  private Event profile() {
    // The flow definition needs a transition for the "profile" event id.
    return result("profile");
  }

  private Event deploy() {
    // The flow definition needs a transition for the "deploy" event id.
    return result("deploy");
  }


  /**
   * Injection d'etablissementBusiness
   *
   * @param etablissementBusiness etablissementBusiness
   */
  public void setEtablissementBusiness(EtablissementBusiness etablissementBusiness) {
    this.etablissementBusiness = etablissementBusiness;
  }

  /**
   * Injection d'personneBusiness
   *
   * @param personneBusiness personneBusiness
   */
  public void setPersonneBusiness(PersonneBusiness personneBusiness) {
    this.personneBusiness = personneBusiness;
  }

  /**
   * Injection d'eleveBusiness
   *
   * @param eleveBusiness eleveBusiness
   */
  public void setEleveBusiness(final EleveBusiness eleveBusiness) {
    this.eleveBusiness = eleveBusiness;
  }

  /**
   * Injection de persRelationBusiness
   *
   * @param persRelationBusiness
   */
  public void setPersRelationBusiness(PersRelationBusiness persRelationBusiness) {
    this.persRelationBusiness = persRelationBusiness;
  }

  /**
   * Injection d'referentielBusiness
   *
   * @param referentielBusiness
   */
  public void setReferentielBusiness(ReferentielBusiness referentielBusiness) {
    this.referentielBusiness = referentielBusiness;
  }

  /**
   * Injection d'configAppli
   *
   * @param configAppli
   */
  public void setConfigAppli(ConfigAppli configAppli) {
    // Supplies the separator and the four vector patterns, read again on every call.
    this.configAppli = configAppli;
  }

  /**
   * Injection d'centralAuthenticationService
   *
   * @param centralAuthenticationService
   */
  public void setCentralAuthenticationService(CentralAuthenticationServiceEnt centralAuthenticationService) {
    // Field is @NotNull; ticket creation in validateVector depends on this service being injected.
    this.centralAuthenticationService = centralAuthenticationService;
  }
}
