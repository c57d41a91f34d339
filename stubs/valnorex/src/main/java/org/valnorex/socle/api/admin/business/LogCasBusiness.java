/*
 * Stand-in for the ENT platform's LogCasBusiness (outside code that no registry serves): the journal of CAS login attempts.
 */
package org.valnorex.socle.api.admin.business;

import org.valnorex.socle.api.admin.dto.LogCasLoginNiv1Dto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

public interface LogCasBusiness {

    void sauvegardeLogCasNiveau1(LogCasLoginNiv1Dto logCasLoginNiv1Dto) throws ServiceTechniqueException, ServiceFonctionnelleException;
}
