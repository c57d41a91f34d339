/*
 * Stand-in for the ENT platform's implementation of the directory's TestBusiness (outside code that no registry serves):
 * the directory store is loaded and holds persons.
 */
package org.valnorex.socle.memoire;

import org.valnorex.socle.api.annuaire.business.TestBusiness;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

public class TestAnnuaireBusinessImpl implements TestBusiness {

    public boolean testAnnuaire() throws ServiceTechniqueException {
        return !SocleMemoire.get().fiches.isEmpty();
    }
}
