/*
 * Stand-in for the ENT platform's implementation of CompteDoublonBusiness (outside code that no registry serves):
 * duplicate-account flags of the in-memory store (SocleMemoire).
 */
package org.valnorex.socle.memoire;

import org.valnorex.socle.api.annuaire.business.CompteDoublonBusiness;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

public class CompteDoublonBusinessImpl implements CompteDoublonBusiness {

    public boolean isCompteDoublonATraiter(Long personneId) throws ServiceTechniqueException {
        SocleMemoire.Fiche f = SocleMemoire.get().fiche(personneId);
        return f != null && f.doublon;
    }
}
