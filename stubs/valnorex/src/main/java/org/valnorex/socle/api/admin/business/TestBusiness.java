/*
 * Stand-in for the ENT platform's TestBusiness (outside code that no registry serves): the health check of the administration store.
 */
package org.valnorex.socle.api.admin.business;

import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

public interface TestBusiness {

    boolean testAdministration() throws ServiceTechniqueException, ServiceFonctionnelleException;
}
