/*
 * Stand-in for the ENT platform's ConnexionBusiness (outside code that no registry serves): the journal of sessions.
 */
package org.valnorex.socle.api.annuaire.business;

import org.valnorex.socle.api.annuaire.dto.ConnexionDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

public interface ConnexionBusiness {

    void majConnexionDto(ConnexionDto connexionDto) throws ServiceTechniqueException, ServiceFonctionnelleException;
}
