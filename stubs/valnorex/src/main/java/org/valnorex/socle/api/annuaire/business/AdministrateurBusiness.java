/*
 * Stand-in for the ENT platform's AdministrateurBusiness (outside code that no registry serves): the school a deployment correspondent chose to work on.
 */
package org.valnorex.socle.api.annuaire.business;

import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

public interface AdministrateurBusiness {

    EtablissementDto getEtablissementConnexion(Long personneId, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;
}
