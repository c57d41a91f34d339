/*
 * Stand-in for the ENT platform's PersEducNatBusiness (outside code that no registry serves): teachers and school staff.
 */
package org.valnorex.socle.api.annuaire.business;

import java.util.List;

import org.valnorex.socle.api.annuaire.dto.ClasseDto;
import org.valnorex.socle.api.annuaire.dto.PersEducNatDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

public interface PersEducNatBusiness {

    List<ClasseDto> getClasseDtoListParEnseignantIdEtablissementId(Long enseignantId, Long etablissementId, boolean avecClasses, boolean avecGroupes) throws ServiceTechniqueException, ServiceFonctionnelleException;

    List<ClasseDto> getClassesParEnseignant(Long enseignantId, String uai) throws ServiceTechniqueException, ServiceFonctionnelleException;

    PersEducNatDto getPersEducNatDto(Long personneId, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    PersEducNatDto getPersEducNatDtoParId(Long personneId) throws ServiceTechniqueException, ServiceFonctionnelleException;

    void majPersEducNatDto(PersEducNatDto persEducNatDto) throws ServiceTechniqueException, ServiceFonctionnelleException;
}
