/*
 * Stand-in for the ENT platform's PersRelationBusiness (outside code that no registry serves): parents, their links to pupils and activation codes.
 */
package org.valnorex.socle.api.annuaire.business;

import java.util.List;

import org.valnorex.socle.api.annuaire.dto.CodeActivationParentDto;
import org.valnorex.socle.api.annuaire.dto.EleveAvecCodeActivationDto;
import org.valnorex.socle.api.annuaire.dto.PersRelationDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

public interface PersRelationBusiness {

    List<PersRelationDto> getParentListParEleve(Long eleveId) throws ServiceTechniqueException, ServiceFonctionnelleException;

    PersRelationDto getPersRelationDto(Long personneId) throws ServiceTechniqueException, ServiceFonctionnelleException;

    CodeActivationParentDto getCodeActivationInformations(String codeActivation) throws ServiceTechniqueException, ServiceFonctionnelleException;

    CodeActivationParentDto getCodeActivationParentParCodeActivationEtDateDeNaissance(String codeActivation, String dateNaissance) throws ServiceTechniqueException, ServiceFonctionnelleException;

    void majPersRelationDto(PersRelationDto persRelationDto) throws ServiceTechniqueException, ServiceFonctionnelleException;

    void validerCodeActivation(String codeActivation, Long parentId) throws ServiceTechniqueException, ServiceFonctionnelleException;

    void majLienPersonneEleveValideByEleveIdPersonneId(Long parentId, Long eleveId, boolean valide) throws ServiceTechniqueException, ServiceFonctionnelleException;

    List<EleveAvecCodeActivationDto> getEleveAvecCodeActivationValideParParentList(Long parentId) throws ServiceTechniqueException, ServiceFonctionnelleException;
}
