/*
 * Stand-in for the ENT platform's DroitGroupePortailBusiness (outside code that no registry serves): portal groups and the schools a user acts in.
 */
package org.valnorex.socle.api.portail.business;

import java.util.List;

import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.api.portail.dto.GroupePortailDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

public interface DroitGroupePortailBusiness {

    List<GroupePortailDto> getGroupePortailDtoParUtilisateurId(Long utilisateurId, String typeUtilisateur, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    List<EtablissementDto> getEtablissementDtoListParUtilisateurId(Long utilisateurId, String typeUtilisateur, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;
}
