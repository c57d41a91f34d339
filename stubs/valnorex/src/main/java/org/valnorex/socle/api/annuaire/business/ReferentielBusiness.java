/*
 * Stand-in for the ENT platform's ReferentielBusiness (outside code that no registry serves): reference data (academies).
 */
package org.valnorex.socle.api.annuaire.business;

import org.valnorex.socle.api.annuaire.dto.AcademieDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

public interface ReferentielBusiness {

    AcademieDto getAcademieCompletParValeur(AcademieDto academieDto) throws ServiceTechniqueException, ServiceFonctionnelleException;
}
