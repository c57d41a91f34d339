/*
 * Stand-in for the ENT platform's CompteDoublonBusiness (outside code that no registry serves): duplicate accounts waiting to be merged.
 */
package org.valnorex.socle.api.annuaire.business;

import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

public interface CompteDoublonBusiness {

    boolean isCompteDoublonATraiter(Long personneId) throws ServiceTechniqueException, ServiceFonctionnelleException;
}
