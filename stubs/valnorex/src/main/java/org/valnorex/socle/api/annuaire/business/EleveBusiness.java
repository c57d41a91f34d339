/*
 * Stand-in for the ENT platform's EleveBusiness (outside code that no registry serves): pupils, their classes and their parents' children lists.
 */
package org.valnorex.socle.api.annuaire.business;

import java.util.List;

import org.valnorex.socle.api.annuaire.dto.ClasseDto;
import org.valnorex.socle.api.annuaire.dto.EleveDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

public interface EleveBusiness {

    List<ClasseDto> getClasseDtoListParEleveIdEtablissementId(Long eleveId, Long etablissementId) throws ServiceTechniqueException, ServiceFonctionnelleException;

    EleveDto getEleveDtoParEtabIdSconet(Long etablissementId, Long idSconet) throws ServiceTechniqueException, ServiceFonctionnelleException;

    EleveDto getEleveDto(Long eleveId) throws ServiceTechniqueException, ServiceFonctionnelleException;

    void majEleveDto(EleveDto eleveDto) throws ServiceTechniqueException, ServiceFonctionnelleException;

    List<EleveDto> getEleveDtoListParParent(Long parentId, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    List<EleveDto> getEleveDtoSelectionneListParParent(Long parentId, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;
}
