/*
 * Stand-in for the ENT platform's GestionIncidentPortailBusiness (outside code that no registry serves): incident reports to the support.
 */
package org.valnorex.socle.api.portail.business;

import java.util.List;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

public interface GestionIncidentPortailBusiness {

    void signalementMultipleParent(String nom, String prenom, String email, String telephone, String codeActivation, List<Long> personneIdList) throws ServiceTechniqueException, ServiceFonctionnelleException;
}
