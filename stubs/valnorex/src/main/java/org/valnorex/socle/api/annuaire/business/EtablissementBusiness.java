/*
 * Stand-in for the ENT platform's EtablissementBusiness (outside code that no registry serves): schools and ENTs (porteurs).
 */
package org.valnorex.socle.api.annuaire.business;

import java.util.List;

import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.api.annuaire.dto.PorteurDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

public interface EtablissementBusiness {

    EtablissementDto getEtablissementDto(Long etablissementId) throws ServiceTechniqueException, ServiceFonctionnelleException;

    EtablissementDto getEtablissementDto(String uai) throws ServiceTechniqueException, ServiceFonctionnelleException;

    PorteurDto getPorteurDto(String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    List<EtablissementDto> getEtablissementDtoList(String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    List<EtablissementDto> getEtablissementDtoListParNom(String debutNom, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;
}
