/*
 * Stand-in for the ENT platform's AutreBusiness (outside code that no registry serves): guests (persons outside the national education).
 */
package org.valnorex.socle.api.annuaire.business;

import java.util.List;

import org.valnorex.socle.api.annuaire.dto.AutreDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

public interface AutreBusiness {

    List<Long> getEtablissementListParIdAutre(Long personneId) throws ServiceTechniqueException, ServiceFonctionnelleException;

    AutreDto getAutreDtoParId(Long personneId) throws ServiceTechniqueException, ServiceFonctionnelleException;

    void majAutreDto(AutreDto autreDto) throws ServiceTechniqueException, ServiceFonctionnelleException;
}
