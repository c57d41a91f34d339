/*
 * Builds a CAS XML success response for CNS resources. It derives the user type and id from the
 * last chained principal, loads the person for the "UT" and "AL" types, and reads the service and
 * code parameters from the query string of the incoming service URL. It then resolves the
 * establishment and profile and writes the XML. The establishment comes from a "codeRneEnt" model
 * attribute matched against the user's portal establishments, or else from the person's own
 * establishment. The profile comes from a "profilEnt" attribute, or else is mapped from the
 * person's profiles.
 */
package org.jasig.cas.web.view;

import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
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

/**
 * Request data is kept in instance fields filled by renderMergedOutputModel and read by the
 * private helpers, so the shared view renders one request at a time. These must run in the order
 * used there.
 */
public class CasCnsRessourcesSuccessView extends AbstractCasView
{
  public final Logger logger = Logger.getLogger(getClass());
  private Assertion assertion;
  private Map attributes;
  private EleveBusiness eleveBusiness;
  private PersonneBusiness personneBusiness;
  private EtablissementBusiness etablissementBusiness;
  private DroitGroupePortailBusiness droitGroupePortailBusiness;

  /**
   * These per-request values are written in renderMergedOutputModel and read by the helpers. They
   * are overwritten on each call.
   */
  private String codePorteur;
  private String userType;
  private Long userId;
  /**
   * Reset to null on each request and set only by initUserDto when the person has a qualifying
   * profile. It gates the whole response body.
   */
  PersonneDto userDto = null;
  /**
   * Filled by initEtabUser and read by initProfilEnt and generateReponse. etabIdEnt can stay null
   * when no establishment matches.
   */
  private String codeRneEnt;
  private String profilEnt;
  private Long etabIdEnt;

  @Override
  protected synchronized void renderMergedOutputModel(Map model, HttpServletRequest request,
      HttpServletResponse response) throws Exception
  {
    // /// RECUPERE le PORTEUR ET l'ASSERTION
    this.attributes = model;
    // The model is kept in attributes so that initEtabUser and initProfilEnt can read "codeRneEnt"
    // and "profilEnt" from it.
    this.codePorteur = RequestUtils.getPorteurFormRequest(request);
    this.assertion = getAssertionFrom(model);
    int sizeList = assertion.getChainedAuthentications().size();
    // Same prefix split as the catalogue view: with a two-character prefix, "AL987" gives userType
    // "AL" and userId 987.
    this.userType = assertion.getChainedAuthentications()
        .get(sizeList - 1).getPrincipal().getId().substring(0, ConstantesCasServer.LONGUEUR_USERTYPE);
    this.userId = new Long(assertion.getChainedAuthentications().get(
        sizeList - 1).getPrincipal().getId().substring(ConstantesCasServer.LONGUEUR_USERTYPE));

    // Only "UT" and "AL" users are looked up. For other types userDto stays null and the body is
    // empty, as in CasCnsServiceSuccessView.
    this.userDto = null;
    if (this.userType.equals("UT") || this.userType.equals("AL"))
    {
      initUserDto();
    }

    response.setContentType("text/xml; charset=UTF-8");

    // /// RECUPERE LE PQ_SERVICE_CNS et le PQ_CODE_CNS
    String serviceCNS = "";
    String codeServiceCNS = "";
    String serviceUrlStr = request.getParameter("service");
    logger.debug("serviceUrlStr : " + serviceUrlStr);
    if (serviceUrlStr != null && (!"".equals(serviceUrlStr)))
    {
      // Only the part after the first "?" is parsed. A service URL without a query leaves both
      // values empty.
      int i = serviceUrlStr.indexOf("?");
      if (i > -1)
      {
        String queryStringStr = serviceUrlStr.substring(i + 1);
        logger.debug("queryStringStr : " + queryStringStr);
        StringTokenizer queryStringTokenizer = new StringTokenizer(
            queryStringStr, "&");
        String paramValueStr;
        String paramStr = "";
        while (queryStringTokenizer.hasMoreTokens())
        {
          paramValueStr = queryStringTokenizer.nextToken();
          StringTokenizer paramValueTokenizer = new StringTokenizer(
              paramValueStr, "=");
          // Pairs that do not split into exactly two tokens are skipped, so "service=" and "a=b=c"
          // are ignored. "service=abc&code=42" sets serviceCNS to "abc" and codeServiceCNS to
          // "42". A repeated name keeps its last value, and values are not URL-decoded.
          if (paramValueTokenizer.countTokens() == 2)
          {
            paramStr = paramValueTokenizer.nextToken();
            if ("service".equals(paramStr))
            {
              serviceCNS = paramValueTokenizer.nextToken();
              logger.debug("serviceCNS : " + serviceCNS);
            }
            else if ("code".equals(paramStr))
            {
              codeServiceCNS = paramValueTokenizer.nextToken();
              logger.debug("codeServiceCNS : " + codeServiceCNS);
            }
          }
        }
      }
    }
    String reponseCas = new String();
    if (this.userDto != null)
    {
      // initProfilEnt tests profiles against the etabIdEnt set by initEtabUser. generateReponse
      // then reads codeRneEnt, etabIdEnt and profilEnt.
      initEtabUser();
      initProfilEnt();
      reponseCas = generateReponse(serviceCNS, codeServiceCNS);
    }
    logger.debug("reponseCas : " + reponseCas);
        
    // When no qualifying person is found, an empty string is printed, still with the XML content
    // type.
    response.getWriter().print(reponseCas);
  }

  /**
   * Construit la réponse XML du CAS avec les attributs ENT et CNS
   * 
   * @param serviceCNS
   * @param codeServiceCNS
   * @return
   */
  private String generateReponse(String serviceCNS, String codeServiceCNS)
      throws ServiceTechniqueException,
      ServiceFonctionnelleException
  {
    String reponseCas = "<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'>\n"
        + "   <cas:authenticationSuccess>\n"
        + "       <cas:uid>"
        + this.userId
        + "</cas:uid>\n"
        + "       <cas:ENTPersonStructRattachRNE>"
        + this.codeRneEnt
        + "</cas:ENTPersonStructRattachRNE>\n";
    // Pupils get their first class code in both elements: etabIdEnt 12 and code "3A" give "3A" and
    // "12$3A". A pupil with no class gets neither element. Non-pupils get both elements empty.
    if (this.userDto.isProfilEtab(ProfilEnum.PROFIL_ELEVE,this.etabIdEnt))
    {
      List<ClasseDto> classeDtoList = this.eleveBusiness.getClasseDtoListParEleveIdEtablissementId(
          this.userId, this.etabIdEnt);
      if (classeDtoList.size() > 0)
      {
        reponseCas += "        <cas:ENTEleveNivFormation>"
            + classeDtoList.get(0).getCode()
            + "</cas:ENTEleveNivFormation>\n";
        reponseCas += "        <cas:ENTEleveClasses>"
            + this.etabIdEnt
            + "$"
            + classeDtoList.get(0).getCode()
            + "</cas:ENTEleveClasses>\n";
      }
      else
      {
        log.error("profil eleve sans classe");
      }
    }
    else
    {
      reponseCas += "        <cas:ENTEleveNivFormation></cas:ENTEleveNivFormation>\n";
      reponseCas += "        <cas:ENTEleveClasses></cas:ENTEleveClasses>\n";
    }

    reponseCas += "        <cas:ENTPersonProfils>" + this.profilEnt
        + "</cas:ENTPersonProfils>\n";
    // valeurs issues de la requête : échappées avant insertion dans le XML
    reponseCas += "        <cns:SERVICE>" + StringEscapeUtils.escapeXml(serviceCNS)
        + "</cns:SERVICE>\n";
    reponseCas += "        <cns:CODE>" + StringEscapeUtils.escapeXml(codeServiceCNS)
        + "</cns:CODE>\n";
    reponseCas += "    </cas:authenticationSuccess>\n"
        + "</cas:serviceResponse>";
    return reponseCas;

  }

  private void initEtabUser()
      throws ServiceTechniqueException, ServiceFonctionnelleException
  {
    // A non-null "codeRneEnt" attribute selects the establishment by UAI among those that portal
    // rights give this user. Without it, the person's own establishment is used.
    final String codeRne = (String) this.attributes.get("codeRneEnt");

    // envoi par le CAS
    if (codeRne != null)
    {
      // Reset first, so a value left from an earlier request cannot survive when no establishment
      // matches.
      this.codeRneEnt = "";
      this.etabIdEnt = null;

      List<EtablissementDto> etabDtoList = this.droitGroupePortailBusiness.getEtablissementDtoListParUtilisateurId(new Long(
          this.userId.longValue()), this.userType, this.codePorteur);

      // codeRneEnt and etabIdEnt take the last of the user's establishments whose UAI equals
      // codeRne. If none matches, the UAI is sent empty and etabIdEnt is null.
      for (EtablissementDto etablissementDto : etabDtoList)
      {
        if (etablissementDto.getUai().equals(codeRne))
        {
          this.codeRneEnt = codeRne;
          this.etabIdEnt = etablissementDto.getEtablissementId();
        }
      }
      return;
    }
    // pas envoyé par le CAS : on prend l'établissement du DTO utilisateur
    else
    {
      log.warn("ATTENTION - PAS de Gestion multi \ufffdtablissement. Dangereux pour les services externes. OK pour les services ENT.");
      Long etabId = this.userDto.getEtablissementDto().getEtablissementId();
      // The establishment is reloaded by id to get its UAI along with the id.
      EtablissementDto etab = this.etablissementBusiness.getEtablissementDto(etabId);
      this.codeRneEnt = etab.getUai();
      this.etabIdEnt = etab.getEtablissementId();
    }
  }

  /**
   * Init le Profil utilisateur
   */
  private void initProfilEnt()
  {
    // A "profilEnt" model attribute takes precedence over the mapping below. It is cast to String,
    // so a value of any other type raises ClassCastException.
    final Object profil = this.attributes.get("profilEnt");

    if (profil != null)
    {
      this.profilEnt = (String) profil;
    }
    // si DTO
    else if (this.userDto != null)
    {
      // Tests run in this order and stop at the first hit, so a user who is both pupil and teacher
      // in etabIdEnt gets "National_1". Staff and administrators share "National_6", and a user
      // with no matching profile gets an empty string.
      if (this.userDto.isProfilEtab(ProfilEnum.PROFIL_ELEVE,this.etabIdEnt))
      {
        this.profilEnt = "National_1";
      }
      else if (this.userDto.isProfilEtab(ProfilEnum.PROFIL_PARENT,this.etabIdEnt))
      {
        this.profilEnt = "National_2";
      }
      else if (this.userDto.isProfilEtab(ProfilEnum.PROFIL_ENSEIGNANT,this.etabIdEnt))
      {
        this.profilEnt = "National_3";
      }
      else if (this.userDto.isProfilEtab(ProfilEnum.PROFIL_PERSONNEL,this.etabIdEnt)
          || this.userDto.isProfilEtab(ProfilEnum.PROFIL_UTILISATEUR_ADMINISTRATEUR,this.etabIdEnt))
      {
        this.profilEnt = "National_6";
      }
      else if (this.userDto.isProfilEtab(ProfilEnum.PROFIL_INVITE,this.etabIdEnt))
      {
        this.profilEnt = "National_7";
      }
      // si autre vide
      else
      {
        this.profilEnt = "";
      }
    }
  }

  private void initUserDto()
  {
    // Init DTO
    PersonneDto personneDto = null;
    try
    {
      personneDto = this.personneBusiness.getPersonneDto(new Long(
          this.userId.longValue()), this.codePorteur);
      // Accepts pupils, teachers and staff in any establishment. Guests are not accepted here,
      // unlike in the catalogue view, so a guest-only person gets an empty response.
      if (personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ELEVE)
        || personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ENSEIGNANT)
        || personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_PERSONNEL))
      {
        this.userDto = personneDto;
      }
    }
    catch (Exception e)
    {
      // A failed lookup is logged and leaves userDto null, which produces the empty response
      // instead of an error.
      logger.error("Erreur lors de la r\ufffdcup\ufffdration de l'utilisateur", e);
    }
  }

  /**
   * Business services arrive through these setters. eleveBusiness is used only for pupils,
   * droitGroupePortailBusiness only when "codeRneEnt" is present, and etablissementBusiness only
   * when it is absent.
   */
  public void setEleveBusiness(EleveBusiness eleveBusiness)
  {
    this.eleveBusiness = eleveBusiness;
  }

  public void setPersonneBusiness(PersonneBusiness personneBusiness)
  {
    this.personneBusiness = personneBusiness;
  }

  public void setEtablissementBusiness(
      EtablissementBusiness etablissementBusiness)
  {
    this.etablissementBusiness = etablissementBusiness;
  }

  public void setDroitGroupePortailBusiness(
      DroitGroupePortailBusiness droitGroupePortailBusiness)
  {
    this.droitGroupePortailBusiness = droitGroupePortailBusiness;
  }

}
