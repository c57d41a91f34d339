/*
 * Builds the XML body of a CAS serviceResponse for a validated ticket, enriched with directory
 * data: the user id, an establishment UAI, a pupil's class and level, and a national profile code.
 * The render method splits the last chained principal id into a type prefix and a numeric id, and
 * loads the person only for types "UT" and "AL". It then calls initEtabUser before initProfilEnt,
 * because the profile checks use the etabIdEnt that initEtabUser sets. The helpers share their
 * results through instance fields. When no person is kept, an empty string is written as the body.
 */
package org.jasig.cas.web.view;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.util.ConstantesCasServer;
import org.jasig.cas.util.RequestUtils;
import org.jasig.cas.validation.Assertion;
import org.valnorex.socle.api.annuaire.business.EleveBusiness;
import org.valnorex.socle.api.annuaire.business.EtablissementBusiness;
import org.valnorex.socle.api.annuaire.business.PersonneBusiness;
import org.valnorex.socle.api.annuaire.dto.ClasseDto;
import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.api.annuaire.util.ProfilEnum;
import org.valnorex.socle.api.portail.business.DroitGroupePortailBusiness;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;
import org.valnorex.socle.core.utils.log.Logger;

public class CasCnsServiceSuccessView extends AbstractCasView {

  public final Logger             logger                   = Logger.getLogger(getClass());

  private Assertion               assertion;
  
  private Map                     attributes;

  private EleveBusiness           eleveBusiness;

  private PersonneBusiness        personneBusiness;

  private EtablissementBusiness   etablissementBusiness;
  
  private DroitGroupePortailBusiness droitGroupePortailBusiness;

  private String                  codePorteur;

  private String                  userType;

  private Long                    userId;

  /**
   * Non-null only when initUserDto accepted the person; it decides whether any XML is produced at
   * all.
   */
  PersonneDto                     userDto                  = null;

  private String                  codeRneEnt;

  private String                  profilEnt;

  private Long                    etabIdEnt;

  @Override
  @SuppressWarnings("unchecked")
  protected synchronized void renderMergedOutputModel(Map model, HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    
    this.attributes = model;
    // Per-request state lives in fields, so the shared view renders one request at a time. userDto
    // is cleared first so a user from an earlier render cannot fill this response.
    userDto = null;
    codePorteur = RequestUtils.getPorteurFormRequest(request);
    assertion = getAssertionFrom(model);
    // Only the last chained authentication is read, so an empty chain fails here with an index of
    // -1.
    int sizeList = assertion.getChainedAuthentications().size();
    // The first LONGUEUR_USERTYPE characters are the type and the rest must parse as a Long; if
    // that constant is 2, "UT42" gives userType "UT" and userId 42, while a non-numeric rest
    // throws NumberFormatException.
    userType = assertion.getChainedAuthentications().get(sizeList - 1).getPrincipal().getId().substring(0, ConstantesCasServer.LONGUEUR_USERTYPE);
    userId = new Long(assertion.getChainedAuthentications().get(sizeList - 1).getPrincipal().getId().substring(ConstantesCasServer.LONGUEUR_USERTYPE));
    // Any other type skips the lookup, so userDto stays null and the response body is empty.
    if ((userType.equals("UT")) || (userType.equals("AL"))) {
      initUserDto();
    }

    response.setContentType("text/xml; charset=UTF-8");

    String reponseCas = new String();

    // Ajout de la RNE, de l'uid et du profil
    if (userDto != null) {
      // initEtabUser must run first: initProfilEnt and the pupil check below both read the
      // etabIdEnt it sets.
      initEtabUser();
      initProfilEnt();
      reponseCas = new StringBuilder("<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'>\n")//
          .append("   <cas:authenticationSuccess>\n")//
          .append("       <cas:uid>").append(userId).append("</cas:uid>\n")//
          .append("       <cas:ENTPersonStructRattachRNE>").append(codeRneEnt).append("</cas:ENTPersonStructRattachRNE>\n")//
          .toString();
      // The pupil check is made for the chosen establishment only, not for any establishment the
      // person belongs to.
      if (userDto.isProfilEtab(ProfilEnum.PROFIL_ELEVE, etabIdEnt)) {
        List<ClasseDto> classeDtoList = eleveBusiness.getClasseDtoListParEleveIdEtablissementId(userId, etabIdEnt);
        if (classeDtoList.size() > 0) {
          // Only the first class returned is used, for both the level and the class element.
          reponseCas = new StringBuilder(reponseCas)//
              .append("        <cas:ENTEleveNivFormation>").append(classeDtoList.get(0).getCode()).append("</cas:ENTEleveNivFormation>\n")//
              .toString();
          // The class value joins the establishment id and the class code with "$"; an etabIdEnt
          // of 12 and a code "3A" give "12$3A".
          reponseCas = new StringBuilder(reponseCas)//
              .append("        <cas:ENTEleveClasses>").append(etabIdEnt)//
              .append("$").append(classeDtoList.get(0).getCode()).append("</cas:ENTEleveClasses>\n")//
              .toString();
        } else {
          // A pupil with no class gets neither element, whereas non-pupils get both elements
          // empty.
          log.error("profil eleve sans classe");
        }
      } else {
        reponseCas = new StringBuilder(reponseCas)//
            .append("        <cas:ENTEleveNivFormation></cas:ENTEleveNivFormation>\n")//
            .toString();
        reponseCas = new StringBuilder(reponseCas)//
            .append("        <cas:ENTEleveClasses></cas:ENTEleveClasses>\n")//
            .toString();
      }
      // profilEnt is always set by this point, since initProfilEnt assigns it on every path when
      // userDto is non-null.
      reponseCas = new StringBuilder(reponseCas)//
          .append("        <cas:ENTPersonProfils>").append(profilEnt).append("</cas:ENTPersonProfils>\n")//
          .append("    </cas:authenticationSuccess>\n")//
          .append("</cas:serviceResponse>")//
          .toString();
    }
    log.debug(reponseCas);
    response.getWriter().print(reponseCas);
  }

  private void initEtabUser() throws ServiceTechniqueException, ServiceFonctionnelleException {
    // A "codeRneEnt" entry in the model picks the establishment among the user's own. If several
    // UAIs match, etabIdEnt takes the last one. If none match, the UAI is sent empty and etabIdEnt
    // is null.
    String codeRne = (String) attributes.get("codeRneEnt");
    if (codeRne != null) {
      // Reset on each call so a UAI or establishment id from an earlier render cannot be reused
      // when nothing matches.
      codeRneEnt = "";
      etabIdEnt = null;
      // The candidates are those returned for this user id, user type and codePorteur, so a UAI
      // outside that list is not accepted.
      List<EtablissementDto> etabDtoList = droitGroupePortailBusiness.getEtablissementDtoListParUtilisateurId(new Long(
          userId), userType, codePorteur);
      for (EtablissementDto etablissementDto : etabDtoList) {
        if (etablissementDto.getUai().equals(codeRne)) {
          codeRneEnt = codeRne;
          etabIdEnt = etablissementDto.getEtablissementId();
        }
      }
    } else {
      log.warn("ATTENTION - PAS de Gestion multi \ufffdtablissement. Dangereux pour les services externes. OK pour les services ENT.");
      // Without a requested UAI, the person's own establishment is used, re-read through
      // etablissementBusiness to get its UAI.
      Long etabId = userDto.getEtablissementDto().getEtablissementId();
      EtablissementDto etab = etablissementBusiness.getEtablissementDto(etabId);
      codeRneEnt = etab.getUai();
      etabIdEnt= etab.getEtablissementId();
    }
  }


  /**
   * A "profilEnt" entry in the model is used as is; otherwise the first profile held in etabIdEnt
   * wins, in the order pupil, parent, teacher, staff or administrator, guest. A user who is both
   * parent and teacher there gets "National_2", and a user with none of these profiles gets an
   * empty string.
   */
  private void initProfilEnt() {
    Object profil = attributes.get("profilEnt");
    if (profil != null) {
      profilEnt = (String) profil;
    } else {
      if (userDto != null) {
        if (userDto.isProfilEtab(ProfilEnum.PROFIL_ELEVE, etabIdEnt)) {
          profilEnt = "National_1";
        } else if (userDto.isProfilEtab(ProfilEnum.PROFIL_PARENT, etabIdEnt)) {
          profilEnt = "National_2";
        } else if (userDto.isProfilEtab(ProfilEnum.PROFIL_ENSEIGNANT, etabIdEnt)) {
          profilEnt = "National_3";
        } else if (userDto.isProfilEtab(ProfilEnum.PROFIL_PERSONNEL, etabIdEnt)
            || userDto.isProfilEtab(ProfilEnum.PROFIL_UTILISATEUR_ADMINISTRATEUR, etabIdEnt)) {
          profilEnt = "National_6";
        } else if (userDto.isProfilEtab(ProfilEnum.PROFIL_INVITE, etabIdEnt)) {
          profilEnt = "National_7";
        } else {
          profilEnt = "";
        }
      }
    }
  }

  /**
   * Initialisation du DTO utilisateur 
   * 
   */
  private void initUserDto() {
    try {
      // Any exception, including a failed lookup, is logged and swallowed, leaving userDto null.
      PersonneDto personneDto = personneBusiness.getPersonneDto(new Long(userId), codePorteur);
      // A person holding only parent, administrator or guest profiles is not kept, so that user
      // gets an empty response even though initProfilEnt maps those profiles.
      if (personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ELEVE)
          || personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ENSEIGNANT)
          || personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_PERSONNEL)) {
        userDto = personneDto;
      }
    } catch (Exception e) {
      logger.error("Erreur lors de la r\ufffdcup\ufffdration de l'utilisateur", e);
    }
  }

  /**
   * @param eleveBusiness
   *          eleveBusiness
   */
  public void setEleveBusiness(EleveBusiness eleveBusiness) {
    // Only called for a user who is a pupil in the chosen establishment.
    this.eleveBusiness = eleveBusiness;
  }

  /**
   * @param personneBusiness
   *          personneBusiness
   */
  public void setPersonneBusiness(PersonneBusiness personneBusiness) {
    this.personneBusiness = personneBusiness;
  }

  /**
   * @param etablissementBusiness
   * etablissementBusiness
   */
  public void setEtablissementBusiness(EtablissementBusiness etablissementBusiness) {
    // Only used when the model has no "codeRneEnt" entry.
    this.etablissementBusiness = etablissementBusiness;
  }

  /**
   * @param droitGroupePortailBusiness
   * droitGroupePortailBusiness
   */
  public void setDroitGroupePortailBusiness(DroitGroupePortailBusiness droitGroupePortailBusiness) {
    // Only used when the model has a "codeRneEnt" entry.
    this.droitGroupePortailBusiness = droitGroupePortailBusiness;
  }

}
