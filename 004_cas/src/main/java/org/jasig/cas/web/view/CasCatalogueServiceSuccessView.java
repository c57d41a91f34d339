/*
 * Builds the CAS XML validation response for a catalogue service. It splits the principal id into
 * a user type and a numeric id, and it looks up the person only for the "UT" and "AL" types.
 * Establishment, profile and class elements are appended only when that lookup yields a person
 * with a qualifying profile. Inherited helpers write the header, user, uid, proxy-granting ticket,
 * proxies and footer into one StringBuilder, which is printed once at the end. Request data stays
 * in local variables.
 */
package org.jasig.cas.web.view;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.util.ConstantesCasServer;
import org.jasig.cas.util.RequestUtils;
import org.jasig.cas.validation.Assertion;
import org.jasig.cas.web.view.reference.AbstractCasEntServiceSuccessView;
import org.valnorex.socle.api.annuaire.dto.ClasseDto;
import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.api.annuaire.util.ProfilEnum;

public class CasCatalogueServiceSuccessView extends AbstractCasEntServiceSuccessView
{

  /**
   * Returns the person only when they hold the pupil, teacher, staff or guest profile in at least
   * one establishment. Otherwise, or when the lookup throws, it returns null and the caller skips
   * the profile section.
   */
  private PersonneDto initUserDto(Long userId, String codePorteur)
  {
    // Init DTO
    PersonneDto personneDto = null;
    try
    {
      personneDto = personneBusiness.getPersonneDto(userId, codePorteur);
      if (personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ELEVE)
        || personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ENSEIGNANT)
        || personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_PERSONNEL)
        || personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_INVITE))
      {
        return personneDto;
      }
    }
    catch (Exception e)
    {
      log.error("Erreur lors de la r\ufffdcup\ufffdration de l'utilisateur", e);
    }
    return null;
  }

  @Override
  protected void renderMergedOutputModel(Map model,
      HttpServletRequest request,
      HttpServletResponse response) throws Exception
  {
    // ///// RECUPERE LE PORTEUR
    log.info("CAS CATALOGUE SERVICE SUCCESS VIEW | PROXY RESPONSE");
    String codePorteur = RequestUtils.getPorteurFormRequest(request);
    // ///// RECUPERE LE USER
    Assertion assertion = getAssertionFrom(model);
    int sizeList = assertion.getChainedAuthentications().size();
    // The principal id of the last chained authentication holds a type prefix of LONGUEUR_USERTYPE
    // characters followed by the numeric id. With a two-character prefix, "UT1234" gives userType
    // "UT" and userId 1234. A non-numeric remainder makes the Long constructor throw
    // NumberFormatException.
    String userType = assertion.getChainedAuthentications()
        .get(sizeList - 1).getPrincipal().getId().substring(0, ConstantesCasServer.LONGUEUR_USERTYPE);
    Long userId = new Long(assertion.getChainedAuthentications().get(
        sizeList - 1).getPrincipal().getId().substring(ConstantesCasServer.LONGUEUR_USERTYPE));
    String pgtIou = getPgtIouFrom(model);

    log.debug("CAS CATALOGUE SERVICE SUCCESS VIEW | userType [" + userType
        + "] ");
    log.debug("CAS CATALOGUE SERVICE SUCCESS VIEW | userId [" + userId + "] ");
    log.debug("CAS CATALOGUE SERVICE SUCCESS VIEW | pgtIou [" + pgtIou + "] ");

    PersonneDto userDto = null;
    // Other user types still get the header, uid and proxy elements, but no establishment or
    // profile data.
    if (userType.equals("UT") || userType.equals("AL"))
    {
      userDto = initUserDto(userId, codePorteur);
    }

    // Set before the writer is obtained, so the charset applies to the printed body.
    response.setContentType("text/xml; charset=UTF-8");
    StringBuilder reponseCas = new StringBuilder();
    addBeginReponse(reponseCas);

    addUser(reponseCas, userType, userId);
    addUID(reponseCas, userId);

    // ///// RECUPERE LE PGT + PROXYS
    addPgtAndProxies(reponseCas, sizeList, assertion, pgtIou);

    // REPONSE
    if (userDto != null)
    {
      EtablissementDto etablissementDto = initEtabUser(userType, userId,
          codePorteur, userDto, model);

      // etabIdEnt scopes every profile test below, so a user with several establishments is
      // described only for the chosen one.
      Long etabIdEnt = etablissementDto.getEtablissementId();
      String profilEnt = initProfilEnt(userDto, model, etabIdEnt);
      String profilSdet = convertionProfilSdet(profilEnt);

      if (userDto.isProfilEtab(ProfilEnum.PROFIL_ELEVE, etabIdEnt))
      {
        // Only the first class is sent. With etabIdEnt 12 and code "3A", ENTEleveClasses reads
        // "12$3A" and ENTEleveNivFormation reads "3A".
        List<ClasseDto> classeDtoList = eleveBusiness.getClasseDtoListParEleveIdEtablissementId(
            userId, etabIdEnt);
        if (classeDtoList.size() > 0)
        {
          reponseCas.append("        <cas:ENTEleveClasses>").append(
              etabIdEnt).append("$").append(
              classeDtoList.get(0).getCode()).append("</cas:ENTEleveClasses>\n");
          reponseCas.append("        <cas:ENTEleveNivFormation>").append(
              classeDtoList.get(0).getCode()).append("</cas:ENTEleveNivFormation>\n");
        }
        else
        {
          log.error("profil eleve sans classe");
        }
      }

      reponseCas.append(
          "        <cas:ENTPersonStructRattachRNE>").append(
          etablissementDto.getUai()).append(
          "</cas:ENTPersonStructRattachRNE>\n");
      reponseCas.append(
          "        <cas:ENTPersonProfils>").append(profilSdet).append(
          "</cas:ENTPersonProfils>\n");

      if (userDto.isProfilEtab(ProfilEnum.PROFIL_ENSEIGNANT, etabIdEnt))
      {
        // Teachers get one ENTAuxEnsClasses element per class, in the same id$code form. The
        // classes are looked up by the establishment's UAI, not by its id.
        List<ClasseDto> classesParEnseignant = persEducNatBusiness.getClassesParEnseignant(userId,
            etablissementDto.getUai());
        if (classesParEnseignant.size() > 0)
        {
          for (ClasseDto classeDto : classesParEnseignant)
          {
            reponseCas.append("        <cas:ENTAuxEnsClasses>").append(
                etabIdEnt).append("$").append(classeDto.getCode())
                .append("</cas:ENTAuxEnsClasses>\n");
          }
        }
        else
        {
          log.info("CAS CATALOGUE SERVICE SUCCESS VIEW | aucune classe trouvee");
        }
      }
    }

    // The closing helper runs after the optional section in every case, whether or not userDto was
    // found.
    addEndReponse(reponseCas);

    log.debug(reponseCas.toString());
    response.getWriter().print(reponseCas.toString());
  }

}
