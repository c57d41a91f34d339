/*
 * Stand-in for the ENT platform's implementation of the administration's TestBusiness (outside code that no registry serves):
 * the administration store is loaded and holds resources.
 */
package org.valnorex.socle.memoire;

import org.valnorex.socle.api.admin.business.TestBusiness;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

public class TestAdministrationBusinessImpl implements TestBusiness {

    public boolean testAdministration() throws ServiceTechniqueException {
        return !SocleMemoire.get().ressources.isEmpty();
    }
}
