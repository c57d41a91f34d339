/*
 * Stand-in for the ENT platform's RessourceBusiness (outside code that no registry serves): resources reached through CAS (registered services, SSO resources, attributes per host, CNS catalogue).
 */
package org.valnorex.socle.api.admin.business;

import java.util.List;

import org.valnorex.socle.api.admin.dto.RessourceSSODto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

public interface RessourceBusiness {

    List<RessourceSSODto> getAllServiceCasList() throws ServiceTechniqueException, ServiceFonctionnelleException;

    String getUrlCatalogueCNS(String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    String getRessourceAttribut(String host) throws ServiceTechniqueException, ServiceFonctionnelleException;

    List<RessourceSSODto> getRessourceSSOActifDtoListParEtablissementList(List<Long> etablissementIdList) throws ServiceTechniqueException, ServiceFonctionnelleException;
}
