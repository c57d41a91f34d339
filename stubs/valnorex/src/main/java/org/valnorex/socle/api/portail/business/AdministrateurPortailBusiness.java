/*
 * Stand-in for the ENT platform's AdministrateurPortailBusiness (outside code that no registry serves): portal administration (a correspondent's working school).
 */
package org.valnorex.socle.api.portail.business;

import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

public interface AdministrateurPortailBusiness {

    void majEtablissementConnexion(Long personneId, Long etablissementId) throws ServiceTechniqueException, ServiceFonctionnelleException;
}
